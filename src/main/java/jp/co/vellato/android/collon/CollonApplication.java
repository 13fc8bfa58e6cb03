/*
 * Sets up Parse and an on-disk image cache when the process starts. It keeps state shared across
 * screens in static fields: a ParseObject handed from one screen to the next, the user's Favor map
 * keyed by picture objectId, and a category id list. fetchMySocialLink refills the Favor map from
 * Parse, either on the caller's thread or on a new one. Until a load succeeds, getMyFavors returns
 * null and getMyFavornum reports zero.
 */
package jp.co.vellato.android.collon;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import jp.co.vellato.android.collon.util.ImageCache;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.parseutil.ParseUtilsEx;

/**
 * アプリケーションクラス。Parse の初期化と、画面間で共有する状態を持つ。
 */
public class CollonApplication extends Application {

    /** 画像ファイルのキャッシュ（キー = objectId / objectId_thumb） */
    public static ImageCache sImageCache;

    /** 画面間で受け渡す ParseObject（PictureImage または Category） */
    private static ParseObject sSelectedObject;

    /** 自分の Favor（キー = PictureImage の objectId）。未取得の間は null */
    private static Map<String, ParseObject> sMyFavors;

    /** Category の packageId 一覧 */
    private static List<String> sCategoryList;

    @Override
    public void onCreate() {
        super.onCreate();
        // ローカルデータストアは使わない（クエリはすべて setCachePolicy を使うため）
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        // Cached images live in an "images" folder under the app's cache directory; mkdirs does
        // nothing when it already exists.
        File cacheDir = new File(getCacheDir(), "images");
        cacheDir.mkdirs();
        sImageCache = new ImageCache(cacheDir.getAbsolutePath(), true);

        // Loads the Favors on a separate thread so application start does not wait for the
        // network.
        fetchMySocialLink(false);
    }

    /**
     * Copies the whole stream into memory in 8 KiB chunks until read returns -1; closing the
     * stream is left to the caller.
     */
    public static byte[] toBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    public static void setParseObject(ParseObject object) {
        sSelectedObject = object;
    }

    public static ParseObject getSelectedPictureImage() {
        return sSelectedObject;
    }

    public static Map<String, ParseObject> getMyFavors() {
        return sMyFavors;
    }

    /**
     * 自分の Favor を Parse から読み直す。
     *
     * @param sync true なら呼び出したスレッドで読み込む（doInBackground から）。false なら別スレッドで読み込む。
     */
    public static void fetchMySocialLink(boolean sync) {
        Runnable load = new Runnable() {
            public void run() {
                try {
                    // On a ParseException the previous map stays in place, so callers may still
                    // see null.
                    sMyFavors = ParseUtilsEx.getMyFavors();
                } catch (ParseException e) {
                    Logger.e(e.getMessage(), e);
                }
            }
        };
        if (sync) {
            load.run();
        } else {
            new Thread(load).start();
        }
    }

    public static int getMyFavornum() {
        // The field is read once, so the null check and size() use the same map even if another
        // thread replaces it meanwhile.
        Map<String, ParseObject> favors = sMyFavors;
        return favors == null ? 0 : favors.size();
    }

    /** 有料素材を無料で開くデバッグ動作。ビルド定数 AppConfig.DEBUG だけに従う。 */
    public static boolean isDebugMode() {
        return AppConfig.DEBUG;
    }

    public static void setCategoryList(List<String> categoryList) {
        sCategoryList = categoryList;
    }

    /** フォルダごと削除する */
    public static void deleteFile(File file) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion; children go first because a folder must be empty before it can be deleted. A
        // failed delete is only logged and does not stop the walk.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        if (!file.delete()) {
            Logger.w("delete failed: " + file.getAbsolutePath());
        }
    }
}
