/*
 * Downloads one Parse category record's content into the app's external files area, through two
 * separate entry points. start shows a non-cancelable progress dialog and runs a worker thread.
 * That thread downloads up to three zip archives in turn, extracts each into the Type/packageNum
 * folder, adds the record's itemNum to the per-Type new-item counter and stores the thumbnail
 * under Data. getForMaterialImage saves the category id, queries its Material_file rows and hands
 * them to getMaterialImage, which spreads the items needing download round-robin over ten threads.
 * Each thread sets its slot in mFinished; a timer polling every 500 ms then sets mFinishedAll,
 * which isFinished reports.
 */
package jp.co.vellato.android.collon.util;

import android.app.Activity;
import android.app.Dialog;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.vellato.android.collon.CollonApplication;
import jp.co.vellato.android.collon.R;
import jp.co.vellato.android.collon.SettingManager;
import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;

public class GetNewItems {
    /**
     * One flag per download thread, indexed like downList in getMaterialImage; the length must
     * stay equal to the number of lists there, because the timer waits until every entry is true
     * and each thread writes its own index. Nothing here clears the flags once set.
     */
    private boolean[] mFinished = { false, false, false, false, false, false, false, false, false, false };

    /**
     * Volatile because the Timer thread writes it and isFinished reads it from another thread. It
     * becomes true only after every mFinished entry is true, and stays false when getMaterialImage
     * found nothing to download.
     */
    private volatile boolean mFinishedAll = false;

    /**
     * Any failed saveMaterialImage call on any download thread clears this, and nothing sets it
     * back; the timer reads it once to choose the final toast.
     */
    private volatile boolean mAllSuccess = true;

    private Activity mActivity;

    /**
     * The record's packageId: the type_category filter of the Material_file query, the entry added
     * to the saved category set, and the file name in Data for downloaded zips.
     */
    private String mCategoryID;

    private String mItemName;

    private ParseObject mCategoryObject;

    private GuiHelper mGuiHelper;

    private SettingManager mSettingManager;

    /**
     * Set by getForMaterialImage; when false, the query and material download paths show no
     * toasts.
     */
    private boolean mRiseToast;

    public GetNewItems(ParseObject categoryObject, Activity activity, SettingManager settingManager,
            GuiHelper guiHelper) {
        Logger.d("#####GetNewItems");
        mCategoryObject = categoryObject;
        mCategoryID = categoryObject.getString("packageId");
        mActivity = activity;
        mSettingManager = settingManager;
        mGuiHelper = guiHelper;
        // Locale.JAPAN is ja_JP and Locale.JAPANESE is plain ja; any other locale, such as en_US
        // or ja with another country, gets displayName_en.
        Locale locale = mActivity.getResources().getConfiguration().locale;
        if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            mItemName = categoryObject.getString("displayName_jp");
        } else {
            mItemName = categoryObject.getString("displayName_en");
        }
    }

    public boolean isFinished() {
        return mFinishedAll;
    }

    /**
     * Returns at once while the work continues on a background thread; the outcome is reported
     * only by toast, and isFinished does not track this path.
     */
    public void start(boolean isshop) {
        getForZip(isshop);
    }

    private void getForZip(final boolean isshop) {
        Logger.d("#####getForZip");
        final Dialog dialog = mGuiHelper.createProgressDialog(mActivity.getString(R.string.store_downloading));
        dialog.setCancelable(false);
        dialog.show();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String type = mCategoryObject.getString("Type");
                    // Zero-pads the package number to at least two digits, so 3 becomes 03 and 12
                    // stays 12.
                    String packageNum = String.format("%1$02d", mCategoryObject.getNumber("packageNum"));
                    // getExternalFilesDir creates the folder if needed and can return null when
                    // external storage is unavailable; the NullPointerException that follows lands
                    // in the catch below.
                    File folder = mActivity.getExternalFilesDir(type + File.separator + packageNum);
                    Logger.d("サムネ取得開始");
                    // The first archive is required: if the record has no materialZip the call
                    // throws and the whole download ends in the catch.
                    File zipFile = saveZipFile(mCategoryObject, 1);
                    Logger.d("saveZipFile 取得");
                    ZipExtract.extractforFile(mActivity, zipFile, folder.getAbsolutePath());
                    Logger.d("CATEGORY_FILEは存在します");

                    // The second and third archives are optional and are skipped when the record
                    // has no such file.
                    if (mCategoryObject.getParseFile("materialZip2") != null) {
                        File zipFile2 = saveZipFile(mCategoryObject, 2);
                        ZipExtract.extractforFile(mActivity, zipFile2, folder.getAbsolutePath());
                        Logger.d("CATEGORY_FILE2は存在します");
                    }

                    if (mCategoryObject.getParseFile("materialZip3") != null) {
                        File zipFile3 = saveZipFile(mCategoryObject, 3);
                        ZipExtract.extractforFile(mActivity, zipFile3, folder.getAbsolutePath());
                        Logger.d("CATEGORY_FILE3は存在します");
                    }

                    // Runs only after every archive has been extracted, so an earlier failure
                    // leaves the counter unchanged; for example, a stored 5 plus an itemNum of 8
                    // stores 13.
                    int num = mSettingManager.getNewItems(mCategoryObject.getString("Type")) + mCategoryObject.getInt("itemNum");
                    mSettingManager.setNewItems(mCategoryObject.getString("Type"), num);

                    Logger.d("サムネ取得:" + mCategoryObject.getString("packageId"));
                    // ParseFile.getData downloads synchronously, which is acceptable on this
                    // worker thread; a missing thumb field throws here, after the counter has
                    // already been raised.
                    byte[] picdata = mCategoryObject.getParseFile("thumb").getData();
                    Logger.d("サムネ取得完了:" + mCategoryObject.getString("packageId"));

                    // The thumbnail is stored as Data/<two-digit packageNum>, e.g. Data/03, apart
                    // from the Data/<packageId> file that saveZipFile uses.
                    File picFile = new File(mActivity.getExternalFilesDir("Data"),
                            String.format("%1$02d", mCategoryObject.getNumber("packageNum")));
                    if (!picFile.exists()) {
                        picFile.createNewFile();
                    }

                    FileOutputStream fos = new FileOutputStream(picFile);
                    // The finally block closes the stream even if the write fails.
                    try {
                        fos.write(picdata);
                    } finally {
                        fos.close();
                    }
                    Logger.d("サムネ保存完了:" + mCategoryObject.getString("packageId"));

                    dialog.dismiss();
                    mGuiHelper.raiseToast(mActivity.getString(R.string.store_download_done) + mItemName);
                } catch (Exception e) {
                    dialog.dismiss();
                    mGuiHelper.raiseToast(mActivity.getString(R.string.image_failed));
                    Logger.d("サムネ保存失敗 スタンプ名：" + mCategoryObject.getString("packageId"));
                    Logger.d("#####e：", e);
                    Logger.d("CATEGOLY_FILE:" + mCategoryObject.getParseFile("materialZip"));
                    Logger.d("CATEGOLY_FILE2:" + mCategoryObject.getParseFile("materialZip2"));
                    Logger.d("CATEGOLY_FILE3:" + mCategoryObject.getParseFile("materialZip3"));
                }
            }
        }).start();
    }

    /**
     * zipNumber 1, 2 or 3 selects materialZip, materialZip2 or materialZip3, and any other value falls
     * back to materialZip. Every call writes to the same Data/<packageId> file, so a zip must be
     * extracted before the next call overwrites it.
     */
    private File saveZipFile(ParseObject parseObject, int zipNumber) throws Exception {
        String url;
        Logger.d("#####saveZipFile" + parseObject);
        switch (zipNumber) {
            case 1:
                url = parseObject.getParseFile("materialZip").getUrl();
                break;
            case 2:
                url = parseObject.getParseFile("materialZip2").getUrl();
                break;
            case 3:
                url = parseObject.getParseFile("materialZip3").getUrl();
                break;
            default:
                url = parseObject.getParseFile("materialZip").getUrl();
                break;
        }

        URL urlObject = new URL(url);
        Logger.d("Request url is" + urlObject.toString());
        HttpURLConnection connection = null;
        connection = (HttpURLConnection) urlObject.openConnection();
        connection.setRequestMethod("GET");
        // 15 seconds each for connecting and for waiting on reads.
        connection.setConnectTimeout(15 * 1000);
        connection.setReadTimeout(15 * 1000);

        InputStream is = null;
        try {
            connection.connect();
            is = connection.getInputStream();
            // The whole archive is buffered in memory before it is written to disk.
            byte[] fileData = CollonApplication.toBytes(is);

            File dataFolder = mActivity.getExternalFilesDir("Data");
            File file = new File(dataFolder, mCategoryID);

            FileEx.writeByteArray(fileData, file.getAbsolutePath());

            return file;
        } finally {
            if (is != null) {
                is.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The category goes into the saved set before the query runs, so it stays recorded even if the
     * query fails. A copy of the stored set is changed and written back, and adding an id already
     * present changes nothing.
     */
    public void getForMaterialImage(boolean riseToast) {
        mRiseToast = riseToast;
        HashSet<String> set = new HashSet<String>(mSettingManager.getMaterialCategory());
        set.add(mCategoryID);
        mSettingManager.setMaterialCategory(set);

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Material_file");
        // Newest first, capped at 1000 rows, so with more rows only the newest 1000 are
        // considered.
        query.setLimit(1000);
        query.addDescendingOrder("createdAt");
        query.whereEqualTo("type_category", mCategoryID);
        // Tries the network first and falls back to cached results if the network request fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        final Dialog dialog = mGuiHelper.createProgressDialog("");
        dialog.setCancelable(false);
        dialog.show();
        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                // The dialog closes before the result is handled; getMaterialImage only checks
                // local files and starts threads and a timer, so no download blocks this callback.
                dialog.dismiss();
                if (e == null) {
                    Logger.d("getTask succeed");
                    getMaterialImage(parseObjects);
                } else {
                    Logger.d(e.getMessage());
                    e.printStackTrace();
                    if (mRiseToast) {
                        mGuiHelper.raiseLongToast(mActivity.getString(R.string.message_no_connection));
                    }
                }
            }
        });
    }

    /**
     * The per-type counters are read, raised by one for each item found, and written back before
     * any download starts, so they rise even if downloads later fail.
     */
    private void getMaterialImage(List<ParseObject> parseObjArray) {
        int newStamps = mSettingManager.getNewItems("Stamp");
        int newFrames = mSettingManager.getNewItems("Frame");
        int newBackgrounds = mSettingManager.getNewItems("Background");

        // Ten lists, one per download thread, matching the ten mFinished flags.
        List<ParseObject> downList[] = new ArrayList[10];
        int num = 0;

        for (int i = 0; i < 10; i++) {
            List<ParseObject> list = new ArrayList<ParseObject>();
            downList[i] = list;
        }

        // Spread the items not yet downloaded over the download threads
        for (ParseObject item : parseObjArray) {
            Logger.d("Item :" + item.getObjectId());
            if (serchNotDownloaded(item)) {
                // Round-robin spread: with 23 new items, lists 0 to 2 get three items each and
                // lists 3 to 9 get two.
                downList[num % 10].add(item);
                num++;
                // An item whose type is none of these three is still queued and counted in num but
                // raises no counter.
                if (item.getString("type").equals("Stamp")) {
                    newStamps++;
                } else if (item.getString("type").equals("Frame")) {
                    newFrames++;
                } else if (item.getString("type").equals("Background")) {
                    newBackgrounds++;
                }
            }
        }

        Logger.d("New Item :" + num);
        mSettingManager.setNewItems("Stamp", newStamps);
        mSettingManager.setNewItems("Frame", newFrames);
        mSettingManager.setNewItems("Background", newBackgrounds);

        if (num > 0) {
            if (mRiseToast) {
                mGuiHelper.raiseToast(mActivity.getString(R.string.store_download_start));
            }
            // All ten threads start, even with empty lists; an empty list marks its flag at once,
            // which the timer needs because it waits for every flag.
            for (int i = 0; i < downList.length; i++) {
                startDownLoadThread(downList[i], i);
            }

            final Timer timer = new Timer();
            // Runs at once and then every 500 ms on the Timer's own thread; the toasts below are
            // raised from that thread.
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    boolean allFinished = true;
                    int count = 0;

                    // Takes the same lock the download threads take when setting their flags.
                    synchronized (mFinished) {
                        for (boolean finished : mFinished) {
                            allFinished &= finished;
                            if (finished)
                                count++;
                        }
                    }

                    Logger.d("finish Thread:" + count);

                    // Cancelling the timer after the first all-true check means the toast is shown
                    // once.
                    if (allFinished) {
                        mFinishedAll = true;
                        timer.cancel();
                        if (mRiseToast) {
                            if (mAllSuccess) {
                                mGuiHelper.raiseToast(mActivity.getString(R.string.store_download_done) + mItemName);
                            } else {
                                mGuiHelper.raiseLongToast(mActivity
                                        .getString(R.string.message_failed_get_material) + mItemName);
                            }
                        }
                    }
                }
            }, 0, 500);
        } else {
            // Nothing new was found, so no threads or timer start and mFinishedAll stays false.
            if (mRiseToast) {
                mGuiHelper.raiseToast(mActivity.getString(R.string.store_download_nothing));
            }

        }

    }

    /**
     * Each thread stores the current time as the previous auto-download time when its list is
     * done, even if some downloads failed, so the stored value ends as the finish time of the last
     * thread.
     */
    private void startDownLoadThread(final List<ParseObject> list, final int index) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ParseObject object : list) {
                    saveMaterialImage(object);
                }
                mSettingManager.setPrevAutoDownload(new Date().getTime());
                synchronized (mFinished) {
                    mFinished[index] = true;
                }
            }
        }).start();
    }

    /**
     * Returns true when the item has an image and either its local file is missing or it was
     * updated after the stored previous auto-download time; items without an image are never
     * queued.
     */
    private boolean serchNotDownloaded(ParseObject item) {
        if (item.getParseFile("image") != null) {
            String folder = item.getString("type");
            String category = item.getString("type_category");

            File dir = mActivity.getExternalFilesDir(folder + File.separator + category);

            Date date = item.getCreatedAt();

            // The name is year, three-digit day of year, 24-hour time and milliseconds of
            // createdAt in the default time zone, e.g. the 33rd day gives 033 after the year. The
            // pattern must match the one in saveMaterialImage or this check never finds the saved
            // file.
            SimpleDateFormat format = new SimpleDateFormat("yyyyDDDHHmmssSSS", Locale.US);
            String fileName = format.format(date);
            File file = new File(dir, fileName);
            return !file.exists() || mSettingManager.getPrevAutoDownload() < item.getUpdatedAt().getTime() ;
        }
        return false;
    }

    /**
     * Failures are caught per item, so the remaining items in the thread's list still download;
     * each failure clears mAllSuccess.
     */
    private void saveMaterialImage(ParseObject item) {
        ParseFile parseFile = item.getParseFile("image");
        String url = parseFile.getUrl();
        HttpURLConnection connection = null;
        try {
            URL urlObject = new URL(url);
            Logger.d("Request url is" + urlObject.toString());
            connection = (HttpURLConnection) urlObject.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            InputStream is = connection.getInputStream();
            byte[] fileData;
            // The inner finally closes the stream once buffering ends; the outer finally releases
            // the connection.
            try {
                fileData = CollonApplication.toBytes(is);
            } finally {
                is.close();
            }

            String folder = item.getString("type");
            String category = item.getString("type_category");

            File dir = mActivity.getExternalFilesDir(folder + File.separator + category);

            Date date = item.getCreatedAt();

            SimpleDateFormat format = new SimpleDateFormat("yyyyDDDHHmmssSSS", Locale.US);
            String fileName = format.format(date);
            // The directory and file name are built exactly as in serchNotDownloaded, so a saved
            // file makes that check see it as present.
            File savedFile = new File(dir, fileName);
            FileEx.writeByteArray(fileData, savedFile.getAbsolutePath());

        } catch (Exception e) {
            mAllSuccess = false;
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
