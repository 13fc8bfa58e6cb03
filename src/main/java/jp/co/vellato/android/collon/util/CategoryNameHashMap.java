/*
 * CategoryNameHashMap fetches Category objects from Parse in the background. It publishes their
 * packageIds to CollonApplication and builds a packageId-to-display-name map for one locale. The
 * map is written with Java object serialization to a per-locale file under a given directory, and
 * loadMap reads it back from the same name. The file exists only after getMaterialList's callback
 * has succeeded at least once.
 */
package jp.co.vellato.android.collon.util;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.vellato.android.collon.CollonApplication;
import jp.co.vellato.android.extension.Logger;

public class CategoryNameHashMap {

    /**
     * Only these two codes add entries in createMap; any other locale saves an empty map.
     */
    public static final String LOCALE_ENG = "en";
    public static final String LOCALE_JPN = "jp";

    // HashMapを保存する
    public static void saveMap(Map<String, String> hashMap, String locale, File appRootPath)
            throws Exception {
        // Despite the .txt name the content is binary serialization. loadMap must build
        // the same name.
        saveMapForFile(hashMap, new File(appRootPath, "CategoryNameMap_" + locale + ".txt"));
    }

    // HashMapをロードする
    public static Map<String, String> loadMap(String locale, File appRootPath) throws Exception {
        // Unlike loadMapForFile, this throws when the file is absent instead of returning null.
        File file = new File(appRootPath, "CategoryNameMap_" + locale + ".txt");
        FileInputStream in = new FileInputStream(file);
        try {
            // If readObject throws, objIn is not closed, but the finally block still closes the
            // file stream.
            ObjectInputStream objIn = new ObjectInputStream(in);
            @SuppressWarnings("unchecked")
            Map<String, String> cateNameMap = (Map<String, String>) objIn.readObject();
            objIn.close();
            return cateNameMap;
        } finally {
            in.close();
        }
    }

    // HashMapを保存する
    public static void saveMapForFile(Map<String, String> hashMap, File file)
            throws Exception {
        // Creates the file, or truncates an existing one, so the stored map is replaced whole.
        FileOutputStream out = new FileOutputStream(file);
        try {
            ObjectOutputStream objOut = new ObjectOutputStream(out);
            objOut.writeObject(hashMap);
            objOut.close();
        } finally {
            out.close();
        }
    }

    // HashMapをロードする
    public static Map<String, String> loadMapForFile(File file) throws Exception {
        // A missing file is reported as null, so callers must check for it before use.
        if (file.exists()) {
            FileInputStream in = new FileInputStream(file);
            try {
                ObjectInputStream objIn = new ObjectInputStream(in);
                @SuppressWarnings("unchecked")
                Map<String, String> cateNameMap = (Map<String, String>) objIn.readObject();
                objIn.close();
                return cateNameMap;
            } finally {
                in.close();
            }
        } else {
            return null;
        }
    }

    /**
     * The map is keyed by packageId. When two objects share a packageId, the later one in query
     * order wins.
     */
    public static void createMap(List<ParseObject> categories, String locale, File appRootPath)
            throws Exception {
        Map<String, String> nameMap = new HashMap<String, String>();
        for (ParseObject parseObject : categories) {
            if (locale.equals(LOCALE_JPN)) {
                nameMap.put(parseObject.getString("packageId"),
                        parseObject.getString("displayName_jp"));
            } else if (locale.equals(LOCALE_ENG)) {
                nameMap.put(parseObject.getString("packageId"),
                        parseObject.getString("displayName_en"));
            }
        }
        saveMap(nameMap, locale, appRootPath);
    }

    /**
     * Returns at once, and the callback runs later on completion. On success setCategoryList runs
     * before createMap writes the file, so the list can be present while the map file is not yet
     * written.
     */
    public static void getMaterialList(final String locale, final File fileDir) {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Category");
        // Only the first 1000 categories by creation time are fetched; any beyond that are left
        // out of both the list and the map.
        query.setLimit(1000);
        query.addAscendingOrder("createdAt");
        // Tries the network first and falls back to Parse's cached result when the network fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> categories, ParseException e) {
                if (e == null) {
                    Logger.d("Success");
                    List<String> categoryList = new ArrayList<String>();
                    for (ParseObject parseObject : categories) {
                        categoryList.add(parseObject.getString("packageId"));
                    }
                    CollonApplication.setCategoryList(categoryList);
                    // A write failure is only logged, and the category list already published
                    // stays in place.
                    try {
                        createMap(categories, locale, fileDir);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Logger.d(e1.getMessage());
                    }
                } else {
                    Logger.d(e.getMessage());
                    e.printStackTrace();
                }
            }
        });

    }

}
