/*
 * A small HTTP client over HttpURLConnection that returns response bodies as text or bytes and
 * carries one cookie string from request to request. The public get and post methods route to
 * requestBase for text or requestBaseBytes for bytes. Both set headers, the cookie and the
 * referer, send a form body for POST, record the status code, then replace mCookie with the
 * response's Set-Cookie. mCookie and mLastStatusCode are shared by all calls on an instance
 * without synchronization and reflect the most recent call. The scheme and ports are only stored
 * and returned by getters.
 */
package jp.co.vellato.android.collon.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class HttpClientEx {
    private String mScheme = "http";

    private int mHttpPort = 80;

    private int mHttpsPort = 443;

    /**
     * Public, static and mutable. Changing it alters the timeout, in seconds, for every later
     * requestBase call on all instances. requestBaseBytes uses a fixed 15000 ms.
     */
    public static int TimeOut = 15;

    public HttpClientEx(String scheme, int httpPort, int httpsPort) {
        mScheme = scheme;
        mHttpPort = httpPort;
        mHttpsPort = httpsPort;
    }

    public HttpClientEx() {
        this("http", 80, 443);
    }

    public String getRequest(String url) throws IOException {
        return getRequest(url, null);
    }

    public String getRequest(String url, Map<String, String> headers) throws IOException {
        return getRequest(url, headers, null);
    }

    public String getRequest(String url, Map<String, String> headers, String referer) throws IOException {
        return requestBase(url, "GET", null, headers, referer);
    }

    private String requestBase(String urlstr, String method, Map<String, String> values,
            Map<String, String> headers, String referer) throws ProtocolException, MalformedURLException,
            IOException {
        URL url = new URL(urlstr);

        // Reset first, so a failure before any response is read leaves -1.
        mLastStatusCode = -1;

        HttpURLConnection con = null;

        try {
            con = (HttpURLConnection)url.openConnection();
            con.setAllowUserInteraction(false);
            // Redirects are not followed, so a 3xx response is recorded as the status code rather
            // than chased.
            con.setInstanceFollowRedirects(false);

            con.setRequestMethod(method);
            con.setUseCaches(false);

            con.setReadTimeout(TimeOut * 1000);
            con.setConnectTimeout(TimeOut * 1000);

            // This is a process-wide system property, so setting it affects every later
            // HttpURLConnection in the app, not just this client.
            System.setProperty("http.keepAlive", "false");

            // 指定されたヘッダーをセットする。
            if (headers != null) {
                Iterator<Entry<String, String>> itr = headers.entrySet().iterator();

                while (itr.hasNext()) {
                    Entry<String, String> entry = itr.next();
                    con.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // Cookieがセットされている場合、リクエストヘッダーに追加する。
            if (mCookie != null) {
                con.setRequestProperty("Cookie", mCookie);
            }

            if (referer != null) {
                con.setRequestProperty("Referer", referer);
            }

            // The comparison is case-sensitive, so only exactly "POST" enables output; the check
            // after connect uses these flags to decide whether to send a body.
            if (method.equals("POST")) {
                con.setDoInput(true);
                con.setDoOutput(true);
            }

            con.connect();

            // POSTのときはbodyを設定する。
            if (con.getDoOutput() && con.getDoInput()) {
                DataOutputStream os = new DataOutputStream(con.getOutputStream());
                // For POST, values must be non-null because createPostData iterates it;
                // postRequest with a null map fails here.
                String str = createPostData(values);
                os.write(str.getBytes("UTF-8"));
                os.flush();
                os.close();
            }

            // レスポンスコードを格納しておく。
            mLastStatusCode = con.getResponseCode();

            InputStream is = con.getInputStream();

            String result = convertToString(is);
            // The stored cookie is replaced by this response's Set-Cookie and becomes null when
            // the header is absent; this happens only after the body has been read.
            mCookie = con.getHeaderField("Set-Cookie");
            return result;

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Same sequence as requestBase but returns the raw body, uses fixed 15000 ms timeouts instead
     * of TimeOut, and leaves the keep-alive property alone.
     */
    private byte[] requestBaseBytes(String urlstr, String method, Map<String, String> values,
            Map<String, String> headers, String referer) throws IOException {
        URL url = new URL(urlstr);

        mLastStatusCode = -1;

        HttpURLConnection con = null;

        try {
            con = (HttpURLConnection)url.openConnection();
            con.setAllowUserInteraction(false);
            con.setInstanceFollowRedirects(false);

            con.setRequestMethod(method);
            con.setUseCaches(false);

            con.setReadTimeout(15000);
            con.setConnectTimeout(15000);

            // 指定されたヘッダーをセットする。
            if (headers != null) {
                Iterator<Entry<String, String>> itr = headers.entrySet().iterator();

                while (itr.hasNext()) {
                    Entry<String, String> entry = itr.next();
                    con.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // Cookieがセットされている場合、リクエストヘッダーに追加する。
            if (mCookie != null) {
                con.setRequestProperty("Cookie", mCookie);
            }

            if (method.equals("POST")) {
                con.setDoInput(true);
                con.setDoOutput(true);
            }

            con.connect();

            // POSTのときはbodyを設定する。
            if (con.getDoOutput() && con.getDoInput()) {
                DataOutputStream os = new DataOutputStream(con.getOutputStream());
                String str = createPostData(values);
                os.write(str.getBytes("UTF-8"));
                os.flush();
                os.close();
            }

            // レスポンスコードを格納しておく。
            mLastStatusCode = con.getResponseCode();

            InputStream is = con.getInputStream();

            byte[] result = toBytes(is);
            mCookie = con.getHeaderField("Set-Cookie");
            return result;

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Copies the stream in 2048-byte chunks until read returns -1; the caller's stream is left
     * open.
     */
    private byte[] toBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            for (int r = in.read(buf); r != -1; r = in.read(buf)) {
                out.write(buf, 0, r);
            }
            return out.toByteArray();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * readLine drops line terminators, so lines are joined with nothing between them: "a\nb"
     * becomes "ab". The reader decodes with the platform default charset.
     */
    private String convertToString(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuffer sb = new StringBuffer();
        String line = null;

        try {

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return sb.toString();
    }

    /**
     * Builds key=value pairs in the map's iteration order without URL encoding, each followed by
     * &: {a=1, b=2} gives "a=1&b=2&", and an empty map gives an empty string.
     */
    private String createPostData(Map<String, String> values) {
        StringBuffer buffer = new StringBuffer();

        Iterator<Entry<String, String>> itr = values.entrySet().iterator();

        while (itr.hasNext()) {
            Entry<String, String> entry = itr.next();
            buffer.append(entry.getKey());
            buffer.append("=");
            buffer.append(entry.getValue());
            buffer.append("&");
        }

        return buffer.toString();
    }

    /**
     * Sent as the Cookie header on each request when non-null; changed by setCookie or by each
     * successful response.
     */
    private String mCookie;

    /**
     * Stays -1 until a response code has been read.
     */
    private int mLastStatusCode = -1;

    /**
     * The only public way to reach requestBaseBytes.
     */
    public byte[] getByteRequest(String url, Map<String, String> headers) throws IOException {
        return requestBaseBytes(url, "GET", null, headers, null);
    }

    public int getLastStatusCode() {
        return mLastStatusCode;
    }

    public String postRequest(String url, Map<String, String> values, Map<String, String> headers,
            String referer) throws IOException {
        return requestBase(url, "POST", values, headers, referer);
    }

    public String postRequest(String url, Map<String, String> values) throws IOException {
        return postRequest(url, values, null, null);
    }

    public String getScheme() {
        return mScheme;
    }

    public int getHttpPort() {
        return mHttpPort;
    }

    public int getHttpsPort() {
        return mHttpsPort;
    }

    public void setCookie(String cookie) {
        mCookie = cookie;
    }

    public String getCookie() {
        return mCookie;
    }
}
