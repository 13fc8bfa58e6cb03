package jp.renrevex.apphelp.device;

/**
 * デバイスの情報を格納するクラス
 *
 */
public class AHDeviceData {
	// バッテリー情報
	private AHBatteryData mBatteryData = new AHBatteryData();
	// ネットワーク情報
	private AHNetworkData mNetworkData = new AHNetworkData();
	// システム、メモリ情報
	private AHSystemData mSystemData = new AHSystemData();
	// アプリケーション情報
	private AHApplicationData mApplicationData = new AHApplicationData();

	/**
	 * mBatteryData を取得する
	 * @return mBatteryData
	 */
	public AHBatteryData getBatteryData() {
		// Returns the live instance, not a copy; the manager fills this object in place through
		// the getter.
		return mBatteryData;
	}

	/**
	 * mBatteryData を設定する
	 * @param mBatteryData mBatteryData
	 */
	public void setBatteryData(AHBatteryData mBatteryData) {
		// Replacing a part after the scan drops the values the manager already wrote into the old
		// one.
		this.mBatteryData = mBatteryData;
	}

	/**
	 * mNetworkData を取得する
	 * @return mNetworkData
	 */
	public AHNetworkData getNetworkData() {
		return mNetworkData;
	}

	/**
	 * mNetworkData を設定する
	 * @param mNetworkData mNetworkData
	 */
	public void setNetworkData(AHNetworkData mNetworkData) {
		this.mNetworkData = mNetworkData;
	}

	/**
	 * mSystemData を取得する
	 * @return mSystemData
	 */
	public AHSystemData getSystemData() {
		// One object holds both memory and system fields, and two different scans fill it.
		return mSystemData;
	}

	/**
	 * mSystemData を設定する
	 * @param mSystemData mSystemData
	 */
	public void setSystemData(AHSystemData mSystemData) {
		this.mSystemData = mSystemData;
	}

	/**
	 * mApplicationData を取得する
	 * @return mApplicationData
	 */
	public AHApplicationData getApplicationData() {
		return mApplicationData;
	}

	/**
	 * mApplicationData を設定する
	 * @param mApplicationData mApplicationData
	 */
	public void setApplicationData(AHApplicationData mApplicationData) {
		// Passing null here leaves later getApplicationData() calls returning null.
		this.mApplicationData = mApplicationData;
	}
}
