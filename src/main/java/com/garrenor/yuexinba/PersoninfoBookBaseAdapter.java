/*
 * Binds each PersoninfoBookinfo of the caller's list to a grid cell by position, taking the count
 * straight from the list's size, so the list must not be null.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;

import java.util.ArrayList;

/**
 * One page of a person's books in Personinfo: the cover with the book name under it. As in
 * ShelfHistoryAdapter, the grid is kept so a cover that arrives later finds its image view by
 * the cover URL set as the view's tag.
 */
public class PersoninfoBookBaseAdapter extends BaseAdapter {
	private ArrayList<PersoninfoBookinfo> bookinfoList;
	private LayoutInflater inflater;
	private GridView gridView;

	public PersoninfoBookBaseAdapter(Context context, GridView v_gridView,
			ArrayList<PersoninfoBookinfo> v_list) {
		gridView = v_gridView;
		bookinfoList = v_list;
		// The context is cast to Activity, so passing any other Context throws ClassCastException
		// here.
		inflater = ((Activity) context).getLayoutInflater();
	}

	@Override
	public int getCount() {
		return bookinfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return bookinfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell may still show another book, so the name and cover below are set on
		// every call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_img_txt_item, null);
		}
		PersoninfoBookinfo item = bookinfoList.get(position);
		TextView bookname_tv = (TextView) convertView.findViewById(R.id.grid_item_tv);
		ImageView cover_iv = (ImageView) convertView.findViewById(R.id.gird_item_iv);
		bookname_tv.setText(item.getBookname());

		String cover_url = item.getCover_url();
		// The tag is set before the download starts so the callback can find this cell; once a
		// recycled cell is tagged with a new URL, a late bitmap for the old URL no longer matches
		// this cell.
		cover_iv.setTag(cover_url);
		Bitmap bitmap = ImageDownLoader.getInstance().downloadImage(cover_url,
				new ImageDownLoader.OnImageLoaderListener() {
					@Override
					public void onImageLoader(Bitmap bitmap, String url) {
						if (gridView != null && bitmap != null) {
							ImageView d_view = (ImageView) gridView.findViewWithTag(url);
							if (d_view != null) {
								d_view.setImageBitmap(bitmap);
							}
						}
					}
				});
		// A null return shows the default cover until the listener, if it receives a bitmap,
		// replaces it in the cell still tagged with that URL.
		if (bitmap != null) {
			cover_iv.setImageBitmap(bitmap);
		} else {
			cover_iv.setImageResource(R.drawable.bg_book_default);
		}
		return convertView;
	}
}
