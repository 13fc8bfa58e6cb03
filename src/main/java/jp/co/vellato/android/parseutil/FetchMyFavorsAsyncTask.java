/*
 * Loads the current user's favorites on a loader background thread through
 * ParseUtilsEx.getMyFavors. The result maps picture object id to Favor object, or is null when the
 * query throws.
 */
package jp.co.vellato.android.parseutil;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.Map;

import jp.co.vellato.android.extension.Logger;

/**
 * 自分のお気に入りロード用AsyncTaskLoader
 * 
 * 
 */
public class FetchMyFavorsAsyncTask extends AsyncTaskLoader<Map<String, ParseObject>> {

    public FetchMyFavorsAsyncTask(Context context) {
        super(context);
    }

    @Override
    public Map<String, ParseObject> loadInBackground() {
        Map<String, ParseObject> result = null;
        try {
            result = ParseUtilsEx.getMyFavors();
        } catch (ParseException e) {
            Logger.e(e.getMessage());
        }
        return result;
    }

    @Override
    protected void onStartLoading() {
        // Starts a fresh load every time loading starts; no earlier result is kept or delivered
        // first.
        forceLoad();
    }

}
