/*
 * Immutable pair of username and profile icon path, built directly or parsed from a JSON string.
 */
package jp.co.vellato.android.collon.model;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	
	private String mUsername;
	private String mProfileIconPath;
	
	public User(String username, String profileIconPath) {
		mUsername = username;
		mProfileIconPath = profileIconPath;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getProfileIconPath() {
		return mProfileIconPath;
	}
	
	/**
	 * Throws JSONException when the response is not a JSON object or lacks either the name or the
	 * image key.
	 */
	public static User createUser(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		
		String username = json.getString("name");
		String imagePath = json.getString("image");
		
		return new User(username, imagePath);
	}

}
