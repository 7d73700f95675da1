/*
 * Supplies search result rows for a book ListView from an ArrayList<BookItem> and the list of
 * search keywords. Rows are inflated once and recycled through a ViewHolder tag. getView
 * highlights each keyword in the author and the book name by inserting red font tags with
 * HintString, then renders both through Html.fromHtml. It also adds the finished or ongoing label,
 * an optional latest-chapter line, the brief and a cover loaded by ImageDownLoader. Both lists are
 * held by reference, so the caller's changes to either list reach later getView calls.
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

public class BookSearchListBaseAdapter extends BaseAdapter
{
	private LayoutInflater inflater = null;
	private ArrayList<BookItem> arraylist = null;
	private ArrayList<String> keyWords_list = null;
	private ListView listview = null;
	
	/**
	 * Caches the row's child views, each found with findViewById the first time it is requested.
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

	public BookSearchListBaseAdapter(Context context, ListView listview, ArrayList<BookItem> arraylist, ArrayList<String> keyWords_list) 
	{
		this.listview = listview;
		this.arraylist = arraylist;
		this.keyWords_list = keyWords_list;
		// The context must be an Activity, or the cast throws ClassCastException.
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
		// Ids are positions, so they shift when results change.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = this.inflater.inflate(R.layout.item_list_book, null);
			
			holder = new ViewHolder(convertView);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		final BookItem bookItem = this.arraylist.get(position);

        // Cleared on every call because a recycled row may still hold the chapter line from an
        // earlier ongoing book.
        holder.getBook_chapterinfo_tv().setVisibility(View.GONE);
        
        String str_text = bookItem.getAuthor();
        // The author is highlighted before the status label is appended, so keywords are matched
        // only against the author text.
        str_text = HintString(str_text);
        
        // A finish value of "1" gets the black label. Any other value gets the green label and a
        // visible latest-chapter line.
        if (bookItem.getFinish().equals("1"))
        {
        	str_text = str_text+" | "+
        			"<font size=\"3\" color=\"black\">全本</font>";
        }
        else
        {
        	str_text = str_text+" | "+
        			"<font size=\"3\" color=\"#7CCD7C\">连载</font>";
        	
        	holder.getBook_chapterinfo_tv().setText("最新章节：" + bookItem.getLast_chapter());
        	holder.getBook_chapterinfo_tv().setVisibility(View.VISIBLE);
        }
        
        holder.getBook_info_tv().setText(Html.fromHtml(str_text));

        String bookname = bookItem.getName();
        bookname = HintString(bookname);
        // The name is now parsed as HTML so its inserted font tags render in red. With keyword
        // "三", the name "三体" becomes the red "三" followed by plain "体".
        holder.getBook_name_tv().setText(Html.fromHtml(bookname));
        
        // The brief is set as plain text and gets no keyword highlighting.
        holder.getBook_brief().setText(bookItem.getBrief());
        
        final String cover_url = bookItem.getCover_url();
        ImageDownLoader.loadImage(cover_url, holder.getBook_cover_iv(), R.drawable.bg_book_default);
        return convertView;
	}
	
	// Wraps every search keyword found in str in a red font tag
	private String HintString(String str)
	{
		// Keywords are applied in list order, each replacing every occurrence in the string
		// already produced by the earlier ones.
		for (int i=0; i<keyWords_list.size(); i++)
		{
			// A keyword whose replacement throws, such as a null entry, is skipped, and the string
			// keeps its state from before that keyword.
			try
			{
				String str_temp = "<font size=\"3\" color=\"red\">"+keyWords_list.get(i)+"</font>";
				str = str.replace(keyWords_list.get(i), str_temp);
			}
			catch (Throwable e)
			{
			}
		}
		return str;
	}

}
