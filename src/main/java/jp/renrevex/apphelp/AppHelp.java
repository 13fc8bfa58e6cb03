/*
 * Sits between the host app and the help library. It starts setup through AHInstallation, opens
 * the help, inquiry and profile screens, and builds the PendingIntent for notifications. It also
 * fronts AHCacheManager for the user name and GCM registration id. Each cached value goes through
 * a new AHCacheManager on the stored Context, so this class keeps no other state. The
 * new-notification count is fetched asynchronously through AHRestClient and reaches the caller
 * only through the two Handler arguments.
 */
package jp.renrevex.apphelp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import jp.renrevex.apphelp.database.AHCacheManager;
import jp.renrevex.apphelp.http.AHJsonParser;
import jp.renrevex.apphelp.http.AHRestClient;
import jp.renrevex.apphelp.logic.AHInstallation;
import jp.renrevex.apphelp.view.AHMainActivity;
import jp.renrevex.apphelp.view.AHMessagesActivity;
import jp.renrevex.apphelp.view.AHRegisterIssueActivity;
import jp.renrevex.apphelp.view.AHRegisterProfileActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリヘルプ表示ライブラリのメインクラス <br>
 * アプリヘルプ機能を使用したいアプリ側Activityで本クラスをラップして使用することを前提とする
 */
public class AppHelp {

	private static final String LOG_TAG = "AppHelp";
	private static final String INTENT_CATEGORY_LAUNCHER = "android.intent.category.LAUNCHER";
	
	/**
	 * Key read from the notification Intent. It is kept apart from the key written for the
	 * launched screen, though both hold the same string.
	 */
	private static final String GET_EXTRA_ISSUE_ID = "issue_id";
	
	private static final String PUT_EXTRA_ISSUE_ID = "issue_id";

	private Context mContext;
	
	public AppHelp(Context context) {
		mContext = context;
	}

	/**
	 * アプリヘルプを初期化する.<br>
	 * 
	 * @param senderId GCMのsenderId. (String)
	 */
	public void install(Activity currentActivity, String senderId, String appKey) {
		
		//LAUNCHERカテゴリーのActivityクラスからの開始かどうかをチェック
		//(厳密にはIntentにLAUNCHERカテゴリーが設定されているかどうか)
		if (!currentActivity.getIntent().hasCategory(INTENT_CATEGORY_LAUNCHER)) {
			// Only logs a warning; install() goes on even when the Intent lacks the LAUNCHER
			// category.
			Log.d(LOG_TAG, "install()はLAUNCHERカテゴリーのActivityクラスにて実施してください.");
		}

		AHInstallation installation = new AHInstallation(mContext, currentActivity, senderId, appKey);
		installation.install();
	}

	/**
	 * アプリヘルプのメイン画面(FAQ)を表示する<br>
	 */
	public void showAppHelp(Activity currentActivity) {
		Intent intent = new Intent(mContext, AHMainActivity.class);
		currentActivity.startActivity(intent);
	}
	
	/**
	 * 問合せ登録画面を表示する<br>
	 * ※表示される画面はユーザ名登録がされていない場合と既に登録されている場合とで異なる<br>
	 * ※ユーザ名が登録されている場合問答せ登録画面を、そうでない場合はユーザ名登録画面を表示する<br>
	 * 
	 * @param currentActivity 問合せ登録画面(ユーザ名登録画面)を実行元となるActivity
	 */
	public void showRegisterIssue(Activity currentActivity) {
		Intent intent;
		
		// TextUtils.isEmpty counts both null and "" as no name, so a name must be saved with
		// setUserName before the inquiry form can be reached.
		if (TextUtils.isEmpty(getUserName())) {
			intent = new Intent(mContext, AHRegisterProfileActivity.class);
		} else {
			intent = new Intent(mContext, AHRegisterIssueActivity.class);
		}

		currentActivity.startActivity(intent);
	}

	/**
	 * 通知から起動するPendingIntentを生成する<br>
	 * 問合せIDがあればメッセージ画面を、なければメイン画面を起動する<br>
	 * @param startIntent 問合せIDを含む通知のIntent
	 */
	public PendingIntent getPendingIntentForNotification(Context context, Intent startIntent) {
		
		String issueId = startIntent.getExtras().getString(GET_EXTRA_ISSUE_ID);
		
		Intent intent = null;
		
		// An issue id opens that issue's message screen. CLEAR_TOP closes the activities above an
		// AHMessagesActivity already in the task instead of stacking a second one.
		if (!TextUtils.isEmpty(issueId)) {
			intent = new Intent(context, AHMessagesActivity.class);
			intent.putExtra(PUT_EXTRA_ISSUE_ID, issueId);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			// Without an issue id, the main help screen opens instead, with the same flag.
			intent = new Intent(context, AHMainActivity.class);
			intent.putExtra(PUT_EXTRA_ISSUE_ID, issueId);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		//PendingIntentを生成して返す（問合せごとに別のリクエストコード）
		int requestCode = TextUtils.isEmpty(issueId) ? 0 : issueId.hashCode();
		// PendingIntents that differ only in extras count as the same, so the request code keeps
		// issues apart. Issue "abc" gets "abc".hashCode() = 96354, and no issue gets 0.
		// FLAG_ONE_SHOT lets each PendingIntent fire only once.
		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
	}
	
	/**
	 * ユーザ名(ニックネーム)を設定する<br>
	 * ※未設定で問合せ登録をしたい場合に本メソッドを呼び出す。<br>
	 * @param userName 登録したいユーザ名。
	 */
	public void setUserName(String userName) {
		new AHCacheManager(mContext).saveUserNameToCache(userName);
	}

	/**
	 * 登録済のユーザ名(ニックネーム)を取得する<br>
	 * @return 登録済のユーザ名。
	 */
	public String getUserName() {
		return new AHCacheManager(mContext).getUserNameFromCache();
	}
	
	public void setGcmRegistrationId(String registrationId) {
		new AHCacheManager(mContext).saveDeviceTokenToCache(registrationId);
	}
	
	public String getGcmRegistrationId() {
		return new AHCacheManager(mContext).getDeviceTokenFromCache();
	}
	
	/**
	 * Returns before the request ends. The result comes back through Message.obj: successHandler
	 * gets an Integer count, and failHandler gets the Throwable itself.
	 */
	public void getNotificationCount(Activity currentActivity, final Handler successHandler, final Handler failHandler){
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(){
			
			@Override
			public void onSuccess(JSONObject response) {
				successCallBackForRequestCountNotification(successHandler, response);
			}

			@Override
			public void onFailure(Throwable e) {
				failureCallBackForRequestCountNotification(failHandler, e);
				
			}

			@Override
			public void onStart() {
				Log.d(LOG_TAG, "新着通知数取得RESTAPI実行開始");
			}

			@Override
			public void onFinish() {
				Log.d(LOG_TAG, "新着通知数取得RESTAPI実行完了");
			}
		};
		
		AHRestClient.requestCountNotification(null, responseHandler, mContext, currentActivity);
		

	}
	
	private void successCallBackForRequestCountNotification(Handler handler,JSONObject response){
		
		// Stays 0 when the response cannot be parsed, so the success handler then sees the same
		// value as when there are no new notifications.
		int count = 0;
		
		try {
			count = AHJsonParser.parseCountNotificationJson(response);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "新着通知数取得RESTAPI実行時レスポンスデータのJSONパースエラー");
		}
		
		Message message = handler.obtainMessage();
		// Autoboxed to Integer, so receivers must cast obj to Integer.
		message.obj = count;
		handler.sendMessage(message);
	}
	
	private void failureCallBackForRequestCountNotification(Handler handler,Throwable e){

		e.printStackTrace();
		Log.d(LOG_TAG, "新着通知数取得RESTAPI実行エラー");
		
		Message message = handler.obtainMessage();
		message.obj = e;
		handler.sendMessage(message);
	}
	
}
