package jp.co.vellato.android.collon.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import jp.co.vellato.android.collon.model.PictureImage;
import jp.co.vellato.android.collon.model.PictureImageCollection;
import jp.co.vellato.android.extension.Logger;

/**
 * Reads and writes saved image rows in the LocalStorageDBHelper table. Each method opens the
 * database and closes it before returning.
 */
public class LocalStorageConnector {
	private static LocalStorageConnector mInstance;
	private LocalStorageDBHelper mDbHelper;
	private Context mContext;

	public static LocalStorageConnector getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new LocalStorageConnector(context);
		}
		return mInstance;
	}

	private LocalStorageConnector(Context context) {
		mContext = context;
		mDbHelper = new LocalStorageDBHelper(mContext);
	}

	/**
	 * build a collection from all rows of the cursor
	 * 
	 * @param c
	 * @return
	 */
	private PictureImageCollection readPictureImageList(Cursor c) {
		int col_index_id = c.getColumnIndex("id");
		int col_image_id = c.getColumnIndex("server_id");
		int col_path = c.getColumnIndex("image_filepath");
		int col_title = c.getColumnIndex("title");
		int col_local_filename = c.getColumnIndex("local_filename");

		// Sized from the row count. The loop relies on the fresh cursor sitting before the first
		// row, so every row is read once.
		PictureImageCollection list = new PictureImageCollection(c.getCount());

		while (c.moveToNext()) {
			PictureImage image = new PictureImage(c.getInt(col_index_id));
			image.setServerId(c.getInt(col_image_id));
			image.setContentsPath(c.getString(col_path));
			image.setTitle(c.getString(col_title));
			image.setLocalFilename(c.getString(col_local_filename));
			list.add(image);
		}

		return list;
	}

	/**
	 * build an image from the first row of the cursor
	 * 
	 * @param c
	 * @return null when the cursor has no row
	 */
	private PictureImage readPictureImage(Cursor c) {
		int col_index_id = c.getColumnIndex("id");
		int col_image_id = c.getColumnIndex("server_id");
		int col_path = c.getColumnIndex("image_filepath");
		int col_title = c.getColumnIndex("title");
		int col_local_filename = c.getColumnIndex("local_filename");

		PictureImage pictureImage;

		// Only the first row is read; an id with no row gives null.
		if (!c.moveToFirst()) {
			return null;
		}
		pictureImage = new PictureImage(c.getInt(col_index_id));
		pictureImage.setServerId(c.getInt(col_image_id));
		pictureImage.setContentsPath(c.getString(col_path));
		pictureImage.setTitle(c.getString(col_title));
		pictureImage.setLocalFilename(c.getString(col_local_filename));

		return pictureImage;
	}

	/**
	 * get all saved images, newest first
	 * @return
	 */
	public PictureImageCollection getPictureImageList() {

		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// The order clause is appended to the table name so it lands after FROM. Because ids
		// autoincrement, descending id puts the newest insert first.
		Cursor cursor = db.query(LocalStorageDBHelper.TABLE_NAME + " order by id desc",
				null, null, null, null, null, null);
		if (cursor == null) {
			throw new IllegalStateException("db cursor is null");
		}
		PictureImageCollection images = readPictureImageList(cursor);
		cursor.close();
		if (db != null) {
			db.close();
		}

		return images;
	}

	/**
	 * get the saved image with the given id
	 * @param index
	 * @return null when no row has the id
	 */
	public PictureImage getPictureImage(int index) {

		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cursor = db.query(LocalStorageDBHelper.TABLE_NAME, null, "id = " + index,
				null, null, null, null);

		if (cursor == null) {
			throw new IllegalStateException("db cursor is null");
		}
		PictureImage image = readPictureImage(cursor);
		cursor.close();
		if (db != null) {
			db.close();
		}

		return image;
	}

	/**
	 * insert image data
	 * @param image
	 * @return row id, or -1 on failure
	 */
	public int insertPictureImage(PictureImage image) {
		int rowId;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Concatenation stores a null title as the text "null", which satisfies the not null title
		// column. local_filename and image_filepath have no such guard; a null there makes insert
		// return -1.
		values.put("title", "" + image.getTitle());
		values.put("server_id", image.getServerId());
		values.put("image_filepath", image.getContentsPath());
		values.put("local_filename", image.getLocalFilename());
		rowId = (int) db.insert(LocalStorageDBHelper.TABLE_NAME, null, values);
		if (rowId == -1) {
			Logger.d("db insert failed");
		}
		db.close();

		return rowId;
	}

	/**
	 * delete the image file and its row
	 * @param index
	 * @return
	 */
	public boolean deletePictureImage(int index) {

		// get filename
		PictureImage pictureImage = getPictureImage(index);
		if (pictureImage == null) {
			return false;
		}
		// The stored path is resolved against the app files directory, and the file is removed
		// before its row.
		File file = new File(mContext.getFilesDir(), pictureImage.getContentsPath());
		file.delete();

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int num = db.delete(LocalStorageDBHelper.TABLE_NAME, "id = " + index, null);
		db.close();
		// True only when exactly one row was removed.
		return (num == 1);
	}

}
