/*
 * Takes a one-time snapshot of battery, storage, app, system and network details and keeps it in a
 * single AHDeviceData. The constructor stores the context and runs scan at once. Each scan step
 * fetches a part object from that holder and fills in its fields, so callers read the results
 * through getAhDeviceData. Storage sizes are whole megabytes. The fallbacks are zero when media is
 * not mounted or StatFs fails, "NO NAME" for an empty app label, and "NONE" when there is no
 * active network.
 */
package jp.renrevex.apphelp.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * デバイスデータのスキャン、データの格納を行うクラス
 *
 */
public class AHDeviceDataManager {
	private static final String LOG_TAG = "AHDeviceDataManager";

	/* （PLATFORM）Android */
	private static final String PLATFORM_ANDROID = "android";
	/* バッテリーレベルの百分率 */
	private static final int PERCENTAGE = 100;
	/* 1Mbytes */
	private static final long MEGA_BYTE = 1048576;

	/* デバイスデータを格納するクラスのインスタンス */
	private AHDeviceData mAhDeviceData = new AHDeviceData();
	/* コンテキスト */
	private Context mContext = null;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public AHDeviceDataManager(Context context) {
		super();
		this.mContext = context;
		// Values are read only here, so fresh readings need a new instance.
		scan();
	}

	/**
	 * デバイスデータのスキャン、格納
	 */
	private void scan() {
		// Memory and system steps both fill the same AHSystemData but set different fields, so
		// their order does not change the result.
		scanBatteryData();
		scanMemoryData();
		scanApplicationData();
		scanSystemData();
		scanNetworkData();
	}

	/**
	 * バッテリー情報取得処理
	 */
	private void scanBatteryData() {
		// Dataインスタンス
		AHBatteryData batteryData = mAhDeviceData.getBatteryData();

		// バッテリーレベルを取得する
		Intent batteryIntent = mContext.registerReceiver(
				null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Registering a null receiver for the sticky battery broadcast returns its last Intent
		// without keeping a listener. Missing extras read as 0.
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		try {
			// For example, level 45 and scale 50 give 4500 / 50 = 90, truncated by integer
			// division. A scale of 0 throws, and the level keeps its previous value, 0 by default.
			batteryData.setLevel((level * PERCENTAGE) / scale);
		} catch (ArithmeticException e) {
			e.printStackTrace();
			Log.e(LOG_TAG,
					"バッテリーレベルの計算時にゼロ除算が発生");
		}

		// 充電器接続状態を取得する
		batteryData.setStatus(
				batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
	}

	/**
	 * アプリケーション情報取得処理
	 */
	private void scanApplicationData() {
		AHApplicationData applicationData = mAhDeviceData.getApplicationData();

		String packageName = mContext.getPackageName();
		PackageManager packageManager = mContext.getPackageManager();

		try {
			PackageInfo info = packageManager.getPackageInfo(packageName,
					PackageManager.GET_META_DATA);

			// If the package lookup fails, both name and version stay at their "" defaults.
			applicationData.setApplicationVersionName(info.versionName);

			// アプリケーション名を取得する
			String applicationName = info.applicationInfo.loadLabel(packageManager).toString();
			// An empty label is replaced so the name is never left blank when the lookup succeeds.
			if(TextUtils.isEmpty(applicationName)){
				applicationData.setApplicationName("NO NAME");
			}else{
				applicationData.setApplicationName(applicationName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, packageName + ":指定パッケージ名に該当するアプリが見つかりません");
		}
	}

	/**
	 * メモリ情報取得処理
	 */
	private void scanMemoryData() {
		// Dataインスタンス
		AHSystemData systemData = mAhDeviceData.getSystemData();
		// Android端末のSD空き容量を取得
		systemData.setSdFreeSpace(getExternalFreeMem());

		// Android端末の空き容量を取得
		systemData.setFreeSpace(getInternalFreeMemory());

		// Android端末の外部記憶装置の全容量を取得
		systemData.setSdTotalSpace(getExternalTotalMem());

		// Android端末の内部記憶装置の全容量を取得
		systemData.setTotalSpace(getInternalTotalMemory());
	}

	/**
	 * システム情報取得処理
	 */
	private void scanSystemData() {
		// Dataインスタンス
		AHSystemData systemData = mAhDeviceData.getSystemData();
		// OSバージョン
		systemData.setOsVersion(Build.VERSION.RELEASE);
		// OS名
		systemData.setPlatform(PLATFORM_ANDROID);
		// モデル名
		systemData.setModel(Build.MODEL);
		// ブランド
		systemData.setBrand(Build.BRAND);
		// メーカー
		systemData.setManufacturer(Build.MANUFACTURER);
	}

	/**
	 * ネットワーク情報取得処理
	 */
	private void scanNetworkData() {
		// Dataインスタンス
		AHNetworkData networkData = mAhDeviceData.getNetworkData();

		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// A null result means there is no active network. Otherwise the platform's type name is
		// stored as given.
		if (networkInfo == null) {
			networkData.setNetworkType("NONE");
		} else {
			networkData.setNetworkType(networkInfo.getTypeName());
		}
	}

	/**
	 * 内部・外部記憶装置のサイズを取得して返す
	 * @param path 対象ストレージのディレクトリ
	 * @return 内部・外部記憶装置のトータルサイズ
	 */
	private long getTotalMem(File path) {
		long totalMem = 0;

		// An IllegalArgumentException from StatFs is logged and 0 is returned.
		try {
			StatFs fs = new StatFs(path.getAbsolutePath());
			// The cast to long before multiplying avoids int overflow. For example, 4096-byte
			// blocks × 2,000,000 blocks = 8,192,000,000 bytes / 1048576 = 7812 MB, truncated.
			totalMem = ((long)fs.getBlockSize() * fs.getBlockCount()) / MEGA_BYTE;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "ファイルシステム容量取得に失敗");
		}

		return totalMem;
	}

	/**
	 * 内部記憶装置のトータルサイズを取得
	 * @return 内部記憶装置のトータルサイズ
	 */
	private long getInternalTotalMemory() {
		return getTotalMem(Environment.getDataDirectory());
	}

	/**
	 * 外部記憶装置のトータルサイズを取得
	 * @return 外部記憶装置のトータルサイズ
	 */
	private long getExternalTotalMem() {
		String status = Environment.getExternalStorageState();
		// Unmounted media yields 0, the same value as a StatFs failure, so callers cannot tell the
		// two apart.
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			return getTotalMem(Environment.getExternalStorageDirectory());
		} else {
			return 0;
		}
	}

	/**
	 * 内部・外部記憶装置の空き容量を取得して返す
	 * @param path 対象ストレージのディレクトリ
	 * @return 内部・外部記憶装置の空き容量
	 */
	private long getFreeMemory(File path) {
		long freeMem = 0;

		try {
			StatFs fs = new StatFs(path.getAbsolutePath());
			// Available blocks count only space usable by apps, so this can be below the total's
			// free blocks.
			freeMem = ((long) fs.getBlockSize() * fs.getAvailableBlocks()) / MEGA_BYTE;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "空き容量取得に失敗");
		}

		return freeMem;
	}

	/**
	 * 内部記憶装置の空き容量を取得して返す
	 */
	private long getInternalFreeMemory() {

		return getFreeMemory(Environment.getDataDirectory());
	}

	/**
	 * 外部記憶装置の空き容量を取得して返す
	 */
	private long getExternalFreeMem() {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			return getFreeMemory(Environment.getExternalStorageDirectory());
		} else {
			return 0;
		}
	}

	/**
	 * mAhDeviceData を取得する
	 * @return mAhDeviceData
	 */
	public AHDeviceData getAhDeviceData() {
		return mAhDeviceData;
	}

	/**
	 * mAhDeviceData を設定する
	 * @param mAhDeviceData mAhDeviceData
	 */
	public void setAhDeviceData(AHDeviceData mAhDeviceData) {
		// Replacing the holder does not rescan; the new object's values are kept as given.
		this.mAhDeviceData = mAhDeviceData;
	}
}
