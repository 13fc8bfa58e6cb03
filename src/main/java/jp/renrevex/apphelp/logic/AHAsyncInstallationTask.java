/*
 * Ensures the device is registered with the AppHelp server, optionally obtaining a GCM
 * registration id first, and then signals a Handler. Values cached before the task starts decide
 * the path. A cached sender id enables the Play Services check on the UI thread, and a missing
 * registration id triggers GCM registration in the background. Initialize is posted when the app
 * is not yet recorded as installed, or when a registration id exists but has not been reported.
 * The success callback writes the installed flag, UUID and sent flag to the cache, so later runs
 * skip the request.
 */
package jp.renrevex.apphelp.logic;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;

import jp.renrevex.apphelp.database.AHCacheManager;
import jp.renrevex.apphelp.http.AHJsonParser;
import jp.renrevex.apphelp.http.AHRequestParamsBuilder;
import jp.renrevex.apphelp.http.AHRestClient;
import jp.renrevex.apphelp.util.AHUUIDUtils;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppHelpのアプリインストール処理実行クラス(非同期)
 *
 */
public class AHAsyncInstallationTask extends AsyncTask<Void, Void, Void> {
    private static final String LOG_TAG = "AHAsyncInstallationTask";
    // Google Play Servicesエラー解決要求コード
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 0;
    private GoogleCloudMessaging mGcm;
    private String mSenderId;
    private String mRegistrationId;
    private String mAppKey;
    private Context mContext;
    private Handler mHandler;
    private Activity mActivity;
    /**
     * Set only in onPreExecute, so doInBackground sees the Play Services result. It stays false
     * when no sender id is cached.
     */
    private boolean mCheckGcm;

    /**
     * コンストラクタ
     *
     * @param context
     * @param activity
     */
    public AHAsyncInstallationTask(final Context context, final Activity activity) {
        // The default Handler binds to the constructing thread's looper and does not override
        // handleMessage, so its completion message has no effect.
        this(context, new Handler(), activity);
    }

    /**
     * コンストラクタ
     *
     * @param context
     * @param handler
     * @param activity
     */
    public AHAsyncInstallationTask(final Context context, final Handler handler, final Activity activity) {
        // キャッシュ情報取得
        AHCacheManager cacheManager = new AHCacheManager(context);
        // These values are read from the cache once, here. Later changes to the cache are not seen
        // by this instance, except for mRegistrationId, which registerGcm updates.
        mAppKey = cacheManager.getAppKeyFromCache();
        mSenderId = cacheManager.getSenderIdFromCache();
        mRegistrationId = cacheManager.getDeviceTokenFromCache();

        mContext = context;
        mHandler = handler;
        mActivity = activity;
        mCheckGcm = false;
        mGcm = GoogleCloudMessaging.getInstance(context);
    }

    /**
     * 処理開始時処理
     */
    @Override
    protected void onPreExecute() {
        // データ初期化処理
        if(!TextUtils.isEmpty(mSenderId)) {
            // GCM用データ存在時
            // Google Play Servicesのチェック
            mCheckGcm = checkGooglePlayServices();
        }
    }

    /**
     * 処理実行
     */
    @Override
    protected Void doInBackground(final Void... params) {
        // GCM registration runs only when the Play Services check passed and no id is cached. A
        // failed registration leaves mRegistrationId empty, so initialize is then sent without a
        // token.
        if(mCheckGcm) {
            // GCM登録
            if(TextUtils.isEmpty(mRegistrationId)) {
                // 登録IDなし
                registerGcm();
            } else {
                Log.d(LOG_TAG, "GCM登録処理:GCM登録済み.GCM登録ID:" + mRegistrationId);
            }
        }
        // If the app is not installed, initialize is sent. If it is installed and holds a
        // non-empty id that has not been reported, initialize is sent again to deliver the id.
        // Otherwise the handler is signalled at once. For example, installed true, an id present
        // and the sent flag false take the second branch.
        if(!checkInstalled()) {
            // 未インストール時
            requestInitialize();
        } else if(!TextUtils.isEmpty(mRegistrationId) && !checkSentRegistrationId()) {
            // GCM登録IDの送信が成功していないとき
            requestInitialize();
        } else {
            // インストール済みかつGCM登録IDが送信済み、または登録IDなしの場合
            Log.d(LOG_TAG, "アプリヘルプインストール済みのため,初期化処理をスキップ.");
            // On the skip path the handler is signalled here from the background thread. On the
            // request paths onFinish signals it instead, so the waiting request is released in
            // either case.
            mHandler.sendEmptyMessage(0);
        }
        return null;
    }

    /**
     * 処理終了時実行メソッド
     *
     * @param result
     */
    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);
    }

    /**
     * GCMへデバイス登録とID取得
     */
    private void registerGcm() {
        // mGcm is already set in the constructor, so this fetch matters only if getInstance
        // returned null there.
        if (mGcm == null) {
            mGcm = GoogleCloudMessaging.getInstance(mContext);
        }
        try {
            // register blocks on the network, which is why it runs from doInBackground. The new id
            // is cached immediately, before the server receives it. The sent flag is set
            // separately, only after initialize succeeds.
            mRegistrationId = mGcm.register(mSenderId);
            Log.d(LOG_TAG, "GCM登録処理:GCM登録完了.GCM登録ID:" + mRegistrationId);
            // GCM登録IDをキャッシュに保存
            AHCacheManager cacheManager = new AHCacheManager(mContext);
            cacheManager.saveDeviceTokenToCache(mRegistrationId);
            Log.d(LOG_TAG, "GCM登録処理処理:GCM登録IDをキャッシュへ保存完了.");

        } catch (IOException e) {
            // On IOException nothing is cached and mRegistrationId keeps its previous empty value.
            e.printStackTrace();
            Log.d(LOG_TAG, "GCM登録処理:エラー.GCM登録失敗.");
        }
    }

    /**
     * Runs from onPreExecute on the UI thread because it may show a dialog on mActivity. Any
     * result other than SUCCESS disables GCM for this run. A BadTokenException, raised when the
     * activity window cannot host the dialog, is logged and ignored.
     */
    private boolean checkGooglePlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if(resultCode != ConnectionResult.SUCCESS) {
            Log.d(LOG_TAG, "Google Play Servicesが無効のためGCMを使用することができません..");
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                try {
                    GooglePlayServicesUtil.getErrorDialog(resultCode,
                            mActivity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } catch(WindowManager.BadTokenException e) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "Google Play Servicesエラーダイアログを" +
                            "Windowに表示できません.");
                }
            } else {
                Log.i(LOG_TAG, "この端末はGoogle Play Servicesの使用を" +
                        "サポートされていません.");
            }
            return false;
        }
        return true;
    }

    /**
     * Reads a fresh cache manager on each call, so a flag saved by an earlier run is seen.
     */
    private boolean checkInstalled() {
        AHCacheManager cacheManager = new AHCacheManager(mContext);
        return cacheManager.getInstalledFromCache();
    }

    private boolean checkSentRegistrationId() {
        AHCacheManager cacheManager = new AHCacheManager(mContext);
        return cacheManager.getSentRegistrationIdFromCache();
    }

    /**
     * The UUID is computed before the request and handed to the success callback. It is cached
     * only there, so a failed request stores nothing from this attempt.
     */
    private void requestInitialize() {
        final String uuid = AHUUIDUtils.getUUID(mContext);
        AHRestClient.requestInitialize(
                AHRequestParamsBuilder.makeRequestParamsForInstall(
                        mAppKey,
                        mRegistrationId,
                        uuid),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        Log.d(LOG_TAG, "アプリヘルプ初期化処理:初期化REST API実行開始.");
                    }

                    @Override
                    public void onSuccess(final JSONObject jsonObject) {
                        successCallbackForRequestInitialize(jsonObject, uuid);
                    }

                    @Override
                    public void onFailure(final Throwable error) {
                        failureCallbackForRequestInitialize(error);
                    }

                    @Override
                    public void onFinish() {
                        // Runs after both success and failure, so the task's handler is signalled
                        // whether or not initialize worked.
                        mHandler.sendEmptyMessage(0);
                        Log.d(LOG_TAG, "アプリヘルプ初期化処理:初期化REST API実行完了.");
                    }
                }, mContext);
    }

    /**
     * If the result cannot be read, the method returns early. The installed flag, UUID and sent
     * flag then stay unsaved, so the next run retries initialize.
     */
    private void successCallbackForRequestInitialize(JSONObject jsonObject, final String uuid) {
        try {
            Log.d(LOG_TAG, "アプリヘルプ初期化処理:初期化処理REST API実行成功.result:" + AHJsonParser.parseInitializeJson(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "アプリヘルプ初期化処理:エラー.初期化処理REST API実行後のJSONパースに失敗");
            return;
        }
        // Device TokenをREST API送信に成功したらアプリケーションのインストール済とUUIDをキャッシュに保存
        AHCacheManager cacheManager = new AHCacheManager(mContext);
        cacheManager.saveInstalledToCache(true);
        // UUIDもキャッシュに保存
        cacheManager.saveUUIDToCache(uuid);
        // The sent flag is set only when an id was included in the request. With no id it stays
        // unset, which doInBackground ignores because it checks the id first.
        if(!TextUtils.isEmpty(mRegistrationId)) {
            cacheManager.saveSentRegistrationIdToCache(true);
            Log.d(LOG_TAG, "GCM登録処理:サーバへGCM登録ID送信完了.");
        }
        Log.d(LOG_TAG, "アプリヘルプ初期化処理:完了.");
    }

    /**
     * Failures are only logged and no cache state changes, so the next run sends initialize again.
     * The status code is logged only for HttpResponseException.
     */
    private void failureCallbackForRequestInitialize(Throwable error) {
        error.printStackTrace();
        Log.d(LOG_TAG, "アプリヘルプ初期化処理:初期化処理REST APIエラー");
        if(error instanceof HttpResponseException) {
            Log.d(LOG_TAG, "アプリヘルプ初期化処理:初期化処理REST APIエラー.ステータスコード:" + ((HttpResponseException) error).getStatusCode());
        }
    }

}
