package jp.co.vellato.android.extension;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * システムに関するユーティリティクラス
 * 
 */
public class SystemUtil {

	/**
	 * コンテキスト
	 */
	private Context context;

	/**
	 * UUIDを取得する。
	 */
	public String getUUID() {
		// GUIDを新規作成
		return UUID.randomUUID().toString();
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            Application Context
	 */
	public SystemUtil(Context context) {
		// The context is held for this object's whole life, so an application context keeps no
		// activity alive through it.
		this.context = context;
	}

	/**
	 * 外部ストレージが有効かどうかを返す
	 * 
	 * @return boolean 外部ストレージが有効な場合trueを返す
	 */
	public boolean isEnableExternalStorage() {

		// Only MEDIA_MOUNTED counts as usable; a read-only mount returns false.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}

	}

	public Context getContext() {
		return context;
	}

	/**
	 * バージョンを取得する。
	 * 
	 * @return バージョン
	 */
	public String getVersion() {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the own package cannot be resolved, an empty string is returned, never null.
			return "";
		}
	}

	/**
	 * 外部ストレージのアプリ専用領域に指定したフォルダ名のフォルダを指す絶対パスを返す
	 * 
	 * @param name
	 *            フォルダ名
	 * @return String フォルダまでの絶対パス
	 */
	public String getAppExternalFileDir(String name) {
		// 外部ストレージのアプリ専用フォルダを得る
		String sharedPath = context.getExternalFilesDir(null).getAbsolutePath()
				+ File.separator + name;
		// mkdir creates only the last level, so a name containing separators needs its parent to
		// exist already; the path is returned even if creation fails.
		File sharedDirFile = new File(sharedPath);
		// フォルダが存在しなければ
		if (!sharedDirFile.exists()) {
			// 作成する
			sharedDirFile.mkdir();
		}
		return sharedPath;
	}

	/**
	 * アプリ内領域に指定したフォルダ名のフォルダを指す絶対パスを返す
	 * 
	 * @param name
	 *            フォルダ名
	 * @return String フォルダまでの絶対パス
	 */
	public String getAppInternalFileDir(String name) {
		// アプリ内フォルダを得る
		String path = context.getFilesDir().getAbsolutePath() + File.separator
				+ name;
		// mkdirs also creates any missing parent folders, unlike the external variant.
		File file = new File(path);
		// フォルダが存在しなければ
		if (!file.exists()) {
			// 作成する
			file.mkdirs();
		}
		return path;
	}

	/**
	 * URIから取得できる絶対パスを返す
	 * 
	 * @param uri
	 *            URIオブジェクト
	 * @return 絶対パス
	 */
	public String getLocalPathFromURI(Uri uri) {
		// null comes back for a null URI, when the resolver gives no cursor or a cursor with no row.
		if (uri == null) {
			return null;
		}
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null,
				null);
		if (cursor == null) {
			return null;
		}
		// Only the first row's DATA column is read.
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return path;
	}

	/**
	 * 検索intentに対応しているactivityの数を調べる。
	 * 
	 * @param name
	 *            未使用
	 * @return サポートしている数。0の場合、未対応。
	 */
	public int findIntentActivites(String name) {
		// The name argument is ignored; this counts activities answering ACTION_SEARCH in the
		// default category.
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolveInfoList = packageManager
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfoList.size();
	}

	public boolean isPortrait() {
		Configuration config = context.getResources().getConfiguration();
		return config.orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * フラッシュがサポートされているかどうかを返す。
	 * @return boolean フラッシュがサポートされるならtrue
	 */
	public boolean isEnableFlash() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}
	
	/**
	 * ネットワークに接続されているかを判定する
	 * @return boolean ネットワークの状態
	 */
	public boolean isAvailableNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// Connected here means an active network exists, reports itself available and is connected
		// or connecting.
		boolean isConnected = activeNetwork != null && activeNetwork.isAvailable();
		if (isConnected) {
		    isConnected = activeNetwork.isConnectedOrConnecting();
		}
		return isConnected;
	}

}
