/*
 * Thin wrapper over android.util.Log under one tag; every message passes through text(), which
 * swaps a null message for the word null, since values such as e.getMessage() can be null.
 */
package jp.co.vellato.android.extension;

import android.util.Log;

/**
 * ログ出力ラッパー。メッセージが null でも落ちない。
 */
public class Logger {

    private static final String TAG = "Collon";

    private static String text(String msg) {
        return msg == null ? "null" : msg;
    }

    public static void d(String msg) {
        Log.d(TAG, text(msg));
    }

    public static void d(String msg, Throwable tr) {
        Log.d(TAG, text(msg), tr);
    }

    public static void e(String msg) {
        Log.e(TAG, text(msg));
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, text(msg), tr);
    }

    public static void w(String msg) {
        Log.w(TAG, text(msg));
    }
}
