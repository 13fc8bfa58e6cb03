/*
 * Opens the SQLite file holding one table of saved image rows and defines its columns; the first
 * open runs the create statement, and raising the version drops the table and recreates it empty.
 */
package jp.co.vellato.android.collon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalStorageDBHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "tablename";

	/**
	 * title, local_filename and image_filepath are not null, so an insert missing one of them
	 * fails and returns -1.
	 */
	private final String CREATE_TABLE = "create table "
			+ TABLE_NAME
			+ "( id integer primary key autoincrement,"
			+ "server_id integer,"
			+ "title text not null,"
			+ "local_filename text not null,"
			+ "image_filepath text not null"
			+ ")";

	private static final String DATABASE_NAME = "test.db";
	private static final int DB_VERSION = 1;

	public LocalStorageDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DB_VERSION);
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);

	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists " + TABLE_NAME);
		onCreate(db);
	}

}
