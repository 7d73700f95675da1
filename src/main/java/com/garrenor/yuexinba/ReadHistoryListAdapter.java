/*
 * Binds ReadHistoryItem rows to the read-history list and can show a delete button on every row.
 * Rows are recycled through a ViewHolder kept in each view's tag. When delete mode is on, tapping
 * a row's button reports that row's position to OnDeleteListener, which decides what is removed.
 */
package com.garrenor.yuexinba;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.data.ReadHistoryItem;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.UiUtils;

import java.util.ArrayList;

public class ReadHistoryListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ListView listview;
	private ArrayList<ReadHistoryItem> arraylist;
	/**
	 * Read only in getView, so the caller must call notifyDataSetChanged after changing it for the
	 * rows to redraw.
	 */
	private boolean isShowDeleteBtn = false;
	private OnDeleteListener onDeleteListener = null;
	
	public ReadHistoryListAdapter(Context context, ListView listview, ArrayList<ReadHistoryItem> arraylist){
    	this.listview = listview;
    	this.arraylist = arraylist;
    	// The context must be an Activity, or this cast throws ClassCastException.
    	inflater = ((Activity) context).getLayoutInflater();
    }
	
	public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
		this.onDeleteListener = onDeleteListener;
	}


	@Override
	public int getCount() {
		return arraylist.size();
	}

	@Override
	public Object getItem(int position) {
		return arraylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it shifts whenever an earlier row is removed.
		return position;
	}
	
	public void setShowDeleteBtn(boolean flag){
		isShowDeleteBtn = flag;
	}
	
	public boolean isShowDeleteBtn(){
		return isShowDeleteBtn;
	}

	@SuppressLint({ "InflateParams", "SimpleDateFormat" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when no recycled view is offered. Otherwise the cached holder
		// avoids repeated findViewById calls.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_list_read_history, null);
			holder = new ViewHolder();
			holder.book_cover_iv = (ImageView) convertView.findViewById(R.id.item_list_book_covert);
			holder.book_name_tv = (TextView) convertView.findViewById(R.id.item_list_book_bookname);
			holder.book_author_tv = (TextView) convertView.findViewById(R.id.item_list_book_author);
			holder.read_time_tv = (TextView) convertView.findViewById(R.id.item_list_read_time);
			holder.btn_delete = (Button) convertView.findViewById(R.id.btn_delete);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		ReadHistoryItem item = (ReadHistoryItem) getItem(position);
		
		if(isShowDeleteBtn){
			holder.btn_delete.setVisibility(View.VISIBLE);
			// The listener is set again on each bind, so a recycled button reports the position it
			// currently shows rather than an earlier one.
			holder.btn_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onDeleteListener != null){
						onDeleteListener.onDelete(position);
					}
				}
			});
		}else{
			// INVISIBLE rather than GONE keeps the button's space, so row layout does not shift
			// when the mode toggles.
			holder.btn_delete.setVisibility(View.INVISIBLE);
		}
				
		holder.book_name_tv.setText(item.getName());
		holder.book_author_tv.setText(item.getAuthor());
		holder.read_time_tv.setText(UiUtils.ShowTime(item.getDate()));
		// The default cover is shown until the image at the cover URL is loaded.
		ImageDownLoader.loadImage(item.getCoverUrl(), holder.book_cover_iv, R.drawable.bg_book_default);
		
		return convertView;
	}
	
	class ViewHolder{
		private ImageView book_cover_iv;
		private TextView book_name_tv;
		private TextView book_author_tv;
		private TextView read_time_tv;
		private Button btn_delete;
	}
	
	public interface OnDeleteListener{
		/**
		 * The position is an index into the list given to the constructor.
		 */
		void onDelete(int position);
	}
}
