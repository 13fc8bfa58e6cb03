/*
 * Read-only record of one favorite, linking a user to a picture image with an id and server
 * timestamps, built from JSON by createFavor.
 */
package jp.co.vellato.android.collon.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Favor {
	private int mId;
	private String mCreatedAt;
	private int mPictureImageId;
	private String mUpdatedAt;
	private int mUserId;
	public Favor(int id, String createdAt, int pictureImageId, String updatedAt,
			int userId) {
		super();
		mId = id;
		mCreatedAt = createdAt;
		mPictureImageId = pictureImageId;
		mUpdatedAt = updatedAt;
		mUserId = userId;
	}
	public int getId() {
		return mId;
	}
	public String getCreatedAt() {
		return mCreatedAt;
	}
	public int getPictureImageId() {
		return mPictureImageId;
	}
	public String getUpdatedAt() {
		return mUpdatedAt;
	}
	public int getUserId() {
		return mUserId;
	}
	/**
	 * Reads snake_case keys; getInt and getString throw JSONException when a key is missing, and
	 * the timestamps stay unparsed strings.
	 */
	public static Favor createFavor(JSONObject obj) throws JSONException{
		return new Favor(
			obj.getInt("id"),
			obj.getString("created_at"),
			obj.getInt("picture_image_id"),
			obj.getString("updated_at"),
			obj.getInt("user_id")
		 );

	}
}
