package jp.renrevex.apphelp.device;

/**
 * バッテリー関連のデータを格納するクラス.
 *
 */
public class AHBatteryData {
	/* バッテリーレベル */
	private int mLevel = 0;
	/* バッテリー接続ステータス */
	private int mStatus = 0;

	/**
	 * mLevel を取得する
	 * @return mLevel
	 */
	public int getLevel() {
		return mLevel;
	}

	/**
	 * mLevel を設定する
	 * @param mLevel mLevel
	 */
	public void setLevel(int mLevel) {
		// Percentage from 0 to 100 as computed by the manager; stays 0 if the battery scale was
		// zero.
		this.mLevel = mLevel;
	}

	/**
	 * mStatus を取得する
	 * @return mStatus
	 */
	public int getStatus() {
		return mStatus;
	}

	/**
	 * mStatus を設定する
	 * @param mStatus mStatus
	 */
	public void setStatus(int mStatus) {
		// Raw EXTRA_PLUGGED value, where 0 means not on a charger.
		this.mStatus = mStatus;
	}
}
