/*
 * Preconfigures the asynchronous HTTP client so each request sent through it carries the AppHelp
 * user agent with the library version and an 8000 ms timeout.
 */
package jp.renrevex.apphelp.http;

import com.loopj.android.http.AsyncHttpClient;

import jp.renrevex.apphelp.Version;

/**
 * AppHelpのHTTPクライアント
 *
 */
public class AHAsyncHttpClient extends AsyncHttpClient {

    // ユーザーエージェント
    private static final String USER_AGENT = "AppHelp" + Version.getVersion();
    // タイムアウト時間(milli sec)
    private static final int TIME_OUT = 8000;

    public AHAsyncHttpClient() {
        setUserAgent(USER_AGENT);
        setTimeout(TIME_OUT);
    }
}
