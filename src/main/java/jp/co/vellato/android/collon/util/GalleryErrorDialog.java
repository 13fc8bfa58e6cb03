/*
 * Holds the single gallery activity and GuiHelper that error dialogs may use; setDialog and reset
 * are synchronized, so both fields always change together.
 */
package jp.co.vellato.android.collon.util;

import android.app.Activity;

import jp.co.vellato.android.extension.GuiHelper;

/**
 * ギャラリー画面のエラーダイアログの表示先。表示中のギャラリーとそのヘルパーを一つだけ持ち、
 * 画面が止まるときに外す（止まった画面にダイアログを出さないため）。
 */
public class GalleryErrorDialog {

    private static Activity sActivity;

    private static GuiHelper sGuiHelper;

    public static synchronized void setDialog(Activity activity, GuiHelper guiHelper) {
        sActivity = activity;
        sGuiHelper = guiHelper;
    }

    public static synchronized void reset() {
        sActivity = null;
        sGuiHelper = null;
    }
}
