package jp.co.vellato.android.collon;

/**
 * ビルド設定。DEBUG はリリースでは常に false。
 */
public class AppConfig {
    public static final boolean DEBUG = false;
}
