/*
 * Reads, writes and deletes rows of the message table for AHCacheManager, using a database the
 * caller has opened, and maps each row to a MessageEntity.
 */
package jp.renrevex.apphelp.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class MessageDao {
	
	private static final String TABLE_NAME = "message";
	private static final String COLUMN_ROWID = "rowid";
	private static final String COLUMN_ISSUE_ID = "issue_id";
	private static final String COLUMN_MESSAGE_ID = "message_id";
	private static final String COLUMN_MESSAGE = "message";
	private static final String COLUMN_USER_TYPE = "user_type";
	private static final String COLUMN_SEND_DATE = "send_date";
	
	/**
	 * The order must match the *_INDEX constants below, which findByIssueId uses to read the
	 * cursor.
	 */
	private static final String[] COLUMNS = {COLUMN_ROWID, COLUMN_ISSUE_ID, COLUMN_MESSAGE_ID, COLUMN_MESSAGE, COLUMN_USER_TYPE, COLUMN_SEND_DATE};
	
	private static final int COLUMN_ROWID_INDEX = 0;
	private static final int COLUMN_ISSUE_ID_INDEX = 1;
	private static final int COLUMN_MESSAGE_ID_INDEX = 2;
	private static final int COLUMN_MESSAGE_INDEX = 3;
	private static final int COLUMN_USER_TYPE_INDEX = 4;
	private static final int COLUMN_SEND_DATE_INDEX = 5;
	
	private SQLiteDatabase mSqLiteDatabase = null;
	
	public MessageDao(SQLiteDatabase db) {
		mSqLiteDatabase = db;
	}
	
	public List<MessageEntity> findByIssueId(String issueId) {
		List<MessageEntity> Items = new ArrayList<MessageEntity>();
		String selection = COLUMN_ISSUE_ID + "=?";
		// 問合せIDはバインド引数で渡す(nullは文字列"null"として扱う)
		String[] selectionArgs = {String.valueOf(issueId)};
		// Only rows with this issue id, in ascending rowid order. A message saved again gets a
		// fresh rowid, so it moves to the end of the list.
		Cursor itemCursor = mSqLiteDatabase.query(
										TABLE_NAME,
										COLUMNS,
										selection,
										selectionArgs,
										null,
										null, 
										COLUMN_ROWID);
		
		// Every column is copied into the entity, including rowid, which can later be passed to
		// deleteByRowId.
		while (itemCursor.moveToNext()) {
			MessageEntity item = new MessageEntity();
			item.setIssueId(itemCursor.getString(COLUMN_ISSUE_ID_INDEX));
			item.setMessage(itemCursor.getString(COLUMN_MESSAGE_INDEX));
			item.setMessageId(itemCursor.getString(COLUMN_MESSAGE_ID_INDEX));
			item.setRowId(itemCursor.getInt(COLUMN_ROWID_INDEX));
			item.setUserType(itemCursor.getInt(COLUMN_USER_TYPE_INDEX));
			item.setSendDate(itemCursor.getString(COLUMN_SEND_DATE_INDEX));
			
			Items.add(item);
		}
		itemCursor.close();
		
		return Items;
	}
	
	/**
	 * message_id is unique, so saving a message already stored replaces its row, and one without
	 * a message_id always adds a row. Returns -1 when a NOT NULL column gets null.
	 */
	public long insertOrReplace(MessageEntity item) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ISSUE_ID, item.getIssueId());
		values.put(COLUMN_MESSAGE, item.getMessage());
		values.put(COLUMN_MESSAGE_ID, item.getMessageId());
		values.put(COLUMN_SEND_DATE, item.getSendDate());
		// The user type is stored as its int constant from MessageEntity.
		values.put(COLUMN_USER_TYPE, item.getUserType());
		long rowId = mSqLiteDatabase.replace(TABLE_NAME, null, values);
		
		return rowId;
	}
	
	public int deleteByRowId(int rowId){
		// The int is written straight into the clause, so no bind arguments are passed. Returns
		// how many rows were deleted, 0 when no row has that rowid.
		String whereClause = "rowid=" + rowId;
		
		return mSqLiteDatabase.delete(TABLE_NAME, whereClause, null);
	}

}
