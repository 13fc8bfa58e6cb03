package jp.co.vellato.android.collon;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stores app settings as key/value pairs in one private preferences file; every setter uses
 * commit, so it blocks the calling thread until the write returns.
 */
public class SettingManager {
	// shared preference file name
	private String PREF_NAME = "setting";
	private SharedPreferences mPref;

	/**
	 * Values stored for camera availability; a camera never probed reads as CAMERA_NOT_CHECKED_YET
	 * because that is the default.
	 */
	public static final int CAMERA_NOT_CHECKED_YET = 0;
	public static final int CAMERA_AVAILABLE = 1;
	public static final int CAMERA_NOT_AVAILABLE = 2;

	/**
	 * Camera ids for setCameraId; getCameraId defaults to 0, which equals CAMERA_BACK.
	 */
	public static final int CAMERA_BACK = 0;
	public static final int CAMERA_FRONT = 1;
	
	public static final int GALLERY_PICK = 0;
	
	/**
	 * Values for the which argument of the gallery tab methods; each one gets its own key.
	 */
	public static final int GALLERY_MYPAGE = 1;
	public static final int GALLERY_PUBLIC = 2;

	public static final String DIALOG_REVIEW = "dialog_review";
	public static final String DIALOG_LOGIN = "dialog_login";
	public static final String DIALOG_POST = "dialog_post";

	public static final String SCREEN_SPRASH = "screen_sprash";
	public static final String SCREEN_TITLE = "screen_title";
	public static final String SCREEN_GALLERY = "screen_gallery";
	public static final String SCREEN_DECO = "screen_deco";
	
	public static final String SCREEN_CUT_FIX = "screen_fut_fix";
	public static final String SCREEN_CUT_LASSO = "screen_cut_lasso";

	/** singleton */
	private static SettingManager mInstance;
	
	/**
	 * get instance of object
	 * @param context
	 * @return
	 */
	public static SettingManager getInstance(Context context) {
		if (mInstance == null) {
			// Keeps the application context, so the shared instance never holds the Activity or
			// Service that first asked for it.
			mInstance = new SettingManager(context.getApplicationContext());
		}
		return mInstance;
	}
	
	/**
	 * private constructor, use getInstance
	 * @param context
	 */
	private SettingManager(Context context) {
		mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * check if back camera is available
	 * @return
	 */
	protected int isAvailableBackCamera() {
		return mPref.getInt("available_back_camera", CAMERA_NOT_CHECKED_YET);
	}

	/**
	 * set flag if back camera is available
	 * @param available
	 */
	protected synchronized void setAvailableBackCamera(int available) {
		mPref.edit().putInt("available_back_camera", available).commit();
	}

	/**
	 * check if front camera is available
	 * @return
	 */
	protected int isAvailableFrontCamera() {
		return mPref.getInt("available_front_camera", CAMERA_NOT_CHECKED_YET);
	}

	/**
	 * set flag if front camera is available
	 * @param available
	 */
	protected synchronized void setAvailableFrontCamera(int available) {
		mPref.edit().putInt("available_front_camera", available).commit();
	}
	
	/**
	 * get current camera id
	 * @return
	 */
	public int getCameraId() {
		return mPref.getInt("camera_id", 0);
	}
	
	/**
	 * set current camera id
	 * @param id
	 */
	public synchronized void setCameraId(int id) {
		mPref.edit().putInt("camera_id", id).commit();
	}

	/**
	 * check if it is first launch
	 * @return
	 */
	public boolean isFirstLaunch() {
		// Defaults to true, so a fresh install reads as first launch until false is stored.
		return mPref.getBoolean("first_launch", true);
	}

	/**
	 * set flag if it is first launch
	 * @param isFirstLaunch
	 */
	public synchronized void setFirstLaunch(boolean isFirstLaunch) {
		mPref.edit().putBoolean("first_launch", isFirstLaunch).commit();
	}

	/**
	 * check if the given item is shown for the first time
	 * @return
	 */
	public boolean isFirstShow(String prefName) {
		// prefName is used as the key itself, in the same file as every other setting, so it must
		// not equal a key used elsewhere here. Unknown keys read as true.
		return mPref.getBoolean(prefName, true);
	}

	/**
	 * set flag if the given item is shown for the first time
	 * @param isFirstShow
	 */
	public synchronized void setFirstShow(String prefName, boolean isFirstShow) {
		mPref.edit().putBoolean(prefName, isFirstShow).commit();
	}

	/**
	 * set profile image name
	 * @param imageName
	 */
	public synchronized void setProfileImageName(String imageName) {
		mPref.edit().putString("profile_imageName", imageName).commit();
	}

	/**
	 * get profile image name
	 * @return
	 */
	public String getProfileImageName() {
		return mPref.getString("profile_imageName", null);
	}

	/**
	 * get intended index of tab <br/>
	 * @param which : whether the intended tab is for mypage or public
	 * @return index of tab (0 to 3)
	 */
	public int getGalleryTabIndex(int which) {
		// The key carries which as a suffix, e.g. GALLERY_PUBLIC reads "gallery_tab_index2"; a key
		// never saved returns tab 0.
		return mPref.getInt("gallery_tab_index" + which, 0);
	}

	/**
	 * save intended index of tab
	 * @param tabIndex : index of tab
	 * @param which : whether the intended tab is for mypage or public
	 * 
	 */
	public synchronized void setGalleryTabIndex(int tabIndex, int which) {
		// Only tabs 0 to 3 are stored, so getGalleryTabIndex returns 0 to 3 for any which.
		if (tabIndex < 0 || tabIndex > 3) {
			throw new IllegalArgumentException("tab index must be 0 to 3");
		}
		mPref.edit().putInt("gallery_tab_index" + which, tabIndex).commit();
	}

	/**
	 * get material category saved at last time
	 * @return
	 */
	public String getLastMaterialCategory(int tabIndex) {
		return mPref.getString("material_category" + tabIndex , "");
	}

	/**
	 * set saved category of material
	 * @param tabIndex
	 * @param seriesName
	 */
	public synchronized void setLastMaterialCategory(int tabIndex, String seriesName) {
		mPref.edit().putString("material_category" + tabIndex, seriesName).commit();
	}

	/**
	 * get saved count according to the device
	 * @return number of saved images
	 */
	public int getSavedCount() {
		return mPref.getInt("saved_count", 0);
	}

	/**
	 * increment saved count
	 */
	public synchronized void setSavedCount() {
		// The read and the write happen in one synchronized method, so two calls on this instance
		// cannot both read the same count. The first call stores 1.
		mPref.edit().putInt("saved_count", getSavedCount() + 1).commit();
	}

	/**
	 * get number of display time of an event
	 * @return
	 */
	public int getEventDisplay() {
		return mPref.getInt("event_display_number", 0);
	}

	/**
	 * set number of display time of an event
	 * @param number
	 */
	public synchronized void setEventDisplay(int number) {
		mPref.edit().putInt("event_display_number", number).commit();
	}

	/**
	 * check if user has purchased the item
	 */
	public boolean hasPurchased(String productId) {
		// Product ids are keys in the same file too; an id equal to another setting's key would
		// read and overwrite that setting. Unknown ids read as not purchased.
		return mPref.getBoolean(productId, false);
	}
	
	/**
	 * flag if user has purchased the item
	 */
	public synchronized void setPurchased(String productId, boolean purchased) {
		mPref.edit().putBoolean(productId, purchased).commit();
	}

	public Set<String> getMaterialCategory() {
		Set<String> emptySet = new HashSet<String>();
		// When nothing is stored, the fresh empty set is returned. Do not change the returned set
		// in place; build a new set and pass it to setMaterialCategory.
		Set<String> storedSet = mPref.getStringSet("category", emptySet);
		return storedSet;
	}

	public synchronized void setMaterialCategory(Set<String> set) {
		mPref.edit().putStringSet("category", set).commit();
	}

	public Set<String> getAddedCategory() {
		Set<String> emptySet = new LinkedHashSet<String>();
		// Same rule as getMaterialCategory: pass a new set to setAddedCategory rather than editing
		// this one.
		Set<String> storedSet = mPref.getStringSet("category_add", emptySet);
		return storedSet;
	}

	public synchronized void setAddedCategory(Set<String> set) {
		mPref.edit().putStringSet("category_add", set).commit();
	}

	/**
	 * check if automatically download the latest material
	 */
	public boolean isAutoDownload() {
		return mPref.getBoolean("AutoDownload", true);
	}

	/**
	 * set if automatically download the latest material
	 * @param flag
	 */
	public synchronized void setAutoDownload(boolean flag) {
		mPref.edit().putBoolean("AutoDownload", flag).commit();
	}

	/**
	 * get date the auto download was executed
	 */
	public long getPrevAutoDownload() {
		return mPref.getLong("ADL_prev", 0);
	}
	
	/**
	 * set date the auto download was executed
	 * @param date
	 */
	public synchronized void setPrevAutoDownload(long date) {
		mPref.edit().putLong("ADL_prev", date).commit();
	}

	/**
	 * get date previous launched
	 * @return
	 */
	public long getPrevLaunched() {
		// Reads 0 when never set, which is below any value from getToday.
		return mPref.getLong("prev_launch", 0);
	}
	
	/**
	 * set date launched
	 * @param date
	 */
	public synchronized void setPrevLaunched(long date) {
		mPref.edit().putLong("prev_launch", date).commit();
	}
	
	/**
	 * set date launched today
	 */
	public synchronized void setPrevLaunchedToday() {
		// Stores the same yyyyMMdd number that getToday returns, so the two can be compared
		// directly.
		setPrevLaunched(Long.parseLong(new SimpleDateFormat("yyyyMMdd").format(new Date())));
	}

	/**
	 * get today's date
	 * @return
	 */
	public long getToday() {
		// Today as an eight-digit number, year * 10000 + month * 100 + day, in the default time
		// zone, so a later day always compares greater than an earlier one.
		return Long.parseLong(new SimpleDateFormat("yyyyMMdd").format(new Date()));
	}


	/**
	 * get number of new items
	 * @return
	 */
	public int getNewItems(String key) {
		// Each key is stored as "NewItems_" + key; an unknown key reads as 0.
		return mPref.getInt("NewItems_" + key, 0);
	}

	/**
	 * set number of new items
	 * @param key
	 * @param number
	 */
	public synchronized void setNewItems(String key, int number) {
		mPref.edit().putInt("NewItems_" + key, number).commit();
	}

	public String getTheme() {
		return mPref.getString("theme", "default");
	}

	public synchronized void setTheme(String theme) {
		mPref.edit().putString("theme", theme).commit();
	}

	public String getCameraDirectory() {
		return mPref.getString("camera_dir", null);
	}

	public synchronized void setCameraDirectory(String dir) {
		mPref.edit().putString("camera_dir", dir).commit();
	}

	public int getCameraFileNum() {
		// Numbering starts at 1 when nothing is stored yet; one addCameraFileNum call makes the
		// next value 2.
		return mPref.getInt("camera_file_num", 1);
	}

	public synchronized void addCameraFileNum() {
		mPref.edit().putInt("camera_file_num", getCameraFileNum() + 1).commit();
	}

}
