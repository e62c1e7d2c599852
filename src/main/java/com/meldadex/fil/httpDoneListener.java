package com.meldadex.fil;

import org.json.JSONObject;

public interface httpDoneListener {
	/**
	 * jsonvalues is null when the fetch failed or its answer is not JSON.
	 */
	void onHttpDone(JSONObject jsonvalues, String rawResult, String previousCommandData);
}
