/*
 * Shows one child per adapter item in a vertical LinearLayout, without scrolling. updateListView
 * runs on setAdapter and on each change signalled through the registered observer. It hides extra
 * children, rebinds existing ones in place, and appends views for new positions. Each child gets a
 * click listener that forwards to OnItemClickListener with the adapter's item id.
 */
package com.garrenor.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class UnRollListView extends LinearLayout {

	private UnRollListAdapter adapter;

	private ViewGroup rootViewGroup;

	private DataSetObserver dataSetObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			super.onChanged();
			updateListView();
		}

	};

	private OnItemClickListener onItemClickListener = null;

	public UnRollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UnRollListView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.rootViewGroup = this;
		this.setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * Children are reused by index. Going from 5 items to 3 hides children 3 and 4 but keeps them,
	 * and going back to 5 shows and rebinds them. The view getView returns for an existing child
	 * is ignored, so the adapter has to fill the convertView it is given.
	 */
	private void updateListView() {
		ViewGroup viewGroup = rootViewGroup;
		if (adapter != null) {
			final int curViewCount = viewGroup.getChildCount();
			final int needViewCount = adapter.getCount();
			int i;
			if (needViewCount < curViewCount) {
				for (i = curViewCount -1 ; i >= needViewCount; i--) {
					viewGroup.getChildAt(i).setVisibility(View.GONE);
				}
			}
			for (i =0; i < needViewCount; i++) {
				final int position = i;
				if (i < curViewCount) {
					final View view = viewGroup.getChildAt(i);
					view.setVisibility(View.VISIBLE);
					adapter.getView(i, viewGroup.getChildAt(i), this);
					view.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (onItemClickListener != null) {
								// The listener is replaced on every rebind and reads
								// onItemClickListener at click time, so a listener set after
								// setAdapter still receives clicks.
								onItemClickListener.onItemClick(rootViewGroup, view, position, adapter.getItemId(position));
							}
						}
					});
				} else {
					final View view = adapter.getView(i, null, this);
					viewGroup.addView(view, i);
					view.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (onItemClickListener != null) {
								onItemClickListener.onItemClick(rootViewGroup, view, position, adapter.getItemId(position));
							}
						}
					});
				}
				
			}
		} else {
			// A null adapter removes every child, unlike a shrinking count, which only hides them.
			viewGroup.removeAllViews();
		}
	}

	public void setAdapter(final UnRollListAdapter adapter) {
		// Unregistering the old adapter first keeps its later changes from redrawing this list.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		if (this.adapter != null) {
			this.adapter.registerDataSetObserver(dataSetObserver);
		}
		updateListView();
	}
	

	public UnRollListAdapter getAdapter() {

		return adapter;
	}
	
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	
	public interface OnItemClickListener {

		void onItemClick(ViewGroup parent, View view, int position, long id);

	}

}
