/*
 * Runs one GET per instance. doInBackground reads the whole body as UTF-8 and returns null on any
 * failure. onPostExecute then tries to parse the body as JSON. It calls the listener with the
 * parsed object, the raw text and the requested URL.
 */
package com.meldadex.fil;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * GETs a URL off the UI thread, then hands the answer, parsed as JSON when it is, to the listener
 * on the UI thread.
 */
public class httpToJSON extends AsyncTask<String, Void, String> {
	private httpDoneListener listener;
	private String url;

	public httpToJSON(TawleActivity activity, httpDoneListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... urls) {
		// The URL is recorded here and handed back as the listener's third argument.
		url = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read each time out after 10 s; a timeout ends in a null result.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, and the loop stops on any value not above
			// zero.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String rawResult) {
		JSONObject json = null;
		try {
			// A null or non-JSON body throws here and leaves json null, while rawResult still
			// carries the text.
			json = new JSONObject(rawResult);
		} catch (Exception e) {}
		listener.onHttpDone(json, rawResult, url);
	}
}
