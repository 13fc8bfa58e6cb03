/*
 * Entry point for setup. The constructor stores the sender id and app key in the cache, and
 * install starts the asynchronous task that reads them back, so construction must precede install.
 */
package jp.renrevex.apphelp.logic;

import android.app.Activity;
import android.content.Context;

import jp.renrevex.apphelp.database.AHCacheManager;

/**
 * AppHelpのアプリインストール処理実行クラス
 *
 */
public class AHInstallation {
    private Context mContext;
    private Activity mActivity;
    private String mSenderId;
    private String mAppKey;

    /**
     * コンストラクタ
     *
     * @param context
     * @param activity
     * @param senderId
     * @param appKey
     */
    public AHInstallation(final Context context, final Activity activity, final String senderId, final String appKey) {
        mContext = context;
        mActivity = activity;
        mSenderId = senderId;
        mAppKey = appKey;
        // アプリケーションキーとGCM用データをキャッシュに保存
        AHCacheManager manager = new AHCacheManager(mContext);
        // Both values are saved before any task exists, because the task's constructor reads them
        // from the cache rather than from this object.
        manager.saveSenderIdToCache(mSenderId);
        manager.saveAppKeyToCache(mAppKey);
    }

    /**
     * アプリインストール
     */
    public void install() {
        // アプリインストール処理
        new AHAsyncInstallationTask(mContext, mActivity).execute(null, null, null);
    }

}
