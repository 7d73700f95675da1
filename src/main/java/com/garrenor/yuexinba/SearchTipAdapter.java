package com.garrenor.yuexinba;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalratec.main.R;

import java.util.List;

/**
 * One row per word, for BookSearch's tip list and its search history. The list is the caller's
 * own: getItems() hands it back, so a caller that changes it and calls notifyDataSetChanged sees
 * the change.
 */
public class SearchTipAdapter extends BaseAdapter {
	private List<String> items;
	private LayoutInflater inflater;

	public SearchTipAdapter(Context context, List<String> list) {
		items = list;
		inflater = LayoutInflater.from(context);
	}

	public List<String> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_search_list, null);
		}
		TextView keyword_tv = (TextView) convertView.findViewById(R.id.keyword_txt);
		keyword_tv.setText(items.get(position));
		return convertView;
	}
}
