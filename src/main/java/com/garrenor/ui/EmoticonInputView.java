/*
 * Chat input bar combining a text field, an emoticon panel paged in a ScrollLayout, a send button
 * and an image button. Tapping a grid cell maps the page and position to an index into Config's
 * emoticon tables, appends an inline image to the field, and records the emoticon's text code and
 * drawable id in two parallel lists, which are also handed to a SmileListWatcher on the field. On
 * send, each object replacement character in the field is replaced by the next recorded text code,
 * giving the plain-text message passed to the listener. The page indicator row is rebuilt whenever
 * the panel's page changes.
 */
package com.garrenor.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import cn.zalratec.main.R;

import com.garrenor.lib.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmoticonInputView extends LinearLayout {
	private Button chat_smile_btn = null;
	private EditText chat_content_et = null;
	private Button chat_send_btn = null;
	private RelativeLayout chat_smile_panel_re = null;

	private Context mContext;

	private ScrollLayout chat_smile_st = null;
	private LinearLayout layout_smile_bottom = null;
	
	private OnInputViewClickListener onInputViewClickListener;
	
	// /表情显示
	private int smile_page_count = 0;
	private int smile_totalnum = Config.smile_drawable_id.length;
	/**
	 * 21 cells per page, which is three rows of the seven-column grid.
	 */
	private int numOfPage = 21;
	/**
	 * Text codes and drawable ids are kept in the order their images appear in the field, one
	 * entry per image.
	 */
	private ArrayList<String> smiles_array_str = null;
	private ArrayList<Integer> smileids_array_int = null;

	/**
	 * source is the drawable resource id written as a decimal string by InsertSmile; the image is
	 * drawn at two thirds size, so 48 px becomes 32 px.
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			if (source == null)
				return null;
			
			int id = Integer.parseInt(source);
			drawable = getResources().getDrawable(id);
			if (drawable == null)
				return null;
			drawable.setBounds(0, 0, 2 * drawable.getIntrinsicWidth() / 3,
					2 * drawable.getIntrinsicHeight() / 3);
			return drawable;
		}
	};
	private AdapterView.OnItemClickListener gridListener = new AdapterView.OnItemClickListener() {

		// 表情点击动作
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			int pageCurrent = chat_smile_st.getCurScreen();
			// Converts a page-local cell to a global index: position 5 on page index 2 gives 5 +
			// 42 = 47.
			int gridID = position + numOfPage * pageCurrent;
			InsertSmile(Config.smile_drawable_id[gridID],
					Config.smile_mes_str[gridID]);
		}
	};

	public EmoticonInputView(Context context) {
		super(context);
		initView(context);
	}
	
	public EmoticonInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public EmoticonInputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	private void initView(Context context) {
		this.mContext = context;
		
		LayoutInflater.from(context).inflate(R.layout.layout_emotion_panel, this);
		
		// 绑定表情框架
		chat_smile_btn = (Button) findViewById(R.id.chatting_smile_btn);
		chat_send_btn = (Button) findViewById(R.id.chatting_send_btn);
		chat_content_et = (EditText) findViewById(R.id.chatting_content_et);
		chat_smile_panel_re = (RelativeLayout) findViewById(R.id.chatting_smile_panel_re);

		chat_smile_st = (ScrollLayout) findViewById(R.id.chatting_smile_st);
		layout_smile_bottom = (LinearLayout) findViewById(R.id.layout_smile_bottom);
		
		// 初始化表情框架
		chat_content_et.setInputType(EditorInfo.TYPE_NULL);
		// The keyboard stays suppressed until the first touch, which switches to multi-line text,
		// forwards the event and consumes it.
		chat_content_et.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				chat_content_et.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				chat_content_et.onTouchEvent(event);

				return true;
			}
		});
		
		smiles_array_str=new ArrayList<String>();
		smileids_array_int=new ArrayList<Integer>();
		chat_content_et.addTextChangedListener(new SmileListWatcher(smiles_array_str, smileids_array_int));
		// Rounds up, so a partial last page still gets a grid: 100 emoticons at 21 per page gives
		// 5 pages.
		smile_page_count = (int) Math
				.ceil(smile_totalnum / (double) numOfPage);
		for (int i = 0; i < smile_page_count; i++) {
			GridView gridView = new GridView(mContext);
			// getSimpleAdapter takes a 1-based page id.
			SimpleAdapter simpleAdapter = getSimpleAdapter(i + 1);
			gridView.setAdapter(simpleAdapter);
			gridView.setNumColumns(7);
			gridView.setHorizontalSpacing(8);
			gridView.setVerticalSpacing(10);
			gridView.setSelector(R.drawable.layout_bage_bg);
			gridView.setOnItemClickListener(gridListener);
			chat_smile_st.addView(gridView);
		}
		chat_smile_st.setPageListener(new ScrollLayout.PageListener() {
			public void page(int page) {
				setCurPage(page);
			}
		});
		// Highlights the first page before any scroll happens.
		setCurPage(0);

		chat_smile_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles only between VISIBLE and GONE; an INVISIBLE panel is left as it is.
				if (chat_smile_panel_re.getVisibility() == View.VISIBLE) {
					chat_smile_panel_re.setVisibility(View.GONE);
					chat_smile_btn.setBackgroundResource(R.drawable.smile_open_btn);
				} else if (chat_smile_panel_re.getVisibility() == View.GONE) {
					chat_smile_panel_re.setVisibility(View.VISIBLE);
					chat_smile_btn.setBackgroundResource(R.drawable.smile_close_btn);;
				}
			}
		});
		
		chat_send_btn.setOnClickListener(new OnClickListener() {
			// 发送文字信息
			@Override
			public void onClick(View v) {
				String content_str = chat_content_et.getText().toString();
				String message_send_str = "";
				// 每个对象替换字符(0xfffc)代表一个表情
				int index = 0;
				for (int i = 0; i < content_str.length(); i++) {
					if (content_str.charAt(i) == (char) ((short) 0xfffc)) {
						// Placeholders beyond the recorded list are dropped, not sent.
						if (index < smiles_array_str.size()) {
							message_send_str += smiles_array_str.get(index);
							index++;
						}

					} else {
						message_send_str += content_str.charAt(i);
					}
				}

				if (message_send_str != "") {
					if (onInputViewClickListener != null) {
						onInputViewClickListener.onSendBtnClick(message_send_str);
					}
					// The field is cleared after the message is handed off, whether or not a
					// listener is set.
					chat_content_et.setText("");
				}
			}
		});
		
		ImageView selectIv = (ImageView) findViewById(R.id.upload_iv);
		selectIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onInputViewClickListener != null) {
					onInputViewClickListener.onImageBtnClick();
				}
			}
		});

	}

	/*
	 * @param pageid 该页面的id
	 */
	private SimpleAdapter getSimpleAdapter(int pageid) {
		// Page id 2 covers indices 21 to 41; the last page is cut at smile_totalnum − 1.
		int start = (pageid - 1) * numOfPage;
		int end = start + numOfPage - 1;
		if (end > smile_totalnum - 1)
			end = smile_totalnum - 1;// 该页面中GRID_VIEW_ID最右最大的一个
		List<Map<String, Object>> grid = new ArrayList<Map<String, Object>>();
		for (int i = start; i <= end; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			// GRID_VIEW_ID is stored but only GRID_VIEW_IMG is bound to a view.
			map.put("GRID_VIEW_ID", i + 1);
			map.put("GRID_VIEW_IMG", Config.smile_drawable_id[i]);
			grid.add(map);
		}
		SimpleAdapter simpleAdapter = new SimpleAdapter(mContext, grid,
				R.layout.grid_img_item, new String[] { "GRID_VIEW_IMG" },
				new int[] { R.id.gird_item_img });
		return simpleAdapter;

	}

	// 点击表情后插入到内容框
	private void InsertSmile(int id, String smile) {
		// Appends the new emoticon image; the typed text is kept as it is.
		int index = SmileListWatcher.count(chat_content_et.getText(), 0, chat_content_et.length());
		smiles_array_str.add(index, smile);
		smileids_array_int.add(index, id);
		// The img src carries the resource id, which imageGetter turns back into a drawable.
		chat_content_et.getText().append(Html.fromHtml("<img src='" + id + "'/>", imageGetter, null));/* 加了emoji的源文件 */

		// Moves the cursor to the end after the image is appended.
		chat_content_et.setSelection(chat_content_et.getText().toString()
				.length());
	}

	public void setOnInputViewClickListener(
			OnInputViewClickListener onInputViewClickListener) {
		this.onInputViewClickListener = onInputViewClickListener;
	}

	/**
	 * Rebuilds one indicator per page; view ids are 0-based page indices, and only the one equal
	 * to page gets the highlighted background.
	 */
	private void setCurPage(int page) {

		layout_smile_bottom.removeAllViews();// 切换页的时候清空
		for (int i = 0; i < smile_page_count; i++) {
			ImageView imgCur = new ImageView(mContext);

			imgCur.setBackgroundResource(R.drawable.bg_img_item);
			imgCur.setId(i);
			if (imgCur.getId() == page)
				imgCur.setBackgroundResource(R.drawable.bg_img_item_true);
			layout_smile_bottom.addView(imgCur);
		}
	}

	public void hideKeyboard(){
		chat_content_et.clearFocus();
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard through the field's window token after its focus is cleared.
		imm.hideSoftInputFromWindow(chat_content_et.getWindowToken(), 0);
	}
	
	public boolean isEmoticonPanelVisible() {
		boolean ret = false;
		if (chat_smile_panel_re.getVisibility() == View.VISIBLE) {
			ret = true;
		} 
		
		return ret;
	}
	
	/**
	 * Also resets the toggle button to its open icon, so the next tap shows the panel again.
	 */
	public void hideEmoticonPanel() {
		chat_smile_panel_re.setVisibility(View.GONE);
		chat_smile_btn.setBackgroundResource(R.drawable.smile_open_btn);
	}
	
	public interface OnInputViewClickListener {
		void onSendBtnClick(String msg);
		void onImageBtnClick();
	}

}
