/*
 * Robolectric tests for the image cache, the local storage lookups, the content URI path lookup
 * and the HTTP POST helper. The image cache writes into the app's cache dir and reads pictures
 * back by name. Storage lookups for an id with no row give null or false. A provider that answers
 * every query with an empty cursor gives a null path. A JDK HttpServer on a free local port echoes
 * the posted body and Referer header, so the request's encoding can be compared.
 */
package jp.co.vellato.android.collon.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Collections;

import jp.co.vellato.android.collon.ServerTestCase;
import jp.co.vellato.android.collon.database.LocalStorageConnector;
import jp.co.vellato.android.extension.SystemUtil;

/** The helpers that no screen calls yet: what they are asked must still come out right. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelperClassesTest extends ServerTestCase {

    /** A provider that knows no row for any URI. */
    public static class EmptyProvider extends ContentProvider {
        /**
         * Returning true from onCreate lets Robolectric attach the provider.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // An empty cursor with the asked columns: the query succeeds but holds no row.
            return new MatrixCursor(projection);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void putImagesAreReadBack() throws Exception {
        ImageCache cache = new ImageCache(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath());
        Bitmap image = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        // Both a plain put and one at quality 80 are read back, checked by the 30 width and 20
        // height.
        cache.putImage("a.png", image);
        cache.putOptImage("b.jpg", image, 80);
        assertEquals(30, cache.getImage("a.png").getWidth());
        assertEquals(20, cache.getImage("b.jpg").getHeight());
    }

    @Test
    public void anIdOrUriWithNoRowGivesNothing() {
        LocalStorageConnector storage = LocalStorageConnector.getInstance(RuntimeEnvironment.getApplication());
        // 12345 is an id with no stored picture in the fresh test app.
        assertNull(storage.getPictureImage(12345));
        assertFalse(storage.deletePictureImage(12345));

        // Registers the provider under the authority "empty", which the URI below names.
        Robolectric.setupContentProvider(EmptyProvider.class, "empty");
        assertNull(new SystemUtil(RuntimeEnvironment.getApplication())
                .getLocalPathFromURI(Uri.parse("content://empty/images/1")));
    }

    @Test
    public void aPostSendsItsTextAsUtf8AndItsReferer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // The whole request body is read before answering, so the echo holds all of it.
                in.transferTo(body);
            }
            // The body and the Referer are joined by "|" so one string comparison covers both.
            byte[] answer = (body.toString("UTF-8") + "|" + exchange.getRequestHeaders().getFirst("Referer")).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            String echo = new HttpClientEx().postRequest(url, Collections.singletonMap("name", "コロン"),
                    null, "http://example.com/from");
            // The expected body ends with "&" after its single pair, and the katakana only comes
            // back unchanged when the body is sent and read as UTF-8.
            assertEquals("name=コロン&|http://example.com/from", echo);
        } finally {
            // stop(0) shuts down without waiting, and the finally block runs it even when the
            // assertion fails.
            server.stop(0);
        }
    }
}
