/*
 * Supplies the grid cells for a list of ShelfItem entries, each showing either a titled
 * placeholder or a cover image. getView reuses recycled cells through a ViewCache kept in the
 * cell's tag, then branches on the item's external value: 1 or 5 get a plain placeholder with the
 * name shown, and any other value hides the name and asks ImageDownLoader for the cover. The cover
 * URL is stored as the image view's tag so the download callback can find, through the grid,
 * whichever cell is currently bound to that URL.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.ui.ShelfCoverImageView;

import java.util.ArrayList;

//书架历史记录Adapter
public class ShelfHistoryAdapter extends BaseAdapter {
	private ArrayList<ShelfItem> bookinfoList;
	private LayoutInflater inflater;
	private GridView gridView;

	public ShelfHistoryAdapter(Context context, GridView v_gridView,ArrayList<ShelfItem> v_list) {
		gridView = v_gridView;
		bookinfoList = v_list;
		// The context is cast to Activity, so passing any other Context throws ClassCastException
		// here.
		inflater = ((Activity) context).getLayoutInflater();
	}

	public ArrayList<ShelfItem> getBookinfoList() {
		return bookinfoList;
	}

	/**
	 * Only swaps the list reference; no refresh of the grid is triggered here.
	 */
	public void setBookinfoList(ArrayList<ShelfItem> v_bookinfoList) {
		bookinfoList = v_bookinfoList;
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
		// The position doubles as the id, so ids shift whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache;
		
		if (convertView == null) {
			// A null convertView means no recycled cell is available, so a new one is inflated and
			// given its own ViewCache.
			convertView = inflater.inflate(R.layout.grid_img_txt_item2, null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}

		ShelfItem item = bookinfoList.get(position);
		TextView bookname_tv = viewCache.getBookname_tv();
		
		ShelfCoverImageView imageview = viewCache.getImageview();
		int external = item.getExternal();
		
		// External entries clear the image tag, so a download still pending for the URL this
		// recycled cell showed before no longer matches it.
		if (external == 1
				|| external ==5) {
			// external

			imageview.setTag(null);
			imageview.setBackgroundResource(R.drawable.bg_book_default_empty);
			bookname_tv.setText(item.getName());
			bookname_tv.setVisibility(View.VISIBLE);
		} else {
			bookname_tv.setVisibility(View.GONE);
			String cover_url = item.getCoverUrl();

			// The tag is set before the download request so the callback, whenever it runs, can
			// locate the cell by URL; a cell recycled to another book carries a different tag and
			// is skipped.
			imageview.setTag(cover_url);
			// load net image
			Bitmap bitmap = ImageDownLoader.getInstance().downloadImage(
					cover_url, new ImageDownLoader.OnImageLoaderListener() {
						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							if (gridView != null) {
								// find imgview
								ShelfCoverImageView d_view = (ShelfCoverImageView) gridView
										.findViewWithTag((String) url);

								if (d_view != null && bitmap != null) {
									d_view.setBackgroundDrawable(new BitmapDrawable(
											bitmap));
								}
							}
						}
					});
			// A non-null return means the bitmap was available at once; otherwise the default
			// cover stays until the callback delivers the image.
			if (bitmap != null) {
				imageview.setBackgroundDrawable(new BitmapDrawable(bitmap));
			} else {
				imageview.setBackgroundResource(R.drawable.bg_book_default);
			}

		}

		return convertView;
	}

	/**
	 * Looks each child view up lazily, at most once per inflated cell, so scrolling does not
	 * repeat findViewById.
	 */
	class ViewCache {
		private View baseView;
		private TextView bookname_tv;
		private ShelfCoverImageView imageview;
		public ViewCache(View v) {
			baseView = v;
		}

		public TextView getBookname_tv() {
			if (bookname_tv == null) {
				bookname_tv = (TextView) baseView
						.findViewById(R.id.grid_item_tv);
			}
			return bookname_tv;
		}

		public ShelfCoverImageView getImageview() {
			if (imageview == null) {
				imageview = (ShelfCoverImageView) baseView
						.findViewById(R.id.gird_item_iv);
			}
			return imageview;
		}

	}

}
