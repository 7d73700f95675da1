/*
 * Shows one grid cell per ShareItem, in list order, with the item's icon and name. setAppList
 * swaps the list and makes the grid redraw, and getView reuses any cell the grid hands back.
 */
package com.garrenor.share;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalratec.main.R;

import java.util.ArrayList;

/**
 * The share grid's cells, in list order (ShareDialog's click handler indexes its own list by the
 * position): each shows the item's icon and name in the given item layout.
 */
public class ShareListAdapter extends BaseAdapter {
	private Activity activity;
	private GridView gridView;
	private int itemLayoutId;
	private ArrayList<ShareItem> appList = new ArrayList<ShareItem>();

	public ShareListAdapter(Activity activity, GridView gridView, int itemLayoutId) {
		this.activity = activity;
		this.gridView = gridView;
		this.itemLayoutId = itemLayoutId;
	}

	public void setAppList(ArrayList<ShareItem> list) {
		// A null list becomes an empty one, so getCount gives 0 and getView is never asked for a
		// cell.
		appList = list == null ? new ArrayList<ShareItem>() : list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return appList.size();
	}

	@Override
	public Object getItem(int position) {
		return appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Passing the grid with attachToRoot false lets the layout's parameters fit the grid
			// while the grid adds the cell itself.
			convertView = activity.getLayoutInflater().inflate(itemLayoutId, gridView, false);
		}
		ShareItem item = appList.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.share_app_icon);
		TextView name = (TextView) convertView.findViewById(R.id.share_app_name);
		icon.setImageResource(item.getIconId());
		name.setText(item.getName());
		return convertView;
	}
}
