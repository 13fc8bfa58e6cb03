/*
 * Constant server settings: a host, an application path, a response format, a timeout kept as a
 * string, and an API version.
 */
package jp.co.vellato.android.collon.model;

public class FunpictyConfig {
    
    public static final String HOST = "http://www.api-server.example";
    public static final String APP_PATH = "/funpicty";
    public static final String RESPONSE_FORMAT = "json";
    public static final String TIME_OUT = "15";
    public static final int API_VERSION = 1;
    
}
