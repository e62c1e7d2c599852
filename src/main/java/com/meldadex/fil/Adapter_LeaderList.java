/*
 * Keeps the leaderboard rows in one growing JSONArray. concatArray appends each page as it loads,
 * and clearData starts over. Both notify the list so that it redraws. A row's rank comes from its
 * position plus one, not from the data, so rows must be appended in rank order.
 */
package com.meldadex.fil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Leaderboard rows: rank, username and points of each player in the pages loaded so far.
 */
public class Adapter_LeaderList extends BaseAdapter {
	private Context context;
	/**
	 * Starts empty, so getCount is 0 until the first page arrives.
	 */
	private JSONArray data = new JSONArray();

	public Adapter_LeaderList(Context context) {
		this.context = context;
	}

	/**
	 * Copies element by element, so earlier pages stay first. An empty page only triggers a
	 * redraw.
	 */
	public void concatArray(JSONArray a) {
		for (int i = 0; i < a.length(); i++) {
			data.put(a.opt(i));
		}
		notifyDataSetChanged();
	}

	public void clearData() {
		data = new JSONArray();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		return data.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.leaderrow, parent, false);
		}
		// optString gives an empty string for a missing username or points key, so such a row
		// shows blank cells.
		JSONObject o = (JSONObject) getItem(position);
		((TextView) convertView.findViewById(R.id.rank)).setText("" + (position + 1));
		((TextView) convertView.findViewById(R.id.username)).setText(o.optString("username"));
		((TextView) convertView.findViewById(R.id.points)).setText(o.optString("points"));
		return convertView;
	}
}
