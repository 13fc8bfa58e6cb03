package jp.renrevex.apphelp.device;

/**
 * ネットワークデータを格納するクラス.
 *
 */
public class AHNetworkData {
	/* ネットワークの種別 */
	private String mNetworkType = "";

	/**
	 * mNetworkType を取得する
	 * @return mNetworkType
	 */
	public String getNetworkType() {
		return mNetworkType;
	}

	/**
	 * mNetworkType を設定する
	 * @param mNetworkType mNetworkType
	 */
	public void setNetworkType(String mNetworkType) {
		// A NetworkInfo type name such as "WIFI" or "MOBILE", or "NONE" when no network is active.
		this.mNetworkType = mNetworkType;
	}
}
