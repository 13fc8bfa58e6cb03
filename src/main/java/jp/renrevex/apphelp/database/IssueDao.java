/*
 * Reads and writes rows of the issue table for AHCacheManager, using a database the caller has
 * already opened.
 */
package jp.renrevex.apphelp.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class IssueDao {
	
	private static final String TABLE_NAME = "issue";
	private static final String COLUMN_ROWID = "rowid";
	private static final String COLUMN_ISSUE_ID = "issue_id";
	private static final String COLUMN_STATUS = "status";
	private static final String COLUMN_MESSAGE = "message";
	
	/**
	 * The order must match the *_INDEX constants below, which findAll uses to read each cursor
	 * column.
	 */
	private static final String[] COLUMNS = {COLUMN_ROWID, COLUMN_ISSUE_ID, COLUMN_STATUS, COLUMN_MESSAGE};
	
	private static final int COLUMN_ROWID_INDEX = 0;
	private static final int COLUMN_ISSUE_ID_INDEX = 1;
	private static final int COLUMN_STATUS_INDEX = 2;
	private static final int COLUMN_MESSAGE_INDEX = 3;
	
	private SQLiteDatabase mSqLiteDatabase = null;
	
	public IssueDao(SQLiteDatabase db) {
		mSqLiteDatabase = db;
	}
	
	public List<IssueEntity> findAll() {
		List<IssueEntity> Items = new ArrayList<IssueEntity>();
		// Ordered by rowid ascending, so issues come back in the order they were last saved.
		Cursor itemCursor = mSqLiteDatabase.query(
										TABLE_NAME,
										COLUMNS,
										null,
										null,
										null,
										null, 
										COLUMN_ROWID);
		
		while (itemCursor.moveToNext()) {
			IssueEntity item = new IssueEntity();
			item.setRowId(itemCursor.getInt(COLUMN_ROWID_INDEX));
			item.setIssueId(itemCursor.getString(COLUMN_ISSUE_ID_INDEX));
			item.setStatus(itemCursor.getInt(COLUMN_STATUS_INDEX));
			item.setMessage(itemCursor.getString(COLUMN_MESSAGE_INDEX));

			Items.add(item);
		}
		itemCursor.close();
		
		return Items;
	}
	
	public long insertOrReplace(IssueEntity item) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ISSUE_ID, item.getIssueId());
		values.put(COLUMN_STATUS, item.getStatus());
		values.put(COLUMN_MESSAGE, item.getMessage());
		// issue_id is unique, so replace() deletes a row with the same id and inserts a new one
		// with a larger autoincrement rowid. Saving A(1), B(2), then A again gives A rowid 3, and
		// findAll returns B, A. Returns -1 if the row is rejected.
		long rowId = mSqLiteDatabase.replace(TABLE_NAME, null, values);
		
		return rowId;
	}

}
