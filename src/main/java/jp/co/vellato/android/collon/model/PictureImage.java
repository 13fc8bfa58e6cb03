/*
 * PictureImage models one image, built from a server JSON object by the createPictureImage
 * overloads. The two richer overloads first run the base parser, then attach a Favor looked up by
 * server id, or a local file name. Timestamps are kept as raw server strings, and each getter
 * converts them through formatDate on every call. The JSON id goes into mServerId, not mId.
 */
package jp.co.vellato.android.collon.model;

import android.net.ParseException;
import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureImage {
	
	/**
	 * The JSON factories never set this, so it stays 0 unless the id constructor or setId is used.
	 */
	private int mId;
	private String mTitle;
	private String mContentsPath;
	/**
	 * Both timestamps hold the raw server form; only the getters turn them into local display
	 * text.
	 */
	private String mUpdatedAt;
	private String mCreatedAt;
	private int mContentsSize;
	private String mContentType;
	private String mShareKey;
	private Favor mFavor;
	// ローカルのパス
	private String mLocalFilename;
	private int mServerId;
	private int mFavorCount;
	
	private User mUser;
	
	public PictureImage(){}
	
	public PictureImage(int id) {
		mId = id;
	}

	public String getContentsPath() {
		return mContentsPath;
	}

	public void setContentsPath(String contentsPath) {
		mContentsPath = contentsPath;
	}

	public final int getId() {
		return mId;
	}

	public final void setId(int id) {
		mId = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}
	
	/**
	 * Converts from GMT to device time, so 01:27:31 from the server reads 10:27:31 on a device at
	 * GMT+9; null stays null, and unparseable text gives an empty string.
	 */
	public String getCreatedAt() {
		return formatDate(mCreatedAt);
	}

	public void setCreatedAt(String createdAt) {
		mCreatedAt = createdAt;
	}
	
	public String getUpdatedAt() {
		return formatDate(mUpdatedAt);
	}

	public void setUpdatedAt(String updatedAt) {
		this.mUpdatedAt = updatedAt;
	}

	public int getContentsSize() {
		return mContentsSize;
	}

	public void setContentsSize(int contentsSize) {
		mContentsSize = contentsSize;
	}

	public String getContentType() {
		return mContentType;
	}

	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	public int getFavorCount() {
		return mFavorCount;
	}

	public void setFavorCount(int favorCount) {
		mFavorCount = favorCount;
	}

	public String getShareKey() {
		return mShareKey;
	}

	public void setShareKey(String shareKey) {
		mShareKey = shareKey;
	}

	public Favor getFavor() {
		return mFavor;
	}

	public void setFavor(Favor favor) {
		mFavor = favor;
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		mUser = user;
	}

	public String getLocalFilename() {
		return mLocalFilename;
	}

	public void setLocalFilename(String localFilename) {
		mLocalFilename = localFilename;
	}

	public int getServerId() {
		return mServerId;
	}

	public void setServerId(int serverId) {
		mServerId = serverId;
	}

	/**
	 * A missing required key makes the matching getInt or getString throw JSONException; only user
	 * may be absent. Favor is cleared here and the local file name is left unset, for the other
	 * overloads to fill in.
	 */
	public static PictureImage createPictureImage(JSONObject json) throws JSONException {
		if (json == null) return null;
		
		PictureImage image = new PictureImage();
		
		/*
		 * 	json form
		 * {
  "id": 13,
  "title": "aaaa",
  "content_url": "path",
  "content_file_size": 20,
  "updated_at": "2013-07-12T01:27:31",
  "created_at": "2013-07-12T01:27:31",
  "content_content_type": "image/jpeg",
  "favor_count": 20,
  "share_key": "afemfaffsfmkmlfasf",
  "user": {
    "name": "name",
    "image": "image path"
  }
  
}
		 */
		
		image.setServerId(json.getInt("id"));
		image.setTitle(json.getString("title"));
		image.setContentsPath(json.getString("content_url"));
		image.setContentsSize(json.getInt("content_file_size"));
		image.setUpdatedAt(json.getString("updated_at"));
		image.setCreatedAt(json.getString("created_at"));
		image.setContentType(json.getString("content_content_type"));
		image.setFavorCount(json.getInt("favor_count"));
		image.setShareKey(json.getString("share_key"));
		image.setFavor(null);
		
		// Without a user key the image has no user, but a user object that lacks name or image
		// throws.
		if (!json.has("user")) {
			image.setUser(null);
		} else {
			JSONObject userJson = json.getJSONObject("user");
			User user = new User(userJson.getString("name"), userJson.getString("image"));
			image.setUser(user);
		}
		
		return image;
		
	}
	
	/**
	 * Favors are keyed by server id, so the base parse must run before the lookup. favors must not
	 * be null unless json is null.
	 */
	public static PictureImage createPictureImage(JSONObject json, SparseArray<Favor> favors) throws JSONException {
		if (json == null) return null;
		
		PictureImage image = createPictureImage(json);
		
		// An id absent from the array gives null, which leaves the image with no favor.
		Favor favor = favors.get(image.getServerId());
		image.setFavor(favor);
		
		return image;

	}
	
	/**
	 * Same parse as the base overload, with the caller's local path stored unchanged.
	 */
	public static PictureImage createPictureImage(JSONObject json, String localPath) throws JSONException {
		if (json == null) return null;
		
		PictureImage image = createPictureImage(json);
		
		// ローカルのパスをセット
		image.setLocalFilename(localPath);
		
		return image;
	}

    /**
     * Parses the server pattern in GMT and formats it as yyyy/MM/dd HH:mm:ss in the device's
     * default zone. Both formatters are built fresh on each call. A parse failure is printed and
     * turns into an empty string rather than an exception.
     */
    private static synchronized String formatDate(String dateStr) {
        if (dateStr == null) return null;
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        // Without GMT the server time would be read in the device zone, and the displayed time
        // would not be shifted.
        serverFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = serverFormat.parse(dateStr);
            SimpleDateFormat localFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            localFormat.setTimeZone(TimeZone.getDefault());
            return localFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        return "";
    }
	
}
