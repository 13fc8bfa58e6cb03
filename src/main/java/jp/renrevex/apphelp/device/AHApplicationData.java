package jp.renrevex.apphelp.device;

/**
 * アプリケーションデータを格納するクラス.
 *
 */
public class AHApplicationData {
	/* アプリケーション名 */
	private String mApplicationName = "";
	/* アプリケーションバージョン */
	private String mApplicationVersionName = "";

	/**
	 * mApplicationName を取得する
	 * @return mApplicationName
	 */
	public String getApplicationName() {
		// Starts as an empty string; the manager stores "NO NAME" when the app label is empty.
		return mApplicationName;
	}

	/**
	 * mApplicationName を設定する
	 * @param mApplicationName mApplicationName
	 */
	public void setApplicationName(String mApplicationName) {
		this.mApplicationName = mApplicationName;
	}

	/**
	 * mApplicationVersionName を取得する
	 * @return mApplicationVersionName
	 */
	public String getApplicationVersionName() {
		return mApplicationVersionName;
	}

	/**
	 * mApplicationVersionName を設定する
	 * @param mApplicationVersionName mApplicationVersionName
	 */
	public void setApplicationVersionName(
			String mApplicationVersionName) {
		// May be null, because the manager stores PackageInfo.versionName unchanged.
		this.mApplicationVersionName = mApplicationVersionName;
	}
}
