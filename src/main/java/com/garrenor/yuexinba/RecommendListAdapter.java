/*
 * Binds a list of RecommendBookInfo entries to list rows, each showing a cover, a book name and a
 * line of info. getView reuses rows through a ViewHolder kept in each row's tag, and it tags the
 * cover ImageView with its URL. The image downloader either returns a bitmap at once or calls back
 * later. The callback finds the ImageView in the ListView by that URL tag, so a row recycled for
 * another book does not get the wrong cover.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.image.utils.ImageDownLoader.OnImageLoaderListener;
import com.garrenor.image.utils.ImageViewHelper;

import java.util.ArrayList;

public class RecommendListAdapter extends BaseAdapter {
	
	private ListView listview;
	private ArrayList<RecommendBookInfo> arraylist=null;
	private LayoutInflater inflater=null;
	
	/**
	 * The context must be an Activity, because the inflater is taken from it by a cast. The list
	 * is kept by reference, so getCount and getView read whatever it holds when they are called.
	 */
	public RecommendListAdapter(Context context,ListView listview,ArrayList<RecommendBookInfo> arraylist) {
		super();
		this.listview=listview;
		this.arraylist=arraylist;
		this.inflater=((Activity)context).getLayoutInflater();
	}

	public int getCount() {
		return this.arraylist.size();
	}

	public Object getItem(int position) {
		return this.arraylist.get(position);
	}

	/**
	 * The position doubles as the id, so an item's id changes when the list changes order.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.item_list_recommend, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		RecommendBookInfo item = this.arraylist.get(position);
		
		final ImageView book_cover_iv = viewHolder.getBook_cover_iv();
		TextView book_name_tv=viewHolder.getBook_name_tv();
		TextView book_info_tv=viewHolder.getBook_info_tv();
		
		book_name_tv.setText(item.getBookname());
		book_info_tv.setText(item.getBookinfo());
		String cover_url=item.getCover_url();
		// The tag is set before the download starts so the callback can find this view. When the
		// row is reused for another book its tag changes, and the old URL no longer matches.
		book_cover_iv.setTag(cover_url);
		
		Bitmap bitmap=ImageDownLoader.getInstance().downloadImage(cover_url, new OnImageLoaderListener() {
			public void onImageLoader(Bitmap bitmap, String url) {
				// This is null when no row in the list still carries this URL, and in that case
				// the bitmap is dropped.
				ImageView iv_cover=(ImageView)listview.findViewWithTag(url);
				if(iv_cover == null)
					return;
				if(bitmap != null)
					iv_cover.setImageBitmap(bitmap);
			}
		});

		// A bitmap returned at once is shown directly; otherwise the default cover stays until the
		// callback arrives.
		if (bitmap != null) {
	    	book_cover_iv.setImageBitmap(bitmap);	    	
	    } else { 
	    	// 加载默认封面
			Bitmap bitmapTmp = ImageDownLoader.getInstance().loadImage(R.drawable.bg_book_default);
			if (bitmapTmp != null) {
		    	ImageViewHelper.setImageData(bitmapTmp, book_cover_iv, null, 0);			
			}
	    }
	    
		return convertView;
	}
	
	
	/**
	 * Finds each child view on first use and keeps it, so a reused row calls findViewById at most
	 * once per view.
	 */
	class ViewHolder {
		private View baseView;
		private ImageView book_cover_iv;
		private TextView book_name_tv;
		private TextView book_info_tv;
		public ViewHolder(View baseView) {
			this.baseView = baseView;
		}
		public ImageView getBook_cover_iv() {
			if (this.book_cover_iv == null) {
				this.book_cover_iv = (ImageView) this.baseView.findViewById(R.id.item_list_book_covert);
			}
			return this.book_cover_iv;
		}
		public TextView getBook_name_tv(){
			if(this.book_name_tv == null){
				this.book_name_tv=(TextView)this.baseView.findViewById(R.id.item_list_book_name);
			}
			return this.book_name_tv;
		}
		public TextView getBook_info_tv(){
			if(this.book_info_tv == null){
				this.book_info_tv=(TextView)this.baseView.findViewById(R.id.item_list_book_info);
			}
			return this.book_info_tv;
		}
	}

}
