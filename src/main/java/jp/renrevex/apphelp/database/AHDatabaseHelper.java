package jp.renrevex.apphelp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One shared helper for the "apphelp" database. onCreate builds the tables only when the database
 * file is first created.
 */
final class AHDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "apphelp";
	private static final int DATABASE_VERSION = 2;
	
	private static AHDatabaseHelper sSingleton = null;

	private AHDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Keeps the context from the first caller for the life of the process. Contexts passed on
	 * later calls are ignored.
	 */
	public static synchronized AHDatabaseHelper getInstance(Context context) {
		if (sSingleton == null){
			sSingleton = new AHDatabaseHelper(context);
		}
		return sSingleton;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(getCreateTableIssueSql());
		database.execSQL(getCreateTableMessageSql());
	}
	
	private String getCreateTableIssueSql(){
		// issue_id is UNIQUE, so replace() deletes the row with the same issue_id and inserts a
		// new one with a fresh rowid.
		StringBuffer sb = new StringBuffer()
								.append("create table issue ")
								.append("(")
								.append("rowid \t\tinteger \tprimary key autoincrement,")
								.append("issue_id\t\ttext\t\tnot null unique,")
								.append("status\t\tinteger\t\tnot null,")
								.append("message\t\ttext\t\tnot null")
								.append(")")
								.append(";");
		
		return sb.toString();
	}

	private String getCreateTableMessageSql(){
		// message_id is unique, so replace() of a message already cached deletes its row and
		// inserts a new one with a fresh rowid. message_id is the only nullable column.
		StringBuffer sb = new StringBuffer()
								.append("create table message ")
								.append("(")
								.append("rowid \t\tinteger \tprimary key autoincrement,")
								.append("issue_id\t\ttext\t\tnot null,")
								.append("message_id\ttext\t\tunique,")
								.append("message\t\ttext\t\tnot null,")
								.append("user_type\tinteger\t\tnot null,")
								.append("send_date\ttext\t\tnot null")
								.append(")")
								.append(";");
		
		return sb.toString();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 had no unique message_id. The message table is only a cache of the server's
		// messages, so it is built anew and filled again by the next fetch.
		db.execSQL("drop table if exists message");
		db.execSQL(getCreateTableMessageSql());
	}

}
