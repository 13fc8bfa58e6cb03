/*
 * Sends each AppHelp API call as a POST to a base URL from properties plus a fixed JSON path. Only
 * initialize posts directly. The other five calls first run the installation task and post from a
 * Handler once that task signals, so any of them can trigger initialization first. Before each
 * post, the app key and UUID are read from the cache and set as headers on one shared client.
 */
package jp.renrevex.apphelp.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import jp.renrevex.apphelp.AppHelpProperties;
import jp.renrevex.apphelp.database.AHCacheManager;
import jp.renrevex.apphelp.logic.AHAsyncInstallationTask;

/**
 * AppHelpのREST API実行用クラス
 *
 */
public final class AHRestClient {
    private static final String REQUEST_HEADER_APP_KEY = "X-AppHelp-App-Key";
    private static final String REQUEST_HEADER_UUID = "X-AppHelp-UUID";

    // ベースURL
    private static final String BASE_URL_HTTPS = AppHelpProperties.getApiBaseUrlHttps();
    // 初期化URL
    private static final String URL_INITIALIZE = "/initialize.json";
    // Issue登録
    private static final String URL_REGISTER_ISSUE = "/register_issue.json";
    // Issue取得
    private static final String URL_GET_ISSUES = "/get_issues.json";
    // Message取得
    private static final String URL_GET_MESSAGES = "/get_messages.json";
    // 未読メッセージ数取得
    private static final String URL_COUNT_NOTIFICATION = "/count_notification.json";
    // メッセージ登録
    private static final String URL_SEND_MESSAGE = "/send_message.json";

    /**
     * One client is shared by all calls, so headers set in setRequestHeader stay on it for later
     * requests. Each post sets them again.
     */
    private static AHAsyncHttpClient sAhAsyncHttpClient = new AHAsyncHttpClient();

    private AHRestClient() {
        throw new AssertionError();
    }

    public static void requestInitialize(RequestParams params, AsyncHttpResponseHandler responseHandler, Context context) {
        // POST 初期化処理
        post(URL_INITIALIZE, params, responseHandler, context);
    }

    public static void requestRegisterIssue(RequestParams params, AsyncHttpResponseHandler responseHandler, Context context, Activity activity) {
        // POST Issue作成
        postAfterInitialize(URL_REGISTER_ISSUE, params, responseHandler, context, activity);
    }

    public static void requestGetIssues(RequestParams params, AsyncHttpResponseHandler responseHandler, Context context, Activity activity) {
        // POST Issue取得
        postAfterInitialize(URL_GET_ISSUES, params, responseHandler, context, activity);
    }

    public static void requestGetMessages(RequestParams params, AsyncHttpResponseHandler responseHandler, Context context, Activity activity) {
        // POST メッセージ取得
        postAfterInitialize(URL_GET_MESSAGES, params, responseHandler, context, activity);
    }

    public static void requestCountNotification(RequestParams params, AsyncHttpResponseHandler responseHandler, Context context, Activity activity) {
        // POST 未読メッセージ数
        postAfterInitialize(URL_COUNT_NOTIFICATION, params, responseHandler, context, activity);
    }

    public static void requestSendMessage(RequestParams params, AsyncHttpResponseHandler responseHandler, Context context, Activity activity) {
        // POST メッセージ送信
        postAfterInitialize(URL_SEND_MESSAGE, params, responseHandler, context, activity);
    }

    /**
     * Headers are set immediately before posting so that they carry the current cached app key and
     * UUID. As a result, a UUID saved by a successful initialize is used by the requests that
     * follow.
     */
    private static void post(final String url, final RequestParams params, AsyncHttpResponseHandler responseHandler, final Context context) {
        setRequestHeader(context);
        sAhAsyncHttpClient.post(context, getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * The no-argument Handler binds to the calling thread's looper, so the real post runs on that
     * thread once the task sends its message. The task sends that message both when it skips
     * initialization and when the initialize request finishes, whether it succeeded or failed.
     */
    private static void postAfterInitialize(final String url, final RequestParams params, final AsyncHttpResponseHandler responseHandler, final Context context, final Activity activity) {
        // 初期化処理(アプリインストール処理)を実行後、REST APIを呼ぶ
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AHRestClient.post(url, params, responseHandler, context);
            }
        };
        // A new task is created for every call, so the cache checks run each time. When
        // installation is already recorded, the task only logs and then signals the handler.
        new AHAsyncInstallationTask(context, handler, activity).execute(null, null, null);
    }

    /**
     * This is plain concatenation, and each path begins with a slash, so the base URL must not end
     * with one.
     */
    private static String getAbsoluteUrl(String url) {
        // ベースURLにURLを追加しREST APIのURLを生成
        return BASE_URL_HTTPS + url;
    }

    /**
     * A new cache manager is created on each call, so the headers always reflect the values stored
     * at this moment.
     */
    private static void setRequestHeader(final Context context) {
        AHCacheManager manager = new AHCacheManager(context);
        // アプリケーションキーをリクエストヘッダに設定
        sAhAsyncHttpClient.addHeader(REQUEST_HEADER_APP_KEY, manager.getAppKeyFromCache());
        // UUIDをリクエストヘッダに設定
        sAhAsyncHttpClient.addHeader(REQUEST_HEADER_UUID, manager.getUUIDFromCache());
    }

}
