/*
 * Loads a picture for a ParseObject on a background thread and shows it in an ImageView.
 * doInBackground chooses the thumbnail file if there is one, otherwise the main picture. It reads
 * the file from the shared image cache, or downloads it by HTTP GET into the cache directory. It
 * decodes the image only while the view's tag still equals this task's tag. onPostExecute then
 * sets the bitmap or an error drawable.
 */
package jp.co.vellato.android.collon.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.vellato.android.collon.CollonApplication;
import jp.co.vellato.android.collon.R;
import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.Logger;

public class SetImageUrlTask extends AsyncTask<ParseObject, Void, Bitmap> {
    private ImageView mPictureView;
    private String mTag = null;
    private String mCacheKey = null;
    private String mThumbKey = "thumbnail";
    private String mPictureKey = "image";
    /**
     * When true, a main picture (never a thumbnail) is scaled to 240 by 240.
     */
    private boolean mResizeSetting = true;

    // コンストラクタ
    public SetImageUrlTask(Context context, ImageView pictureView, String tag) {
        mPictureView = pictureView;
        mTag = tag;
    }
    public SetImageUrlTask(Context context, ImageView pictureView, String tag, boolean resizeflag) {
        mPictureView = pictureView;
        mTag = tag;
        mResizeSetting = resizeflag;
    }

    public SetImageUrlTask(Context context, ImageView pictureView, String tag, String pictureKey,
            boolean resizeflag) {
        mPictureView = pictureView;
        mTag = tag;
        mPictureKey = pictureKey;
        mResizeSetting = resizeflag;
    }

    @Override
    protected Bitmap doInBackground(ParseObject... params) {
        String url;
        Bitmap image = null;
        boolean useMain;

        // 画像サイズを縮小する サムネイルがあればそちら、なければメイン画像を使用する
        ParseFile thumbfile = params[0].getParseFile(mThumbKey);
        // Without a thumbnail the main file is cached under mTag. A thumbnail is cached under mTag
        // plus "_thumb", so tag "a1" gives "a1_thumb" and the two sizes never share a cache file.
        if (thumbfile == null) {
            Logger.d("Use main image");
            url = params[0].getParseFile(mPictureKey).getUrl();
            useMain = true;
            mCacheKey = mTag;
        } else {
            Logger.d("Use thumbnail image");
            url = thumbfile.getUrl();
            useMain = false;
            mCacheKey = mTag + "_thumb";
        }

        // 画像取得

        if (CollonApplication.sImageCache.hasImage(mCacheKey)) {
            Logger.d("use cache. tag:" + mCacheKey);
            // The view may have received another tag while the task ran, as with reused list rows.
            // In that case nothing is decoded and null is returned.
            if (mPictureView.getTag().toString().equals(mTag)) {
                String path = CollonApplication.sImageCache.getImagePath(mCacheKey);
                image = BitmapFactory.decodeFile(path);
            } else {
                image = null;
            }
        } else {
            Logger.d("no cache. tag:" + mCacheKey);
            HttpURLConnection con = null;
            try {
                URL image_url = new URL(url);
                Logger.d("Request url is" + image_url.toString());
                con = (HttpURLConnection) image_url.openConnection();
                con.setRequestMethod("GET");
                con.connect();
                final InputStream in = con.getInputStream();

                // The whole response is held in memory, written to the cache file, and only then
                // registered as a path in the cache.
                byte[] byteData = CollonApplication.toBytes(in);
                in.close();

                // Recreates the cache directory if it no longer exists.
                File folder = new File(CollonApplication.sImageCache.getCacheDir());
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File f = new File(CollonApplication.sImageCache.getCacheDir(), mCacheKey);

                FileEx.writeByteArray(byteData, f.getAbsolutePath());
                CollonApplication.sImageCache.putImagePath(mCacheKey, f.getAbsolutePath());

                if (mPictureView.getTag().toString().equals(mTag)) {
                    image = BitmapFactory.decodeFile(new File(CollonApplication.sImageCache.getImagePath(mCacheKey)).getAbsolutePath());
                }
            } catch (Exception e) {
                // on failure the image stays as loaded so far
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }

        // Thumbnails keep their own size. The main picture is scaled without keeping its aspect
        // ratio.
        if (useMain && image != null && mResizeSetting) {
            return Bitmap.createScaledBitmap(image, 240, 240, true);
        }
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (isCancelled()) {
            return;
        }
        if (result != null) {
            mPictureView.setImageBitmap(result);
        } else {
            // A null result for a view whose tag has changed is left alone, so another task's
            // picture is not replaced by the error drawable.
            if (mPictureView.getTag().toString().equals(mTag)) {
                mPictureView.setImageResource(R.drawable.ic_loading_error);
            }
        }

    }
}
