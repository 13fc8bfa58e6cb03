package jp.co.vellato.android.collon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseTestReset;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Base of the tests that talk to the servers from stubs/ (started by stubs/start.sh).
 * Parse and loopj answer on the main looper, so waits idle it while they sleep.
 */
public abstract class ServerTestCase {

    /** SettingManager and the hand-over slot are statics: an earlier test's application must not leak in. */
    @Before
    public void resetStatics() throws Exception {
        Field instance = SettingManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        CollonApplication.setParseObject(null);
    }

    @After
    public void resetParse() throws Exception {
        ParseTestReset.reset();
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(50);
        }
    }
}
