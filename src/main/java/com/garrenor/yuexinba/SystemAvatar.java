/*
 * Shows a grid of built-in avatar icons, and on a tap hands the tapped position back to the caller
 * as "avatarID" with RESULT_OK, then closes. Leaving through the title-bar button or the back key
 * finishes without setting a result, which Android reports as RESULT_CANCELED.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import cn.zalratec.main.R;

import com.garrenor.lib.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemAvatar extends SlideActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.system_avatar_grid);

		GridView grid = (GridView) findViewById(R.id.grid);
		SimpleAdapter adapter = getSimpleAdapter();
		if (adapter != null) {
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// The position is 0-based, so the first icon returns 0, even though each map
					// entry stores position + 1 as GRID_VIEW_ID.
					int avatarID=position;
					Intent i=new Intent();
					// This intent is only passed back through setResult and is never started, so
					// the target class is not launched.
					i.setClass(SystemAvatar.this, EditPersonInfo.class);
					i.putExtra("avatarID", avatarID);
					SystemAvatar.this.setResult(Activity.RESULT_OK, i);
					SystemAvatar.this.finish();
				}

			});
			grid.setSelector(R.drawable.selector_grey_bg);
		}
		final Button btn_back = (Button) this
				.findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SystemAvatar.this.finish();
				SystemAvatar.this.overridePendingTransition(
						R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		final LinearLayout layout_btn_back = (LinearLayout) this
				.findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// Consumes the back key itself and returns true; every other key returns false without
		// calling the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			this.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			b = true;
		}
		return b;
	}

	private SimpleAdapter getSimpleAdapter() {
		List<Map<String, Object>> grid = new ArrayList<Map<String, Object>>();
		// Leaves out the last two icons; for example, 10 entries in Config.avatar_icon give 8
		// cells at positions 0 to 7.
		for (int i = 0; i < Config.avatar_icon.length-2; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("GRID_VIEW_ID", i + 1);
			map.put("GRID_VIEW_IMG", Config.avatar_icon[i]);
			grid.add(map);
		}
		// Only GRID_VIEW_IMG is bound, to the item's image view; GRID_VIEW_ID is not shown.
		SimpleAdapter adapter = new SimpleAdapter(this, grid,
				R.layout.grid_img_item2, new String[] { "GRID_VIEW_IMG" },
				new int[] { R.id.gird_item_img });
		return adapter;
	}
}
