/*
 * Binds each BookItem of a shared list to an inflated book row showing a cover, name, brief, and
 * an author line with a status label. Rows are recycled through a ViewHolder kept as the view's
 * tag, which looks each child view up once. Covers come from ImageDownLoader: a bitmap it returns
 * at once is shown directly; otherwise a default cover is shown until the listener finds the row
 * again by its URL tag.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.image.utils.ImageViewHelper;

import java.util.ArrayList;

public class RecommendThemeAdapter extends BaseAdapter{
	private ArrayList<BookItem> arraylist;
	private ListView listview;
	private LayoutInflater inflater=null;
	/**
	 * The context is cast to Activity to get its inflater, so it must be one; the list is kept by
	 * reference, so getCount follows its current size.
	 */
	public RecommendThemeAdapter(Context context,ListView listview,ArrayList<BookItem> arraylist){
		this.listview=listview;
		this.arraylist=arraylist;
		inflater=((Activity) context).getLayoutInflater();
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
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row gets a fresh holder stored as its tag, while a recycled row reuses its holder
		// and the child views that holder already found.
		if (convertView == null) {
			convertView=inflater.inflate(R.layout.item_list_book, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BookItem item=arraylist.get(position);
		ImageView book_cover_iv=holder.getBook_cover_iv();
		TextView book_name_tv=holder.getBook_name_tv();
		TextView book_info_tv=holder.getBook_info_tv();
		TextView book_brief=holder.getBook_brief();
		String str_text;
		// A finish value of exactly "1" picks the first label, and any other value picks the
		// second label in a different color; Html.fromHtml renders the font tags.
		if(item.getFinish().equals("1")){
			str_text=item.getAuthor()+" | "+"<font size=\"3\" color=\"black\">全本</font>";
		}else{
			str_text=item.getAuthor()+" | "+"<font size=\"3\" color=\"#7CCD7C\">连载</font>";
		}
		book_info_tv.setText(Html.fromHtml(str_text));
		book_name_tv.setText(item.getName());
		book_brief.setText(item.getBrief());
		String cover_url=item.getCover_url();
		// The cover URL tags the view so the async callback can find it again
		book_cover_iv.setTag(cover_url);
		// The listener looks the view up by URL rather than keeping book_cover_iv, because a
		// recycled row may have been retagged with another cover by the time the download ends;
		// then findViewWithTag misses and that row is left alone.
		Bitmap bitmap = ImageDownLoader.getInstance().downloadImage(cover_url, new ImageDownLoader.OnImageLoaderListener() {
			@Override
			public void onImageLoader(Bitmap bitmap, String url) {
				ImageView iv = (ImageView) listview.findViewWithTag(url);
				if (iv != null && bitmap != null) {
					iv.setImageBitmap(bitmap);
				}
			}
		});
		if(bitmap!=null){
			book_cover_iv.setImageBitmap(bitmap);
		}else{
			// The bundled default cover fills the slot while the real cover is loading.
			bitmap = ImageDownLoader.getInstance().loadImage(R.drawable.bg_book_default);
			if(bitmap!=null)
				ImageViewHelper.setImageData(bitmap, book_cover_iv, null, 0);
		}
		return convertView;
	}
	class ViewHolder{
		private View baseView;
		private ImageView book_cover_iv=null;
		private TextView book_name_tv=null;
		private TextView book_info_tv=null;
		private TextView book_brief=null;
		
		public ViewHolder(View baseView){
			this.baseView=baseView;
		}
		
		/**
		 * Each getter looks its child view up on first use and returns the cached view afterwards.
		 */
		public ImageView getBook_cover_iv(){
			if(book_cover_iv==null){
				book_cover_iv=(ImageView) baseView.findViewById(R.id.item_list_book_covert);
			}
			return book_cover_iv;
		}
		
		public TextView getBook_name_tv(){
			if(book_name_tv==null){
				book_name_tv=(TextView) baseView.findViewById(R.id.item_list_book_bookname);
			}
			return book_name_tv;
		}
		
		public TextView getBook_info_tv(){
			if(book_info_tv==null){
				book_info_tv=(TextView) baseView.findViewById(R.id.item_list_book_info);
			}
			return book_info_tv;
		}
		
		public TextView getBook_brief(){
			if(book_brief==null){
				book_brief=(TextView) baseView.findViewById(R.id.item_list_book_des);
			}
			return book_brief;
		}
	}
}
