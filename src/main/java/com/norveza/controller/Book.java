/*
 * Shows a list whose adapter always reports one row, the BookComment view built in onCreate.
 * getAdapter exposes that adapter to other code.
 */
package com.norveza.controller;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.norveza.base.ActivityBase;

/** A book's page: its sections in a list, the comments last. */
public class Book extends ActivityBase {
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final BookComment comment = new BookComment(this);
		adapter = new BaseAdapter() {
			public int getCount() {
				return 1;
			}

			public Object getItem(int position) {
				return comment;
			}

			public long getItemId(int position) {
				return position;
			}

			// Returns the same view for the single row and ignores convertView, because the view
			// is created once and lasts as long as the screen.
			public View getView(int position, View convertView, ViewGroup parent) {
				return comment;
			}
		};
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		setContentView(list);
	}

	public BaseAdapter getAdapter() {
		return adapter;
	}
}
