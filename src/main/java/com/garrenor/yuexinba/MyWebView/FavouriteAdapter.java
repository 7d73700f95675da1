/*
 * Gives a ListView a view of the shared list: the count, the items and the ids are read from it on
 * every call. Changes the activity makes to the list therefore appear once the adapter is told
 * that its data changed.
 */
package com.garrenor.yuexinba.MyWebView;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalratec.main.R;

import java.util.ArrayList;

/**
 * Rows of FavouriteActivity's history and bookmark lists: the page title over its URL. The list is
 * FavouriteActivity's own, which appends each further page to it.
 */
public class FavouriteAdapter extends BaseAdapter {
	private ArrayList<WebUrlItem> list;
	private LayoutInflater inflater;

	public FavouriteAdapter(ArrayList<WebUrlItem> list, Activity activity) {
		this.list = list;
		inflater = activity.getLayoutInflater();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the item's own getId value, not its position.
		return list.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; both texts are set again on every call, so no old
		// text remains.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_url_favourite, null);
		}
		WebUrlItem item = list.get(position);
		TextView title_tv = (TextView) convertView.findViewById(R.id.tv_title);
		TextView url_tv = (TextView) convertView.findViewById(R.id.tv_url);
		title_tv.setText(item.getName());
		url_tv.setText(item.getUrl());
		return convertView;
	}
}
