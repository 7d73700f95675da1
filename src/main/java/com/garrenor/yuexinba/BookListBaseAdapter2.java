/*
 * Supplies the rows of a ranked book list from an ArrayList<BookItem>, recycling rows through a
 * ViewHolder tag whose getters find each child view once. Row content matches the plain book list:
 * author with a coloured status label, name, brief, an optional latest-chapter line and a cover
 * loaded by ImageDownLoader. It also fills a rank field. The first three positions get the
 * top_list_top1 to top_list_top3 drawables with no text, and every later position gets its 1-based
 * number as text. Because rows are reused, every field that can differ between books is reset on
 * each getView call before it is set.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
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

import java.util.ArrayList;

public class BookListBaseAdapter2 extends BaseAdapter
{
	private LayoutInflater inflater = null;
	/**
	 * Kept so getView can load the rank badge drawables from the context's resources.
	 */
	private Context mContext = null;
	private ArrayList<BookItem> arraylist = null;
	private ListView listview = null;
	
	/**
	 * Caches one row's child views, each looked up with findViewById on first request and reused
	 * afterwards.
	 */
	class ViewHolder
	{
		private ImageView book_cover_iv = null;
		private TextView book_name_tv = null;
		private TextView book_top_number = null;
		private TextView book_info_tv = null;
		private TextView book_brief = null;
		private TextView book_chapterinfo_tv = null;
		private View baseView = null;
		
		public ViewHolder(View baseView)
		{
			this.book_cover_iv = null;
			this.book_name_tv = null;
			this.book_top_number = null;
			this.book_info_tv = null;
			this.book_brief = null;
			this.book_chapterinfo_tv = null;
			this.baseView = baseView;
		}

		public ImageView getBook_cover_iv() {
			if (this.book_cover_iv == null)
				this.book_cover_iv = (ImageView)this.baseView.findViewById(R.id.item_list_book_covert);
			return this.book_cover_iv;
		}

		public TextView getBook_name_tv() {
			if (this.book_name_tv == null)
				this.book_name_tv = (TextView)this.baseView.findViewById(R.id.item_list_book_bookname);
			return this.book_name_tv;
		}

		public TextView getBook_top_number() {
			if (this.book_top_number == null)
				this.book_top_number = (TextView)this.baseView.findViewById(R.id.item_list_book_top_number);
			return this.book_top_number;
		}
		
		public TextView getBook_info_tv() {
			if (this.book_info_tv == null)
				this.book_info_tv = (TextView)this.baseView.findViewById(R.id.item_list_book_info);
			return this.book_info_tv;
		}
		
		public TextView getBook_brief() {
			if (this.book_brief == null)
				this.book_brief = (TextView)this.baseView.findViewById(R.id.item_list_book_des);
			return this.book_brief;
		}
		
		public TextView getBook_chapterinfo_tv() {
			if (this.book_chapterinfo_tv == null)
				this.book_chapterinfo_tv = (TextView)this.baseView.findViewById(R.id.item_list_book_chapterinfo);
			return this.book_chapterinfo_tv;
		}
	}

	public BookListBaseAdapter2(Context context, ListView listview, ArrayList<BookItem> arraylist) 
	{
		this.mContext = context;
		this.listview = listview;
		this.arraylist = arraylist;
		// The cast requires context to be an Activity, or construction fails with
		// ClassCastException.
		this.inflater = ((Activity)context).getLayoutInflater();
	}

	public int getCount() 
	{
		return this.arraylist.size();
	}

	public Object getItem(int position) 
	{
		return this.arraylist.get(position);
	}

	public long getItemId(int position) 
	{
		// Ids equal positions, so they are not stable when the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder viewholder = null;
		// A new row is inflated and tagged with its holder. A recycled row reuses the holder
		// already in its tag, whose cached views belong to that same row.
		if (convertView == null) 
		{
			convertView = this.inflater.inflate(R.layout.item_list_book, null);
			
			viewholder = new ViewHolder(convertView);
			
			convertView.setTag(viewholder);
		}
		else
			viewholder = (ViewHolder)convertView.getTag();
		
        final BookItem bookItem = this.arraylist.get(position);
        
        // Reset before the finish test because a recycled row may still show another book's
        // chapter line.
        viewholder.getBook_chapterinfo_tv().setVisibility(View.GONE);
        String str_text = null;
        // Only a finish value of "1" is treated as finished. Every other value shows the green
        // label and the latest chapter line.
        if (bookItem.getFinish().equals("1"))
        {
        	str_text = bookItem.getAuthor()+" | "+
        			"<font size=\"3\" color=\"black\">全本</font>";
        }
        else
        {
        	str_text = bookItem.getAuthor()+" | "+
        			"<font size=\"3\" color=\"#7CCD7C\">连载</font>";
        	
        	viewholder.getBook_chapterinfo_tv().setText("最新章节："+bookItem.getLast_chapter());
        	viewholder.getBook_chapterinfo_tv().setVisibility(View.VISIBLE);
        }
        
        viewholder.getBook_info_tv().setText(Html.fromHtml(str_text));

        viewholder.getBook_name_tv().setText(bookItem.getName());
        
        viewholder.getBook_brief().setText(bookItem.getBrief());
        
        // Made visible on every call so the rank field shows whatever state the recycled row was
        // left in.
        viewholder.getBook_top_number().setVisibility(View.VISIBLE);
        // Clears any badge and number left on a recycled row before choosing this position's badge.
        viewholder.getBook_top_number().setCompoundDrawables(null, null, null, null);
        viewholder.getBook_top_number().setText("");
        if (position == 0)
        {
        	Drawable back = mContext.getResources().getDrawable(R.drawable.top_list_top1);
        	// setCompoundDrawables draws nothing for a drawable without bounds, so each badge is
        	// sized to its minimum width and height first.
        	back.setBounds(0, 0, back.getMinimumWidth(), back.getMinimumHeight());
        	viewholder.getBook_top_number().setCompoundDrawables(back, null, null, null);
        }
        else if (position == 1)
        {
        	Drawable back = mContext.getResources().getDrawable(R.drawable.top_list_top2);
        	back.setBounds(0, 0, back.getMinimumWidth(), back.getMinimumHeight());
        	viewholder.getBook_top_number().setCompoundDrawables(back, null, null, null);
        }
        else if (position == 2)
        {
        	Drawable back = mContext.getResources().getDrawable(R.drawable.top_list_top3);
        	back.setBounds(0, 0, back.getMinimumWidth(), back.getMinimumHeight());
        	viewholder.getBook_top_number().setCompoundDrawables(back, null, null, null);
        }
        else
        {
        	// Positions from 3 on show a number instead of a badge: position 3 shows "4" and
        	// position 10 shows "11".
        	viewholder.getBook_top_number().setText(""+(position+1));
        }
        
        final String cover_url = bookItem.getCover_url();
        // The cover ImageView comes from the holder cache, and bg_book_default is passed along as
        // the default drawable resource.
        ImageDownLoader.loadImage(cover_url, viewholder.getBook_cover_iv(), R.drawable.bg_book_default);

        return convertView;
	}

}
