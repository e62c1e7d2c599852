/*
 * Feeds the canned chat lines in TawleActivity.chats to a list, one simple_list_item_1 row each.
 * The first two characters of each entry give the item id, and the rest is the row text. chats is
 * filled in TawleActivity.onCreate, so the adapter can only work after that has run.
 */
package com.meldadex.fil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The canned chat lines without their two-digit codes. An item's id is its code.
 */
public class Adapter_ChatList extends BaseAdapter {
	private Context context;

	public Adapter_ChatList(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return TawleActivity.chats.length;
	}

	@Override
	public Object getItem(int position) {
		return TawleActivity.chats[position].substring(2);
	}

	@Override
	public long getItemId(int position) {
		// For an entry "12Nice move", getItem gives "Nice move" and this gives 12. A code with a
		// leading zero, such as "07", parses to 7.
		return Integer.parseInt(TawleActivity.chats[position].substring(0, 2));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText((String) getItem(position));
		return convertView;
	}
}
