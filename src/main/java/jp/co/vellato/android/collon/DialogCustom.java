/*
 * Static helpers that each build a themed Dialog, show it, then bind its child views: a tutorial
 * image chosen by screen id, a license page from the app's assets, and a privacy policy page from
 * the network. Each dialog closes through a click listener on one of its own views.
 */
package jp.co.vellato.android.collon;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

public class DialogCustom {

	/**
	 * Screen ids accepted by showTutorialDialog; each selects one tutorial drawable in the switch
	 * below.
	 */
	public static final int SCREEN_ID_DECO = 0;
	public static final int SCREEN_ID_CUT_LASSO = 1;
	public static final int SCREEN_ID_CUT_FIX = 2;

	public static void showTutorialDialog(final int screenId, Activity activity) {
		final Dialog dialog = new Dialog(activity, R.style.Dialog_Tutorial);
		dialog.setContentView(R.layout.dialog_tutorial);
		dialog.show();
		ImageView image = (ImageView) dialog
				.findViewById(R.id.imageView_tutorial);
		// An id outside the three constants sets no drawable, so the image view keeps whatever the
		// layout gives it.
		switch (screenId) {
		case SCREEN_ID_DECO:
			image.setImageResource(R.drawable.tutorial01);
			break;
		case SCREEN_ID_CUT_LASSO:
			image.setImageResource(R.drawable.tutorial02);
			break;
		case SCREEN_ID_CUT_FIX:
			image.setImageResource(R.drawable.tutorial03);
			break;
		}
		// Tapping the tutorial image itself is what dismisses the dialog.
		image.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * ライセンス表示ダイアログ
	 */
	public static void showLicenseDialog(Activity activity) {
		final Dialog dialog = new Dialog(activity, R.style.Theme_FullScreen);
		dialog.setContentView(R.layout.dialog_license);
		dialog.show();
		View button = dialog.findViewById(R.id.btn_close);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The WebView is found after setContentView has inflated the license layout into the
		// dialog.
		WebView wv = (WebView) dialog.findViewById(R.id.webView);
		// The license text is packaged in the app's assets, so it loads without a network
		// connection.
		wv.loadUrl("file:///android_asset/license.html");
	}

	/**
	 * プライバシーポリシー表示ダイアログ
	 */
	public static void showPolicyDialog(Activity activity) {
		final Dialog dialog = new Dialog(activity, R.style.Theme_FullScreen);
		dialog.setContentView(R.layout.dialog_policy);
		dialog.show();
		View button = dialog.findViewById(R.id.btn_close);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		WebView wv = (WebView) dialog.findViewById(R.id.webView);
		// Unlike the license page, the policy is loaded from a remote address and needs a network
		// connection to appear.
		wv.loadUrl("https://app.example/policy.html");
	}
}
