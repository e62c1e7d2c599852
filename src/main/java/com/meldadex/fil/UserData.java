/*
 * Keeps a player's level, read as a string from the data object.
 */
package com.meldadex.fil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData {
	String level;

	public UserData(JSONObject data) throws JSONException {
		level = data.getString("level");
	}
}
