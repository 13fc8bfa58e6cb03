/*
 * Gives the library one place to read and write cached data. Issues and messages go to the SQLite
 * database opened through the shared AHDatabaseHelper and its DAOs. Scalar settings such as the
 * user name, device token, UUID, app key, sender id and flags go through PreferenceDao. Instances
 * hold only a Context, so callers make one per use. When the database cannot be opened, the error
 * is logged: reads return an empty list, single saves return -1, and batch saves return without
 * writing.
 */
package jp.renrevex.apphelp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * キャッシュ管理クラス.
 *
 */
public class AHCacheManager {
	
	/**
	 * デバッグログ出力用タグ名.<br>
	 */
	private static final String LOG_TAG = "AHCacheManager";
	
	/**
	 * コンテキスト.
	 */
	private Context mContext;
	
	/**
	 * コンストラクタ.
	 * @param context コンテキスト.
	 */
	public AHCacheManager(Context context) {
		mContext = context;
	}
	
	/**
	 * Returns messages in rowid order. A message saved again gets a new row at the end, so this is
	 * the order of each message's latest save.
	 */
	public List<MessageEntity> getMessagesFromCache(String issueId){
		
		List<MessageEntity> messageEntities = new ArrayList<MessageEntity>();
		
		AHDatabaseHelper openHelper = AHDatabaseHelper.getInstance(mContext);
		SQLiteDatabase database = null;
		try {
			// If opening throws SQLiteException, the caller gets the empty list made above rather
			// than null.
			database = openHelper.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "メッセージキャッシュ取得時にデータベースオープンエラー");
			return messageEntities;
		}
		
		MessageDao msgDao = new MessageDao(database);
		messageEntities = msgDao.findByIssueId(issueId);
		
		return messageEntities;
	}
	
	public void saveMessagesToCache(List<MessageEntity> messages){
		AHDatabaseHelper openHelper = AHDatabaseHelper.getInstance(mContext);
		SQLiteDatabase database = null;
		try {
			database = openHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "メッセージキャッシュ保存時にデータベースオープンエラー");
			return;
		}
		
		MessageDao msgDao = new MessageDao(database);
		
		// One transaction wraps the whole batch. An exception from any insert skips
		// setTransactionSuccessful, so endTransaction rolls back every row. A row that replace()
		// rejects by returning -1 does not throw, so it is left out while the rest commit.
		database.beginTransaction();
		try {
			int size = messages.size();
			for(int i=0;i<size;i++){
				msgDao.insertOrReplace(messages.get(i));
			}
			database.setTransactionSuccessful();
		} finally{
			database.endTransaction();
		}
	}
	
	/**
	 * Returns the new row id from replace(), or -1 when the database cannot be opened or the row
	 * is rejected.
	 */
	public long saveMessageToCache(MessageEntity message){
		AHDatabaseHelper openHelper = AHDatabaseHelper.getInstance(mContext);
		SQLiteDatabase database = null;
		try {
			database = openHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "メッセージキャッシュ保存時にデータベースオープンエラー");
			return -1;
		}
		
		MessageDao msgDao = new MessageDao(database);
		return msgDao.insertOrReplace(message);

	}
	
	/**
	 * Issues come back ordered by rowid; IssueDao explains how an issue saved again moves to the
	 * end.
	 */
	public List<IssueEntity> getIssuesFromCache(){
		List<IssueEntity> issues = new ArrayList<IssueEntity>();
		
		AHDatabaseHelper openHelper = AHDatabaseHelper.getInstance(mContext);
		SQLiteDatabase database = null;
		try {
			database = openHelper.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "問合せキャッシュ取得時にデータベースオープンエラー");
			return issues;
		}
		
		IssueDao issueDao = new IssueDao(database);
		issues = issueDao.findAll();
		
		return issues;
	}
	
	public void saveIssuesToCache(List<IssueEntity> issues){
		AHDatabaseHelper openHelper = AHDatabaseHelper.getInstance(mContext);
		SQLiteDatabase database = null;
		try {
			database = openHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "複数の問合せキャッシュ保存時にデータベースオープンエラー");
			return;
		}
		
		IssueDao issueDao = new IssueDao(database);
		
		// Same transaction rule as saveMessagesToCache: an exception rolls back the batch, but a
		// row rejected with -1 does not.
		database.beginTransaction();
		try {
			int size = issues.size();
			for(int i=0;i<size;i++){
				issueDao.insertOrReplace(issues.get(i));
			}
			database.setTransactionSuccessful();
		} finally{
			database.endTransaction();
		}
	}
	
	public long saveIssueToCache(IssueEntity issue){
		AHDatabaseHelper openHelper = AHDatabaseHelper.getInstance(mContext);
		SQLiteDatabase database = null;
		try {
			database = openHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "問合せキャッシュ保存時にデータベースオープンエラー");
			return -1;
		}
		
		IssueDao issueDao = new IssueDao(database);
		return issueDao.insertOrReplace(issue);

	}
	
	/**
	 * These values are kept through PreferenceDao, not SQLite. Each getter and setter builds a new
	 * PreferenceDao on the same Context.
	 */
	public String getUserNameFromCache(){
		PreferenceDao prefDao = new PreferenceDao(mContext);
		return prefDao.findUserName();
	}
	
	public boolean saveUserNameToCache(String userName){
		PreferenceDao prefDao = new PreferenceDao(mContext);
		return prefDao.insertOrReplaceUserName(userName);
	}
	
	public boolean getInstalledFromCache(){
		PreferenceDao prefDao = new PreferenceDao(mContext);
		return prefDao.findInstalled();
	}
	
	public boolean saveInstalledToCache(boolean isInstalled){
		PreferenceDao prefDao = new PreferenceDao(mContext);
		return prefDao.insertOrReplaceInstalled(isInstalled);
	}
	
	public String getDeviceTokenFromCache(){
		PreferenceDao prefDao = new PreferenceDao(mContext);
		return prefDao.findDeviceToken();
	}
	
	public boolean saveDeviceTokenToCache(String deviceToken){
		PreferenceDao prefDao = new PreferenceDao(mContext);
		return prefDao.insertOrReplaceDeviceToken(deviceToken);
	}
	
	public String getUUIDFromCache(){
		PreferenceDao prefDao = new PreferenceDao(mContext);
		return prefDao.findUUID();
	}
	
	public boolean saveUUIDToCache(String uuid){
		PreferenceDao prefDao = new PreferenceDao(mContext);
		return prefDao.insertOrReplaceUUID(uuid);
	}
	
	public String getAppKeyFromCache(){
		PreferenceDao prefDao = new PreferenceDao(mContext);
		return prefDao.findAppKey();
	}
	
	public boolean saveAppKeyToCache(String appKey){
		PreferenceDao prefDao = new PreferenceDao(mContext);
		return prefDao.insertOrReplaceAppKey(appKey);
	}
	
	public String getSenderIdFromCache(){
		PreferenceDao prefDao = new PreferenceDao(mContext);
		return prefDao.findSenderId();	
	}
	
	public boolean saveSenderIdToCache(String senderId){
		PreferenceDao prefDao = new PreferenceDao(mContext);
		return prefDao.insertOrReplaceSenderId(senderId);
	}
	
	public boolean getSentRegistrationIdFromCache(){
		PreferenceDao prefDao = new PreferenceDao(mContext);
		return prefDao.findSentRegistrationId();
	}
	
	public boolean saveSentRegistrationIdToCache(boolean isSent){
		PreferenceDao prefDao = new PreferenceDao(mContext);
		return prefDao.insertOrReplaceSentRegistrationId(isSent);
	}
}
