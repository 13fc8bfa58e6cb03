package jp.renrevex.apphelp.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 設定確認クラス
 */
class PreferenceDao {
	// 共通プリファレンス名
	private static final String SHARED_PREFERENCE_NAME = "apphelp";
	// ユーザー名
	private static final String KEY_USER_NAME = "username";
	// アプリインストールフラグ
	private static final String KEY_INSTALLED = "installed";
	// デバイストークン
	private static final String KEY_DEVICE_TOKEN = "devicetoken";
	// UUID
	private static final String KEY_UUID = "uuid";
	// アプリキー
	private static final String KEY_APP_KEY = "appkey";
	// 送信者ID
	private static final String KEY_SENDER_ID = "senderid";
	// 登録ID送信済みフラグ
	private static final String KEY_SENT_REGISTRATION_ID = "sentregistrationid";

	// SharedPreferences格納用変数
	private SharedPreferences mSharedPreferences;
	// 呼び出し元Context格納用
	private Context mContext;

	/**
	 * コンストラクタ
	 * @param context 呼び出し元Context
	 */
	public PreferenceDao(Context context) {
		// 呼び出し元Context格納用
		this.mContext = context;

		// プリファレンスを取得
		mSharedPreferences = mContext.getSharedPreferences(
				SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * ユーザー名取得
	 * @return ユーザー名
	 */
	public String findUserName() {
		// Returns an empty string, not null, when no user name is stored. The setters here save
		// with commit(), which writes synchronously and returns whether the write succeeded.
		String userName = mSharedPreferences.getString(KEY_USER_NAME, "");
		return userName;
	}

	/**
	 * ユーザー名変更
	 *
	 * @param userName 変更後のユーザー名
	 * @return 成功：true、　失敗：false
	 */
	public boolean insertOrReplaceUserName(String userName) {
		// プリファレンス編集クラスを取得
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// ユーザー名を上書き
		editor.putString(KEY_USER_NAME, userName);
		// 結果を返す
		return editor.commit();
	}

	/**
	 * インストールフラグを取得
	 * @return インストール済み：true、未インストール：false
	 */
	public boolean findInstalled() {
		// Defaults to false when the flag was never written, so a first launch reads as not
		// installed.
		boolean installed = mSharedPreferences.getBoolean(
				KEY_INSTALLED, false);
		return installed;
	}

	/**
	 * インストールフラグ変更
	 * @param installed インストールフラグ
	 * @return 成功：true、失敗：false
	 */
	public boolean insertOrReplaceInstalled(boolean installed) {
		// プリファレンス編集クラスを取得
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// インストールフラグを上書き
		editor.putBoolean(KEY_INSTALLED, installed);
		// 結果を返す
		return editor.commit();
	}

	/**
	 * デバイストークン取得
	 * @return デバイストークン
	 */
	public String findDeviceToken() {
		// An empty string means no token is stored; a stored empty token cannot be told apart from
		// that.
		String deviceToken = mSharedPreferences.getString(KEY_DEVICE_TOKEN, "");

		return deviceToken;
	}

	/**
	 * デバイストークン変更
	 * @param deviceToken デバイストークン
	 * @return 成功：true、 失敗：false
	 */
	public boolean insertOrReplaceDeviceToken(String deviceToken) {
		// プリファレンス編集クラスを取得
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// デバイストークンを上書き
		editor.putString(KEY_DEVICE_TOKEN, deviceToken);
		// 結果を返す
		return editor.commit();
	}

	/**
	 * UUID取得
	 * @return UUID
	 */
	public String findUUID() {
		// Empty string when no UUID has been saved; this class never generates one.
		String uuid = mSharedPreferences.getString(KEY_UUID, "");

		return uuid;
	}

	/**
	 * UUID変更
	 * @param uuid UUID
	 * @return 成功：true、失敗：false
	 */
	public boolean insertOrReplaceUUID(String uuid) {
		// プリファレンス編集クラスを取得
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// UUIDを上書き
		editor.putString(KEY_UUID, uuid);
		// 結果を返す
		return editor.commit();
	}

	/**
	 * アプリキー取得
	 * @return アプリキー
	 */
	public String findAppKey() {
		// Empty string when no app key has been saved.
		String appkey = mSharedPreferences.getString(KEY_APP_KEY, "");

		return appkey;
	}

	/**
	 * アプリキー変更
	 * @param appkey アプリキー
	 * @return 成功：true、失敗：false
	 */
	public boolean insertOrReplaceAppKey(String appkey) {
		// プリファレンス編集クラスを取得
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// アプリキーを上書き
		editor.putString(KEY_APP_KEY, appkey);
		// 結果を返す
		return editor.commit();
	}

	/**
	 * 送信者ID取得
	 * @return 送信者ID
	 */
	public String findSenderId() {
		// Empty string when no sender ID has been saved.
		String senderid = mSharedPreferences.getString(KEY_SENDER_ID, "");

		return senderid;
	}

	/**
	 * 送信者ID変更
	 * @param senderid 送信者ID
	 * @return 成功：true、失敗：false
	 */
	public boolean insertOrReplaceSenderId(String senderid) {
		// プリファレンス編集クラスを取得
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// 送信者IDを上書き
		editor.putString(KEY_SENDER_ID, senderid);
		// 結果を返す
		return editor.commit();
	}

	/**
	 * 登録ID送信済みフラグを取得
	 * @return 送信済み：true、未送信：false
	 */
	public boolean findSentRegistrationId() {
		// Defaults to false, so a missing flag reads as not yet sent.
		boolean isSent = mSharedPreferences.getBoolean(
				KEY_SENT_REGISTRATION_ID, false);

		return isSent;
	}

	/**
	 * 登録ID送信済みフラグ変更
	 * @param isSent 登録ID送信済みフラグ
	 * @return 成功：true、失敗：false
	 */
	public boolean insertOrReplaceSentRegistrationId(boolean isSent) {
		// プリファレンス編集クラスを取得
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// 登録ID送信済みフラグを上書き
		editor.putBoolean(KEY_SENT_REGISTRATION_ID, isSent);
		// 結果を返す
		return editor.commit();
	}
}
