/*
 * Wraps one Activity, given to the constructor and kept in currentActivity, and uses it as the
 * context for building toasts, dialogs, popup windows, drawables and views, for converting sizes
 * from the display metrics, and for starting intents that pick, view, mail or share content. Apart
 * from that activity the methods share no state, so they can be called in any order. The dialog
 * and popup factories only build and return their window, and the caller shows and dismisses it;
 * callGallery is the one method that shows its own chooser. The post...To... methods address apps
 * by the package names in the PACKAGE_ constants and report failure by returning false.
 */
package jp.co.vellato.android.extension;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An instance holds nothing but the activity, so one helper per activity is enough, and a helper
 * keeps that activity referenced for as long as the helper itself is kept.
 */
public class GuiHelper {

    /**
     * Most methods dereference this, so a helper built with null fails on its first such call
     * rather than in the constructor.
     */
    protected Activity currentActivity = null;

    /**
     * MIME type strings a caller can pass as the mimeType argument of postShareIntent or
     * postImageToLine.
     */
    public static final String TYPE_JPEG = "image/jpeg";
    public static final String TYPE_PNG = "image/png";
    public static final String TYPE_GIF = "image/gif";

    /**
     * Package names used in two ways: to check for an app through hasApp or isAppInstalled, and to
     * aim share intents at it with setPackage or setClassName. PACKAGE_TUMBLR is only used with
     * setPackage.
     */
    public static final String PACKAGE_LINE = "jp.naver.line.android";
    public static final String PACKAGE_FACEBOOK = "com.facebook.katana";
    public static final String PACKAGE_TWITTER = "com.twitter.android";
    public static final String PACKAGE_TUMBLR = "com.tumblr";
    public static final String PACKAGE_GOOGLEPLUS = "com.google.android.apps.plus";

    /**
     * Callback for createInputDialog. text is the EditText content read at the moment the button
     * is pressed, and which is the DialogInterface button constant.
     */
    public interface InputDialogListener {
        public void onClick(DialogInterface dialog, int which, String text);
    }

    public GuiHelper(Activity activity) {
        currentActivity = activity;
    }

    /**
     * runOnUiThread lets worker threads call this; when called on the UI thread the Runnable runs
     * at once.
     */
    public void raiseToast(String message) {

        // UIスレッドで表示
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void raiseLongToast(String message) {

        // UIスレッドで表示
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(currentActivity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the toast layout in code: the image on top and centred text below, inside a system
     * alert frame, always shown with LENGTH_LONG. The padding values are raw pixels, so they do
     * not scale with density; the image gets no bottom padding and the text no top padding, so the
     * two sit together.
     */
    public void raiseImageToast(final String message, final int imageRid) {
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // 画像表示
                ImageView image = new ImageView(currentActivity);
                image.setImageResource(imageRid);

                // 余白のセット。左上右下の順です。
                image.setPadding(15, 15, 15, 0);

                // メッセージ表示を作成。
                TextView text = new TextView(currentActivity);
                text.setText(message);
                text.setGravity(Gravity.CENTER);

                // 同
                text.setPadding(15, 0, 15, 15);

                LinearLayout layout = new LinearLayout(currentActivity);
                layout.setOrientation(LinearLayout.VERTICAL);

                //	背景のセットする
                layout.setBackgroundResource(android.R.drawable.alert_light_frame);

                //	LinearLayoutに画像、テキストの順で縦に追加
                layout.addView(image);
                layout.addView(text);

                //	LayoutにToastを追加してshow
                Toast toast = new Toast(currentActivity);
                // A Toast made with new has no view of its own, so setView must come before
                // show(), which otherwise throws.
                toast.setView(layout);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
            }

        });
    }

    /**
     * Plain spinner dialog with a message; no cancel or dismiss behaviour is configured here.
     */
    public Dialog createProgressDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(currentActivity);
        dialog.setMessage(message);
        dialog.setOwnerActivity(currentActivity);
        return dialog;
    }

    /**
     * Shortcut with no dismiss listener and a dialog the user can cancel with Back.
     */
    public Dialog createCustomProgressDialog() {
        return createCustomProgressDialog(null, true);
    }

    /**
     * Shows only an indeterminate spinner, centred in a translucent full-screen dialog without a
     * title. The content view is FILL_PARENT both ways, so the parent's background colour covers
     * the whole screen behind the spinner.
     */
    public Dialog createCustomProgressDialog(OnDismissListener onDismissListener, boolean isCancelable) {
        ProgressBar barView = new ProgressBar(currentActivity);
        barView.setIndeterminate(true);
        LinearLayout parent = new LinearLayout(currentActivity);
        parent.setGravity(Gravity.CENTER);
        parent.setBackgroundColor(0xaaaaaaaa);

        parent.addView(barView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Dialog dialog = new Dialog(currentActivity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(parent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        dialog.setCancelable(isCancelable);
        // A null listener is accepted and leaves the dialog with no dismiss callback.
        dialog.setOnDismissListener(onDismissListener);
        dialog.setOwnerActivity(currentActivity);
        return dialog;
    }

    /**
     * Determinate bar running from 0 to maxValue. The user cannot cancel it, so the caller must
     * dismiss it, and the dismiss listener then runs. The caller advances it with
     * incrementProgressBy or setProgress; for example, maxValue 200 with 50 steps done shows the
     * bar a quarter full.
     */
    public ProgressDialog createHorizontalProgressDialog(String title, String message, OnDismissListener onDismissListener, int maxValue) {
        ProgressDialog dialog = new ProgressDialog(currentActivity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(maxValue);
        dialog.incrementProgressBy(0);
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        dialog.setOwnerActivity(currentActivity);
        dialog.setOnDismissListener(onDismissListener);
        return dialog;
    }

    /**
     * 指定したViewに強制的にフォーカスをセットする
     *
     * @param view View View
     */
    public void forceSetFocus(View view) {
        // Both flags are set because requestFocus fails on a view that is not focusable in the
        // current mode. If the plain request still returns false, requestFocusFromTouch tries
        // again after leaving touch mode.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        if (!view.requestFocus()) {
            view.requestFocusFromTouch();
        }
    }

    /**
     * 常にソフトキーボードを出すようにウィンドウを設定
     */
    public void alwaysKeybordShow() {
        // Applies to the whole activity window, not to one field, and lasts until the soft input
        // mode is changed again.
        currentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

    /**
     * The flag belongs to this activity's window, so it only keeps the screen on while that window
     * is visible; false restores the normal timeout.
     */
    public void setBackLightAlwaysOn(boolean isOn) {
        if (isOn) {
            currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * 指定されたImageViewの画像データからBitmapを作り出す。
     *
     * @param imageView ImageView
     * @return Bitmap Bitmapのインスタンス
     */
    public Bitmap saveBitmapFromImageView(ImageView imageView) {
        // The cast throws ClassCastException when the view holds a drawable that is not a
        // BitmapDrawable, and getBitmap throws on null when no image is set. The bitmap is
        // returned as it is, and nothing is written to storage.
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        Bitmap bitmap = drawable.getBitmap();
        return bitmap;
    }

    /**
     * The button shows confirmMessage with no listener, so it only closes the dialog.
     */
    public Dialog createSimpleAlertDialog(String title, String message, String confirmMessage) {
        // Cancelable, so Back also closes the dialog. Unlike createAlertDialog, no owner activity
        // is set.
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        Dialog alertDialog = builder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(confirmMessage, null)
                .create();
        return alertDialog;
    }

    public Dialog createSimpleAlertDialog(String title, String message) {
        // Uses the platform's localized OK string as the button label.
        return createSimpleAlertDialog(title, message, currentActivity.getString(android.R.string.ok));
    }

    /**
     * ひとつのボタンしかないアラートダイアログ。
     */
    public Dialog createAlertDialogWithSingleButton(String title, String message, String confirmMessage) {
        // Given the same arguments, this builds the same dialog as createSimpleAlertDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        Dialog alertDialog = builder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(confirmMessage, null)
                .create();
        return alertDialog;
    }

    /**
     * ひとつのボタンしかないアラートダイアログ。
     */
    public Dialog createAlertDialogWithSingleButton(String title, String message) {
        return createAlertDialogWithSingleButton(title, message, currentActivity.getString(android.R.string.ok));
    }

    public AlertDialog createAlertDialog(String title, String message, OnClickListener onClickListener, String okText) {
        // Defaults: the system Cancel label with no listener, and not cancelable, so Back does
        // nothing and one of the two buttons has to be pressed.
        return createAlertDialog(title, message, onClickListener, okText, null, currentActivity.getString(android.R.string.cancel), false, null);
    }

    /**
     * Each listener comes before its button text here, while createAlertDialogWithTwoButtons takes
     * the text first. The types differ, so a call that mixes up the two orders does not compile.
     */
    public AlertDialog createAlertDialog(String title, String message, OnClickListener onPositiveListener, String positiveButtonText,
                                         OnClickListener onNegativeListener, String negativeButtonText, boolean isCancelable, OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(isCancelable);

        // A null listener leaves the button only dismissing the dialog.
        builder.setPositiveButton(positiveButtonText, onPositiveListener);
        builder.setNegativeButton(negativeButtonText, onNegativeListener);

        // Fires only on a cancel, such as Back, and only when isCancelable is true. Button presses
        // dismiss the dialog without cancelling it.
        builder.setOnCancelListener(onCancelListener);

        AlertDialog alertDialog = builder.create();
        alertDialog.setOwnerActivity(currentActivity);

        return alertDialog;
    }

    public Dialog createAlertDialogWithTwoButtons(String title, String message, OnClickListener onClickListener, String okText) {
        // Unlike the short form of createAlertDialog, this dialog can be cancelled with Back and
        // has no listener on the Cancel button.
        return createAlertDialogWithTwoButtons(title, message, okText, onClickListener, currentActivity.getString(android.R.string.cancel), null, true, null);
    }

    public Dialog createAlertDialogWithTwoButtons(final String title, final String message, final String buttonText1,
                                                  final OnClickListener onClickListener1, final String buttonText2, final OnClickListener onClickListener2,
                                                  final boolean isCancelable, final OnCancelListener onCancelListener) {
        Builder builder = new Builder(currentActivity);

        Dialog alertDialog = builder
                .setMessage(message)
                .setTitle(title)
                .setCancelable(isCancelable)
                .setPositiveButton(buttonText1, onClickListener1)
                .setNegativeButton(buttonText2, onClickListener2)
                .setOnCancelListener(onCancelListener)
                .create();

        alertDialog.setOwnerActivity(currentActivity);
        return alertDialog;
    }

    /**
     * Every argument is a resource id. When the app's own versionName can be read, the message
     * gets a leading line "Version" plus that name and a blank line before the message text; if
     * the lookup throws, only the message text is shown.
     */
    public Dialog createAppInfoDialog(final int iconResourceId, final int titleResourceId, final int messageResourceId, final int reportButtonResourceId, final int mailAddressResourceId, final int mailSubjectResourceId, final int mailIntentChooserTextResourceId) {
        String message = "";
        try {
            String appversion = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionName;
            message = "Version " + appversion + "\n\n" + currentActivity.getString(messageResourceId);
        } catch (NameNotFoundException e) {
            message = currentActivity.getString(messageResourceId);
        }

        return new AlertDialog.Builder(currentActivity)
                .setIcon(iconResourceId)
                .setTitle(titleResourceId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(currentActivity.getString(reportButtonResourceId), new OnClickListener() {
                    // Composes a support mail. The address, subject and chooser title come from
                    // resources. The body opens with three blank lines for the user's own text,
                    // followed by the app version, Build.DEVICE, Build.MODEL and the SDK level.
                    public void onClick(DialogInterface dialog, int which) {

                        // Falls back to "unknown" when the lookup fails, so the mail is still
                        // built.
                        String appVersion = "unknown";
                        try {
                            appVersion = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionName;
                        } catch (NameNotFoundException e1) {
                            e1.printStackTrace();
                        }
                        String devicename = android.os.Build.DEVICE;
                        String model = android.os.Build.MODEL;
                        int version = android.os.Build.VERSION.SDK_INT;

                        Intent mailer = new Intent(Intent.ACTION_SEND);
                        mailer.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{currentActivity.getString(mailAddressResourceId)});
                        mailer.putExtra(Intent.EXTRA_TEXT, "\n\n\nAPP VERSION: "
                                + appVersion + "\nDEVICE: "
                                + devicename + "\nMODEL: " + model
                                + "\nOS VERSION: " + version + "\n");
                        mailer.putExtra(Intent.EXTRA_SUBJECT, currentActivity.getString(mailSubjectResourceId));
                        // With this MIME type the chooser offers apps that declare they handle
                        // mail messages.
                        mailer.setType("message/rfc822");
                        currentActivity.startActivity(Intent.createChooser(mailer, currentActivity.getString(mailIntentChooserTextResourceId)));

                    }
                })
                .create();
    }

    /**
     * Array layout: strings[0] is the title and mail subject, [1] the report button label, [2] the
     * chooser title, [3] the mail address and [4] the message. strings[4] is read first while
     * building, so an array with fewer than five entries throws ArrayIndexOutOfBoundsException at
     * once. [2] and [3] are read only when the button is clicked.
     */
    @Deprecated
    public Dialog createAppInfoDialog(final int iconResourceId, final String[] strings) {

        String message = "";
        try {
            String appversion = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionName;
            message = "Version " + appversion + "\n\n" + strings[4];
        } catch (NameNotFoundException e) {
            message = strings[4];
        }

        return new AlertDialog.Builder(currentActivity)
                .setIcon(iconResourceId)
                .setTitle(strings[0])
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(strings[1], new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String appVersion = "unknown";
                        try {
                            appVersion = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionName;
                        } catch (NameNotFoundException e1) {
                            e1.printStackTrace();
                        }
                        String devicename = android.os.Build.DEVICE;
                        String model = android.os.Build.MODEL;
                        int version = android.os.Build.VERSION.SDK_INT;

                        Intent mailer = new Intent(Intent.ACTION_SEND);
                        mailer.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{strings[3]});
                        mailer.putExtra(Intent.EXTRA_TEXT, "\n\n\nAPP VERSION: "
                                + appVersion + "\nDEVICE: "
                                + devicename + "\nMODEL: " + model
                                + "\nOS VERSION: " + version + "\n");
                        mailer.putExtra(Intent.EXTRA_SUBJECT, strings[0]);
                        mailer.setType("message/rfc822");
                        currentActivity.startActivity(Intent.createChooser(mailer, strings[2]));

                    }
                })
                .create();
    }

    /**
     * Array layout: strings[0] is the title and mail subject, [1] the negative button label, [2]
     * the URI that button opens, [3] the report button label, [4] the mail address, [5] the
     * chooser title and [6] the message. strings[6] is read first, so fewer than seven entries
     * throws while building.
     */
    public Dialog createAppInfoDialogWithLink(final int iconResourceId, final String[] strings) {
        String message = "";
        try {
            String appversion = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionName;
            message = "Version " + appversion + "\n\n" + strings[6];
        } catch (NameNotFoundException e) {
            message = strings[6];
        }

        return new AlertDialog.Builder(currentActivity)
                .setIcon(iconResourceId)
                .setTitle(strings[0])
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(strings[3], new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String appVersion = "unknown";
                        try {
                            appVersion = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionName;
                        } catch (NameNotFoundException e1) {
                            e1.printStackTrace();
                        }
                        String devicename = android.os.Build.DEVICE;
                        String model = android.os.Build.MODEL;
                        int version = android.os.Build.VERSION.SDK_INT;

                        Intent mailer = new Intent(Intent.ACTION_SEND);
                        mailer.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{strings[4]});
                        mailer.putExtra(Intent.EXTRA_TEXT, "\n\n\nAPP VERSION: "
                                + appVersion + "\nDEVICE: "
                                + devicename + "\nMODEL: " + model
                                + "\nOS VERSION: " + version + "\n");
                        mailer.putExtra(Intent.EXTRA_SUBJECT, strings[0]);
                        mailer.setType("message/rfc822");
                        currentActivity.startActivity(Intent.createChooser(mailer, strings[5]));

                    }
                })
                .setNegativeButton(strings[1], new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The string is handed to ACTION_VIEW whatever its scheme. When no app
                        // handles it, startActivity throws ActivityNotFoundException inside this
                        // click handler.
                        intent.setData(Uri.parse(strings[2]));
                        currentActivity.startActivity(intent);
                    }
                })
                .create();
    }

    /**
     * Three buttons: positive and neutral with the caller's listeners, and a negative button
     * labelled Cancel that only closes the dialog. No owner activity or cancel setting is applied.
     */
    public AlertDialog createTripleChoiceDialog(String title, String message, String okText, OnClickListener onClickListener, String neutralButtonText, OnClickListener onClickListener2) {
        AlertDialog alertDialog = new AlertDialog.Builder(currentActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, onClickListener)
                .setNeutralButton(neutralButtonText, onClickListener2)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        return alertDialog;
    }

    /**
     * Shortcut with no cancel listener.
     */
    public AlertDialog createSelectDialog(String title, String[] items, OnClickListener onClickListener) {
        return createSelectDialog(title, items, onClickListener, null);
    }

    public AlertDialog createSelectDialog(String title, String[] items,
                                          OnClickListener onClickListener, OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setTitle(title);
        // The listener's which is the index of the tapped row in items, and tapping a row closes
        // the dialog.
        builder.setItems(items, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        alertDialog.setOwnerActivity(currentActivity);
        return alertDialog;
    }

    /**
     * Starts on the current date in the default time zone and locale.
     */
    public DatePickerDialog createDatePickerDialog(String title, DatePickerDialog.OnDateSetListener onDateSetListener) {
        Calendar calendar = Calendar.getInstance();
        return createDatePickerDialog(title, calendar, onDateSetListener);
    }

    public DatePickerDialog createDatePickerDialog(String title, Calendar calendar, DatePickerDialog.OnDateSetListener onDateSetListener) {
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so March goes in as 2 with no
        // adjustment, and the OnDateSetListener also receives zero-based months. Calendar.DATE is
        // the day of the month.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);

        DatePickerDialog dialog = new DatePickerDialog(currentActivity, onDateSetListener, year, month, day);
        dialog.setTitle(title);
        dialog.setOwnerActivity(currentActivity);
        dialog.setCancelable(true);

        return dialog;
    }

    /**
     * The single-choice listener receives the row index, and tapping a row does not close the
     * dialog.
     */
    @Deprecated
    public Dialog createSelectDialog(String title, String[] items, int defaultItem, OnClickListener onClickListener, OnClickListener onClickPositiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, defaultItem, onClickListener);
        builder.setCancelable(true);
        // The OK-labelled button sits in the negative slot, so its listener receives
        // DialogInterface.BUTTON_NEGATIVE as which.
        builder.setNegativeButton(android.R.string.ok, onClickPositiveListener);

        AlertDialog alertDialog = builder.create();

        alertDialog.setOwnerActivity(currentActivity);
        return alertDialog;
    }

    /**
     * There is no button, so the dialog closes only with Back or when the item listener dismisses
     * it. A defaultItem of -1 starts with no row checked.
     */
    public Dialog createSelectDialog(final String title, final String[] items, final int defaultItem, final OnClickListener onClickListener) {
        Dialog alertDialog = new AlertDialog.Builder(currentActivity)
                .setTitle(title)
                .setSingleChoiceItems(items, defaultItem, onClickListener)
                .setCancelable(true)
                .create();

        alertDialog.setOwnerActivity(currentActivity);
        return alertDialog;
    }

    /**
     * Replaces every existing input filter on the field with this one length filter. A max of 0 or
     * less throws IllegalArgumentException, and max 1 allows a single character.
     */
    public void setMaxLength(EditText editText, int max) {
        if (max > 0) {
            InputFilter[] filter = new InputFilter[1];
            filter[0] = new InputFilter.LengthFilter(max);
            editText.setFilters(filter);
        } else {
            throw new IllegalArgumentException("Max must be more tha 1");
        }
    }

    /**
     * Returns null when the file cannot be decoded, for example when it is missing, unreadable or
     * not an image; by then the popup has already been built. The caller positions and shows the
     * returned window.
     */
    public PopupWindow createImagePopUpWindow(String fileName, int maxWidth, int maxHight) throws IOException {

        // The size is 80 percent of the given bounds, truncated: 1080 by 1920 gives 864 by 1536.
        final PopupWindow popupWindow = createPopupWindow((int) (maxWidth * 0.8), (int) (maxHight * 0.8));
        // Replaces the FILL_PARENT layout mode set by createPopupWindow; whichever call comes
        // later decides.
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView imageView = new ImageView(currentActivity);
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        if (bitmap == null) {
            return null;
        }

        LinearLayout layout = new LinearLayout(currentActivity);
        layout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        imageView.setImageBitmap(bitmap);
        imageView.setAdjustViewBounds(true);

		/*
		 * imageViewの親のlayoutが作ってあるのでそのlayoutのLayoutParamsをセット。
		 */
        imageView.setLayoutParams(lp);
        // CENTER_CROP fills the view and crops whatever overflows, instead of fitting the whole
        // image inside.
        imageView.setScaleType(ScaleType.CENTER_CROP);

        layout.addView(imageView);

        popupWindow.setContentView(layout);
        popupWindow.setOutsideTouchable(true);
        // Any touch dismisses the popup. Returning false lets the event carry on to the content,
        // and because outside touches are enabled, taps outside the window reach this interceptor
        // too.
        popupWindow.setTouchInterceptor(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                return false;
            }

        });

        return popupWindow;
    }

    /**
     * Sized like the image popup, but the image comes from a resource and is centred on white
     * without scaling. Outside touches are off and no dismiss handler is set, so the caller must
     * dismiss it.
     */
    public PopupWindow createImageSplashWindow(int imageId, int maxWidth, int maxHight) {
        final PopupWindow popupWindow = createPopupWindow((int) (maxWidth * 0.8), (int) (maxHight * 0.8));
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));

        ImageView imageView = new ImageView(currentActivity);

        LinearLayout layout = new LinearLayout(currentActivity);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        layout.setLayoutParams(lp);
        imageView.setImageResource(imageId);
        imageView.setLayoutParams(lp);
        imageView.setScaleType(ScaleType.CENTER);
        imageView.setBackgroundColor(0xffffffff);

        layout.addView(imageView);
        popupWindow.setContentView(layout);
        popupWindow.setOutsideTouchable(false);

        return popupWindow;
    }

    /**
     * 基本設定済みのポップアップウインドウを作る
     */
    private PopupWindow createPopupWindow(int width, int height) {
        // FILL_PARENT here is only a default, which both public callers overwrite with
        // WRAP_CONTENT right after.
        PopupWindow window = new PopupWindow(currentActivity);
        window.setWindowLayoutMode(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        window.setWidth(width);
        window.setHeight(height);

        return window;
    }

    /**
     * ピクセル単位でのｘｙサイズを取得
     */
    public Rect getDisplaySizeWithPixcel() {
        DisplayMetrics dm = new DisplayMetrics();
        Display d = currentActivity.getWindowManager().getDefaultDisplay();
        d.getMetrics(dm);
        Rect r = new Rect();
        // Right and bottom are the last pixel indexes: a 1080 by 1920 display gives right 1079 and
        // bottom 1919, so Rect.width() returns 1079, not 1080.
        r.right = dm.widthPixels - 1;
        r.bottom = dm.heightPixels - 1;
        r.top = 0;
        r.left = 0;
        return r;
    }

    /**
     * identifer is the foreground image; the three state images become the background through
     * createStatesDrawable, where an id of 0 leaves that state out.
     */
    public ImageView createImageView(int pressed, int selected, int normal, int identifer) {
        ImageView imageView = new ImageView(currentActivity);

        // 画像を追加
        imageView.setImageResource(identifer);
        imageView.setBackgroundDrawable(createStatesDrawable(pressed, selected, normal));

        return imageView;
    }

    /**
     * Here the state images are the foreground drawable itself, with no separate background.
     */
    public ImageView createImageView(int pressed, int selected, int normal) {
        ImageView imageView = new ImageView(currentActivity);
        // 画像を追加
        imageView.setImageDrawable(createStatesDrawable(pressed, selected, normal));

        return imageView;
    }

    public View setWeight(View view, int weight) {
        // A width of 0 plus a weight makes a horizontal LinearLayout share out the free width by
        // weight, so weights 1 and 2 give one third and two thirds. These params only take effect
        // inside a LinearLayout.
        LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, weight);
        view.setLayoutParams(lp);
        return view;
    }

    public View createView(int background) {
        View view = new View(currentActivity);
        view.setBackgroundResource(background);

        return view;
    }

    /**
     * StateListDrawable uses the first entry whose states match, so the empty-state normal entry
     * goes last as the fallback, and pressed wins over selected when both apply. An id of 0 skips
     * that entry; with normal 0 nothing is drawn in the other states.
     */
    public StateListDrawable createStatesDrawable(int pressed, int selected, int normal) {
        StateListDrawable drawable = new StateListDrawable();
        if (pressed != 0)
            drawable.addState(new int[]{android.R.attr.state_pressed}, currentActivity.getResources().getDrawable(pressed));
        if (selected != 0)
            drawable.addState(new int[]{android.R.attr.state_selected}, currentActivity.getResources().getDrawable(selected));
        if (normal != 0)
            drawable.addState(new int[]{}, currentActivity.getResources().getDrawable(normal));
        return drawable;
    }

    /**
     * Divides by scaledDensity, which includes the user's font scale, so the result tracks text
     * scaling as well as density: 30 px at a scaledDensity of 1.5 gives 20.0.
     */
    public float convertPixcelToDip(int pixcel) {
        float dip = 0;
        // 画面サイズをPixcelで取得
        DisplayMetrics dm = new DisplayMetrics();
        Display d = currentActivity.getWindowManager().getDefaultDisplay();
        d.getMetrics(dm);

        // DisplayMetricsからDpiを求める
        dip = pixcel / dm.scaledDensity;
        return dip;
    }

    /**
     * DIPをピクセルに変換する。
     */
    public int convertDipToPixcel(int value) {
        int pixels = 0;
        // 画面サイズをPixcelで取得
        DisplayMetrics dm = new DisplayMetrics();
        Display d = currentActivity.getWindowManager().getDefaultDisplay();
        d.getMetrics(dm);
        // The cast truncates toward zero: 10 at a scaledDensity of 1.33 is 13.3 and returns 13.
        // getPixelFromDip rounds instead.
        pixels = (int) (value * dm.scaledDensity);
        return pixels;
    }

    /**
     * The pressed colour is reused for the selected state, and normal goes last as the fallback.
     */
    public StateListDrawable createStatesColorDrawable(int pressColor, int normalColor) {
        StateListDrawable drawable = new StateListDrawable();
        ColorDrawable pressedDrawable = new ColorDrawable(pressColor);
        ColorDrawable normalDrawable = new ColorDrawable(normalColor);

        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        drawable.addState(new int[]{android.R.attr.state_selected}, pressedDrawable);
        drawable.addState(new int[]{}, normalDrawable);

        return drawable;
    }

    /**
     * XMLレイアウトファイルに頼らずアニメーションを作り出す
     */
    public AnimationDrawable createAnimationDrawable(int[] ids, int[] durations) {
        // setOneShot(false) makes the animation loop until stopped; the caller still has to call
        // start() on it.
        AnimationDrawable animation = new AnimationDrawable();
        animation.setOneShot(false);
        animation.setVisible(true, true);
        // durations must have at least as many entries as ids, or durations[i] throws
        // ArrayIndexOutOfBoundsException. Each duration is in milliseconds, so three frames of 100
        // each repeat every 300 ms.
        for (int i = 0; i < ids.length; i++) {
            animation.addFrame(currentActivity.getResources().getDrawable(ids[i]), durations[i]);
        }
        return animation;
    }

    /**
     * The arguments come in the order pressed, normal, selected, unlike createStatesDrawable,
     * which takes pressed, selected, normal. There is no zero or null check here.
     */
    public StateListDrawable createButtonSelector(Drawable pressed, Drawable normal, Drawable selected) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{android.R.attr.state_selected}, selected);
        drawable.addState(new int[]{}, normal);

        return drawable;
    }

    public TextView createTextView(String text, int pressed, int selected, int normal) {
        TextView textView = new TextView(currentActivity);

        // テキストと背景を設定
        textView.setText(text);
        textView.setBackgroundDrawable(createStatesDrawable(pressed, selected, normal));
        textView.setGravity(Gravity.CENTER);

        return textView;
    }

    public void startGalleryIntent(int reqestCode) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);

        intent.setType("image/*");

        // The result comes back to the activity's onActivityResult with the same request code. If
        // no app handles ACTION_PICK for images, startActivityForResult throws
        // ActivityNotFoundException.
        currentActivity.startActivityForResult(intent, reqestCode);
    }

    /**
     * ギャラリーを表示する
     *
     * @param title ギャラリーアプリが複数ある場合にダイアログを表示するが、そのタイトル
     * @return 成功すればtrue。失敗した場合falseが返る。ただしどのギャラリーも未インストール時も成功扱いになるので注意。
     */
    public boolean callGallery(int title) {
        PackageManager packageManager = currentActivity.getPackageManager();
        final ArrayList<ResolveInfo> resolveList = getGalleryList();

        // どのギャラリーもインストールされていない場合。
        if (resolveList.size() == 0) {
            // Falls back to viewing the external images collection; any exception here, such as no
            // app to handle it, makes the result false.
            try {
                // それならシステムが用意しているギャラリー？を立ち上げる。
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("content://media/external/images/media"));
                currentActivity.startActivity(i);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        // 1個だけなら_それを_立ち上げる。
        if (resolveList.size() == 1) {
            // Starts the app by its explicit component, which is the launcher activity found by
            // getGalleryList.
            ResolveInfo resolveInfo = resolveList.get(0);
            Intent intent = new Intent();
            intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            currentActivity.startActivity(intent);
            return true;
        }

        // ダイアログに表示するアプリ名のリスト
        final String[] galleryNames = new String[resolveList.size()];
        for (int i = 0; i < resolveList.size(); i++) {
            // Labels are listed in the same order as resolveList, so the row index from the dialog
            // picks the matching entry.
            galleryNames[i] = resolveList.get(i).loadLabel(packageManager).toString();
        }

        // 選択ダイアログ
        createSelectDialog(currentActivity.getString(title), galleryNames, new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                ResolveInfo resolveInfo = resolveList.get(which);
                Intent intent = new Intent();
                intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                currentActivity.startActivity(intent);
            }
        }).show();

        // true means the chooser was shown, not that the user picked an app.
        return true;
    }

    /**
     * Keeps only launcher activities whose package exactly matches one of the listed identifiers,
     * in the order the package manager returns them. The break only stops the inner loop, so a
     * package with two launcher activities is listed twice.
     */
    private ArrayList<ResolveInfo> getGalleryList() {
        // 対応していると推測されるギャラリーの識別子
        String[] galleryIdentifers = {
                "com.alensw.PicFolder",
                "com.justpictures",
                "com.google.android.gallery3d",
                "com.android.gallery3d",
                "com.cooliris.media",
                "com.htc.album"
        };

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> infos = currentActivity.getPackageManager().queryIntentActivities(intent, 0);

        // 見つかったギャラリーのリスト
        ArrayList<ResolveInfo> resolveList = new ArrayList<ResolveInfo>();

        //すべてのアプリ上からギャラリーを探す
        for (ResolveInfo resolveInfo : infos) {
            String packageName = resolveInfo.activityInfo.packageName;

            for (int i = 0; i < galleryIdentifers.length; i++) {
                if (packageName.equals(galleryIdentifers[i])) {
                    // ギャラリー登録
                    resolveList.add(resolveInfo);
                    break;
                }
            }
        }
        return resolveList;

    }

    /**
     * Every file is declared as image/jpeg, and no completion callback is given, so the scan runs
     * in the background with no notice when it ends.
     */
    public void addImageToGallery(String fileName) {
        String[] paths = new String[]{fileName};
        String[] mimeTypes = new String[]{"image/jpeg"};
        MediaScannerConnection.scanFile(currentActivity, paths, mimeTypes, null);
    }

    /**
     * インプットダイアログを作り出す
     */
    public AlertDialog createInputDialog(final String title, final String positiveText, final InputDialogListener positiveListener, final String negativeText,
                                         final InputDialogListener negativeListener) {

        // The listener captures this EditText, so the text is read when a button is pressed, not
        // when the dialog is built.
        final EditText editView = new EditText(currentActivity);

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            // One listener serves both buttons and branches on which; with a null
            // InputDialogListener the button just closes the dialog.
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    if (null != positiveListener) {
                        positiveListener.onClick(dialog, which, editView.getText().toString());
                    }

                } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                    if (null != negativeListener) {
                        negativeListener.onClick(dialog, which, editView.getText().toString());
                    }

                }
            }
        };

        return new AlertDialog.Builder(currentActivity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setView(editView)
                .setPositiveButton(positiveText, clickListener)
                .setNegativeButton(negativeText, clickListener)
                .create();
    }

    /**
     * Uses the given context's window manager rather than currentActivity. Adding 0.5 before the
     * cast rounds halves up for positive values: 3 dp at a scaledDensity of 1.5 is 4.5 + 0.5 =
     * 5.0, giving 5, where convertDipToPixcel would give 4.
     */
    public int getPixelFromDip(Context context, int dp) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(dm);
        float scale = dm.scaledDensity;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 画像等ファイルを共有する。
     */
    @Deprecated
    public void postShareIntent(String mimeType, int subject, int text, File file, int chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_SUBJECT, currentActivity.getString(subject));
        intent.putExtra(Intent.EXTRA_TEXT, currentActivity.getString(text));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
        currentActivity.startActivity(Intent.createChooser(intent, currentActivity.getString(chooserTitle)));
    }

    /**
     * Same intent built from plain strings; the parameters also come in a different order than the
     * resource-id version.
     */
    public void postShareIntent(final String subject, final String text, String chooserTitle, File file, String mimeType) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
        currentActivity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Text only, with no stream attached and a fixed text/plain type.
     */
    public void postShareIntent(String subject, String text, String chooserTitle) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        currentActivity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * These checks go through hasApp, which looks for an activity that accepts image shares, so
     * they return false for an installed app that has no such activity.
     */
    public boolean hasLineApp() {
        return hasApp(PACKAGE_LINE);
    }

    public boolean hasFacebookApp() {
        return hasApp(PACKAGE_FACEBOOK);
    }

    public boolean hasTwitterApp() {
        return hasApp(PACKAGE_TWITTER);
    }

    public boolean hasGooglePlusApp() {
        return hasApp(PACKAGE_GOOGLEPLUS);
    }

    private boolean hasApp(String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

        List<ResolveInfo> acts = currentActivity.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo act : acts) {
            if (act.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any installed package counts, whether or not it can receive shares; NameNotFoundException
     * means the package is not installed.
     */
    public boolean isAppInstalled(String packageName) {
        boolean isInstalled = false;
        PackageManager pm = currentActivity.getPackageManager();
        try {
            pm.getApplicationInfo(packageName, 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * ファイルである画像ファイルをLINEに投稿する。
     * もしLINEがそもそもインストールされていない場合は何も起こらない。
     * そういう動きを必要とするならば、事前にhasLineApp()を呼び出すこと。
     */
    @Deprecated
    public boolean postImageToLine(File file, String mimeType) {
        // A null or missing file returns false before any intent is built.
        if ((file == null)) {
            Logger.e("file is null");
            return false;
        }
        if (!file.exists()) {
            Logger.e("file content no exist");
            return false;
        }

        // A missing app is only logged and the method goes on, so the result then depends on
        // startActivity, whose exception is caught and turned into false.
        if (!hasLineApp()) {
            Logger.e("No LINE application installed");
        }

        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            // Targets one activity class inside the PACKAGE_LINE package by name; if that class is
            // absent, startActivity throws and the method returns false.
            intent.setClassName(PACKAGE_LINE, PACKAGE_LINE + ".activity.selectchat.SelectChatActivity");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
            currentActivity.startActivity(intent);
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 画像ファイルをLINEに投稿する。
     * もしLINEがそもそもインストールされていない場合は何も起こらない。
     * そういう動きを必要とするならば、事前にhasLineApp()を呼び出すこと。
     */
    public boolean postImageToLine(String filePath) {
        if (!isAppInstalled(PACKAGE_LINE)) {
            Logger.e("No LINE application installed");
            return false;
        }

        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.setClassName(PACKAGE_LINE, PACKAGE_LINE + ".activity.selectchat.SelectChatActivity");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
            currentActivity.startActivity(intent);
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * setPackage leaves it to the system to pick an activity inside that package.
     */
    public boolean postImageToGooglePlus(String filePath) {
        if (!isAppInstalled(PACKAGE_GOOGLEPLUS)) {
            Logger.e("No Google+ application installed");
            return false;
        }

        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
            intent.setPackage(PACKAGE_GOOGLEPLUS);
            currentActivity.startActivity(intent);
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 画像ファイルをFacebookに投稿する。
     * もしFacebookがそもそもインストールされていない場合は何も起こらない。
     * そういう動きを必要とするならば、事前にhasFacebookApp()を呼び出すこと。
     */
    public boolean postImageToFacebook(String filePath) {
        // There is no install check first. When no activity in the package accepts the intent,
        // startActivity throws ActivityNotFoundException and the method returns false, so false is
        // the not-installed signal. Only that exception is caught; any other propagates.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
        intent.setPackage(PACKAGE_FACEBOOK);
        try {
            currentActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 画像ファイルとテキストをTwitterに投稿する。
     * もしTwitterがそもそもインストールされていない場合は何も起こらない。
     * そういう動きを必要とするならば、事前にhasTwitterApp()を呼び出すこと。
     */
    public boolean postImageToTwitter(String filePath, String text) {
        // Text and image travel in one intent; what the target app does with EXTRA_TEXT is up to
        // that app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
        intent.setPackage(PACKAGE_TWITTER);
        try {
            currentActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 画像をTumblrに投稿する。
     * もしTumblrがそもそもインストールされていない場合は何も起こらない。
     */
    public boolean postImageToTumblr(Uri fileUri) {
        // Takes a ready Uri rather than a path, so the caller chooses its scheme.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.setPackage(PACKAGE_TUMBLR);
        try {
            currentActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * テキストをFacebookに投稿する。
     * もしFacebookがそもそもインストールされていない場合は何も起こらない。
     * そういう動きを必要とするならば、事前にhasFacebookApp()を呼び出すこと。
     */
    public boolean postTextToFacebook(String text) {
        // Plain text only, with the same failure handling as postImageToFacebook.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(PACKAGE_FACEBOOK);
        try {
            currentActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * テキストをTwitterに投稿する。
     * もしTwitterがそもそもインストールされていない場合は何も起こらない。
     * そういう動きを必要とするならば、事前にhasTwitterApp()を呼び出すこと。
     */
    public boolean postTextToTwitter(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(PACKAGE_TWITTER);
        try {
            currentActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * テキストをGooglePlusに投稿する。
     * もしGooglePlusがそもそもインストールされていない場合は何も起こらない。
     * そういう動きを必要とするならば、事前にhasGooglePlusApp()を呼び出すこと。
     */
    public boolean postTextToGooglePlus(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(PACKAGE_GOOGLEPLUS);
        try {
            currentActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * テキストをLINEに投稿する。
     * もしLINEがそもそもインストールされていない場合は何も起こらない。
     * 直接LINEアプリを呼び出すので、利用者はLINEのユーザであることが最低条件である。
     */
    public boolean postTextToLine(String text) {
        if (!hasLineApp()) {
            Logger.e("No LINE application installed");
            return false;
        }

        // Unlike the other text posts, every exception is caught here, not only
        // ActivityNotFoundException.
        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage(PACKAGE_LINE);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            currentActivity.startActivity(intent);
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return false;
        }
        return true;
    }


    public String getUserAgent() {
        // Creates a new WebView on every call just to read its default user agent string.
        return new WebView(currentActivity).getSettings().getUserAgentString();
    }

    public void startUriAction(String uri) {
        // Whatever Uri.parse returns goes to ACTION_VIEW, and ActivityNotFoundException reaches
        // the caller when nothing handles it.
        Uri u = Uri.parse(uri);
        Intent i = new Intent(Intent.ACTION_VIEW, u);
        currentActivity.startActivity(i);
    }

    public void sendMail(String address, String subject, String text, String chooserText) {
        Intent mailer = new Intent(Intent.ACTION_SEND);
        // TextUtils.isEmpty covers both null and empty, so without an address the recipient is
        // left for the user to fill in.
        if (!TextUtils.isEmpty(address)) {
            mailer.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        }
        mailer.putExtra(Intent.EXTRA_TEXT, text);
        mailer.putExtra(Intent.EXTRA_SUBJECT, subject);
        mailer.setType("message/rfc822");
        currentActivity.startActivity(Intent.createChooser(mailer, chooserText));
    }


    public void postImageMail(String subject, String text, String chooserText, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
        currentActivity.startActivity(Intent.createChooser(intent, chooserText));
    }


}
