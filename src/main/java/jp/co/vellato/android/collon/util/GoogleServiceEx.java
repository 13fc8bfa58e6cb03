/*
 * Offers URL shortening keyed by an app key, both blocking and through a callback, and both forms
 * go through internalCreateShortUrl.
 */
package jp.co.vellato.android.collon.util;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

import jp.co.vellato.android.extension.Logger;

public class GoogleServiceEx {

    /**
     * Sent as the key query parameter of the shortener request.
     */
    private String mKey;

    public interface ShortUrlServiceCallBack {
        void postExecute(String url, Exception e);
    }

    public GoogleServiceEx(String appKey) {
        mKey = appKey;
    }

    /**
     * Runs on the calling thread and returns whatever internalCreateShortUrl returns.
     */
    public String createShortUrl(String url) throws IOException {
        return internalCreateShortUrl(url);
    }

    /**
     * The work runs in AsyncTask's background thread and the callback runs in onPostExecute on the
     * UI thread, so this has to be called from the UI thread.
     */
    public void createShortUrl(String url, final ShortUrlServiceCallBack callback) {
        new AsyncTask<String, String, String>() {
            // Holds the IOException caught in the background so onPostExecute can pass it on; it
            // stays null when none occurred.
            private Exception mException = null;

            @Override
            protected String doInBackground(String... params) {
                String url = params[0];
                String shortUrl = null;
                try {
                    shortUrl = internalCreateShortUrl(url);
                } catch (IOException e) {
                    mException = e;
                }
                return shortUrl;
            }

            @Override
            protected void onPostExecute(String shortUrl) {
                // The callback gets a null URL with the exception after a failure, otherwise the
                // result and null.
                callback.postExecute(shortUrl, mException);
            }
        }.execute(url);
    }

    // Only builds the shortener request URI; no request is sent and null is returned
    private String internalCreateShortUrl(String url) throws IOException {
        // Exceptions from building the URI are logged here rather than passed to the caller.
        try {
            Uri.Builder builder = new Uri.Builder().path("https://www.googleapis.com/urlshortener/v1/url");
            builder.appendQueryParameter("key", mKey);
            Uri.decode(builder.build().toString());
        } catch (Exception e) {
            Logger.e(e.getMessage(), e);
        }
        return null;
    }
}
