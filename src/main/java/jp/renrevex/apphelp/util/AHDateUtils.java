/*
 * Formats the current time from a fresh Calendar instance into text with Android's DateFormat
 * patterns. DATE_FORMAT is one such pattern, and any other pattern can be passed to getDate.
 */
package jp.renrevex.apphelp.util;

import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * 現在日付取得ユーティリティ
 *
 */
public final class AHDateUtils {

    /**
     * 日付フォーマット
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd kk:mm:ss";

    /**
     * コンストラクタ
     */
    private AHDateUtils () {
        throw new AssertionError();
    }

    /**
     * フォーマットに合わせた日付の取得
     * @param format フォーマット
     * @return フォーマットに合わせた日付
     */
    public static String getDate(String format) {
        return (String)DateFormat.format(format, Calendar.getInstance());
    }
}
