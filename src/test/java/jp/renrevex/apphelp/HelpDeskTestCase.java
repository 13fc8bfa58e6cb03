package jp.renrevex.apphelp;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.vellato.android.collon.R;
import jp.co.vellato.android.collon.ServerTestCase;
import jp.renrevex.apphelp.database.AHCacheManager;
import jp.renrevex.apphelp.util.AHUUIDUtils;

/**
 * Base of the help-desk tests: the library against the replacement server of stubs/helpdesk
 * (port 3000), whose admin endpoints stand for the support staff and show what it received.
 */
public abstract class HelpDeskTestCase extends ServerTestCase {
    protected static final String SERVER = "http://127.0.0.1:3000";

    protected Application mApp;
    protected AHCacheManager mCache;

    /** The library keeps one database helper per process; each test has a new app. */
    @Before
    public void newDatabase() throws Exception {
        Field field = Class.forName("jp.renrevex.apphelp.database.AHDatabaseHelper").getDeclaredField("sSingleton");
        field.setAccessible(true);
        field.set(null, null);
        mApp = RuntimeEnvironment.getApplication();
        mCache = new AHCacheManager(mApp);
    }

    protected String appKey() {
        return mApp.getString(R.string.apphelp_app_key);
    }

    /** An installation the server already knows, as install() leaves it; returns its UUID. */
    protected String installed() throws Exception {
        mCache.saveAppKeyToCache(appKey());
        String uuid = AHUUIDUtils.getUUID(mApp);
        call("POST", "/initialize.json", null, "app_key=" + appKey() + "&push_token=&sdk_ver=1.0.0&uuid=" + uuid);
        mCache.saveInstalledToCache(true);
        return uuid;
    }

    protected String registerIssue(String uuid, String message) throws Exception {
        return ((JSONObject) call("POST", "/register_issue.json", uuid, "app_user_name=test&message=" + message)).getString("issue_id");
    }

    protected String adminReply(String issueId, String message) throws Exception {
        return ((JSONObject) call("POST", "/admin/reply.json", null, "issue_id=" + issueId + "&message=" + message)).getString("message_id");
    }

    protected JSONObject installation(String uuid) throws Exception {
        return (JSONObject) call("GET", "/admin/installation.json?uuid=" + uuid, null, null);
    }

    /** A request to the server as the library makes it (form body, key and UUID headers). */
    protected Object call(String method, String path, String uuid, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        if (uuid != null) {
            connection.setRequestProperty("X-AppHelp-App-Key", appKey());
            connection.setRequestProperty("X-AppHelp-UUID", uuid);
        }
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 300 ? connection.getInputStream() : connection.getErrorStream();
             Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONTokener(scanner.useDelimiter("\\A").next()).nextValue();
        }
    }

    /** A Handler on the main looper that keeps the obj of the message it gets. */
    protected static Handler keeping(final AtomicReference<Object> obj) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                obj.set(msg.obj);
            }
        };
    }
}
