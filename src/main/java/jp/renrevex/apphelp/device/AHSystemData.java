package jp.renrevex.apphelp.device;

/**
 * システムデータを格納するクラス.
 *
 */
public class AHSystemData {
	/* OSバージョン */
	private String mOsVersion = "";
	/* OS名 */
	private String mPlatform = "";
	/* モデル名 */
	private String mModel = "";
	/* ブランド */
	private String mBrand = "";
	/* メーカー */
	private String mManufacturer = "";
	/* 外部記憶装置の空き容量 */
	private long mSdFreeSpace = 0;
	/* 内部記憶装置の空き容量 */
	private long mFreeSpace = 0;
	/* 外部記憶装置の全容量 */
	private long mSdTotalSpace = 0;
	/* 内部記憶装置の全容量 */
	private long mTotalSpace = 0;

	/**
	 * mOsVersion を取得する
	 * @return mOsVersion
	 */
	public String getOsVersion() {
		return mOsVersion;
	}

	/**
	 * mOsVersion を設定する
	 * @param mOsVersion mOsVersion
	 */
	public void setOsVersion(String mOsVersion) {
		// Set from Build.VERSION.RELEASE, a display string, not an API level number.
		this.mOsVersion = mOsVersion;
	}

	/**
	 * mPlatform を取得する
	 * @return mPlatform
	 */
	public String getPlatform() {
		return mPlatform;
	}

	/**
	 * mPlatform を設定する
	 * @param mPlatform mPlatform
	 */
	public void setPlatform(String mPlatform) {
		// The manager always stores "android".
		this.mPlatform = mPlatform;
	}

	/**
	 * mModel を取得する
	 * @return mModel
	 */
	public String getModel() {
		return mModel;
	}

	/**
	 * mModel を設定する
	 * @param mModel mModel
	 */
	public void setModel(String mModel) {
		this.mModel = mModel;
	}

	/**
	 * mBrand を取得する
	 * @return mBrand
	 */
	public String getBrand() {
		return mBrand;
	}

	/**
	 * mBrand を設定する
	 * @param mBrand mBrand
	 */
	public void setBrand(String mBrand) {
		this.mBrand = mBrand;
	}

	/**
	 * mManufacturer を取得する
	 * @return mManufacturer
	 */
	public String getManufacturer() {
		return mManufacturer;
	}

	/**
	 * mManufacturer を設定する
	 * @param mManufacturer mManufacturer
	 */
	public void setManufacturer(String mManufacturer) {
		this.mManufacturer = mManufacturer;
	}

	/**
	 * mSdFreeSpace を取得する
	 * @return mSdFreeSpace
	 */
	public long getSdFreeSpace() {
		return mSdFreeSpace;
	}

	/**
	 * mSdFreeSpace を設定する
	 * @param mSdFreeSpace mSdFreeSpace
	 */
	public void setSdFreeSpace(long mSdFreeSpace) {
		// Whole megabytes; 0 when external storage is not mounted or StatFs failed.
		this.mSdFreeSpace = mSdFreeSpace;
	}

	/**
	 * mFreeSpace を取得する
	 * @return mFreeSpace
	 */
	public long getFreeSpace() {
		return mFreeSpace;
	}

	/**
	 * mFreeSpace を設定する
	 * @param mFreeSpace mFreeSpace
	 */
	public void setFreeSpace(long mFreeSpace) {
		// Whole megabytes available to apps on the data partition; 0 if StatFs failed.
		this.mFreeSpace = mFreeSpace;
	}

	/**
	 * mSdTotalSpace を取得する
	 * @return mSdTotalSpace
	 */
	public long getSdTotalSpace() {
		return mSdTotalSpace;
	}

	/**
	 * mSdTotalSpace を設定する
	 * @param mSdTotalSpace mSdTotalSpace
	 */
	public void setSdTotalSpace(long mSdTotalSpace) {
		// Whole megabytes; 0 when external storage is not mounted or StatFs failed.
		this.mSdTotalSpace = mSdTotalSpace;
	}

	/**
	 * mTotalSpace を取得する
	 * @return mTotalSpace
	 */
	public long getTotalSpace() {
		return mTotalSpace;
	}

	/**
	 * mTotalSpace を設定する
	 * @param mTotalSpace mTotalSpace
	 */
	public void setTotalSpace(long mTotalSpace) {
		// Whole megabytes of the data partition; 0 if StatFs failed.
		this.mTotalSpace = mTotalSpace;
	}
}
