/*
 * Supplies the rows of a book ListView from an ArrayList<BookItem> that the adapter holds by
 * reference and does not copy. Each row is inflated from item_list_book the first time, then
 * recycled, with a ViewHolder stored as the row's tag so its child views are looked up once.
 * getView fills in the author with a coloured status label rendered through Html.fromHtml, then
 * the name and brief. It shows a latest-chapter line only for books whose finish value is not "1",
 * and hands the cover to ImageDownLoader.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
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

public class BookListBaseAdapter1 extends BaseAdapter
{
	private LayoutInflater inflater = null;
	private ArrayList<BookItem> arraylist = null;
	private ListView listview = null;
	
	/**
	 * Caches one row's child views: each getter calls findViewById on baseView only while its
	 * field is still null, then returns the cached view on every later call.
	 */
	class ViewHolder
	{
		private ImageView book_cover_iv = null;
		private TextView book_name_tv = null;
		private TextView book_info_tv = null;
		private TextView book_brief = null;
		private TextView book_chapterinfo_tv = null;
		private View baseView = null;
		
		public ViewHolder(View baseView)
		{
			this.baseView = baseView;
		}

		public ImageView getBook_cover_iv() {
			if (book_cover_iv == null)
				book_cover_iv = (ImageView)baseView.findViewById(R.id.item_list_book_covert);
			return book_cover_iv;
		}

		public TextView getBook_name_tv() {
			if (book_name_tv == null)
				book_name_tv = (TextView)baseView.findViewById(R.id.item_list_book_bookname);
			return book_name_tv;
		}

		public TextView getBook_info_tv() {
			if (book_info_tv == null)
				book_info_tv = (TextView)baseView.findViewById(R.id.item_list_book_info);
			return book_info_tv;
		}
		
		public TextView getBook_brief() {
			if (book_brief == null)
				book_brief = (TextView)baseView.findViewById(R.id.item_list_book_des);
			return book_brief;
		}
		
		public TextView getBook_chapterinfo_tv() {
			if (book_chapterinfo_tv == null)
				book_chapterinfo_tv = (TextView)baseView.findViewById(R.id.item_list_book_chapterinfo);
			return book_chapterinfo_tv;
		}
	}

	/**
	 * The list is kept as given, so later changes to it are seen by getCount and getView.
	 */
	public BookListBaseAdapter1(Context context, ListView listview, ArrayList<BookItem> arraylist) 
	{
		this.listview = listview;
		this.arraylist = arraylist;
		// The cast requires context to be an Activity; any other Context throws ClassCastException
		// here.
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
		// The id is the position itself, so an item's id changes whenever items before it are
		// added or removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null;
		// A null convertView means a new row: inflate it and attach a fresh holder as its tag.
		// Otherwise the row is recycled and its holder comes back from the tag.
		if (convertView == null) 
		{
			convertView = this.inflater.inflate(R.layout.item_list_book, null);
			
			holder = new ViewHolder(convertView);
			
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();
		
		// Hidden first because a recycled row may still show the chapter line of a previous
		// unfinished book; only the else branch below makes it visible again.
		holder.getBook_chapterinfo_tv().setVisibility(View.GONE);
		
        final BookItem bookItem = this.arraylist.get(position);

        String str_text = null;
        // Only a finish value of exactly "1" selects the black label. Any other value, for example
        // "0", gives the author, " | " and the green label, and also fills the chapter line.
        if (bookItem.getFinish().equals("1"))
        {
        	str_text = bookItem.getAuthor()+" | "+
        			"<font size=\"3\" color=\"black\">全本</font>";
        }
        else
        {
        	str_text = bookItem.getAuthor()+" | "+
        			"<font size=\"3\" color=\"#7CCD7C\">连载</font>";
        	
        	holder.getBook_chapterinfo_tv().setText("最新章节："+bookItem.getLast_chapter());
        	holder.getBook_chapterinfo_tv().setVisibility(View.VISIBLE);
        }
        
        // Html.fromHtml turns the font tags into styled text, so the status label is coloured
        // while the author stays plain.
        holder.getBook_info_tv().setText(Html.fromHtml(str_text));

        holder.getBook_name_tv().setText(bookItem.getName());
        
        holder.getBook_brief().setText(bookItem.getBrief());
        
        final String cover_url = bookItem.getCover_url();
        
        final ImageView book_cover_iv = holder.getBook_cover_iv();
        
        // Cover loading is handed to ImageDownLoader with the row's cached ImageView and the
        // bg_book_default drawable resource.
        ImageDownLoader.loadImage(cover_url, book_cover_iv, R.drawable.bg_book_default);

        return convertView;
	}

}
