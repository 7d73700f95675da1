package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.zalratec.main.R;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.ui.BookPage;
import com.garrenor.ui.BookPageView;
import com.garrenor.ui.MyDialogs;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Reading screen for one book. A single click handler serves the chapter list, bookmarks, font and
 * line spacing, day, night and custom modes, page animations and the bottom menu tabs.
 */
public class BookRead extends CommonActivity implements View.OnClickListener {
	private Button btn_chapter_list_back;
	private RelativeLayout layout_chapter_list;
	private LinearLayout layout_chapter_list_empty;
	private LinearLayout layout_chapter_list_loading;
	private LinearLayout layout_show_chapter_list;
	private int linesize;
	private int txtsize;

	private Bitmap mCurPageBitmap = null; // 当前页
	private Bitmap mNextPageBitmap = null;
	private Bitmap backg = null;
	private Canvas mCurPageCanvas = null;
	private Canvas mNextPageCanvas = null;
	private BookPageView bookpageview = null;
	private BookPage mbook = null;
	private String FilePath = null;
	private ImageView st1 = null;

	private LinearLayout m1 = null;
	private LinearLayout m2 = null;
	private LinearLayout m3 = null;
	private LinearLayout m4 = null;
	private LinearLayout m5 = null;

	private RelativeLayout iv1 = null;
	private RelativeLayout iv2 = null;
	private RelativeLayout iv3 = null;
	private RelativeLayout iv4 = null;
	private RelativeLayout iv5 = null;

	private ImageView i1 = null;
	private ImageView i2 = null;
	private ImageView i3 = null;
	private ImageView i4 = null;
	private ImageView i5 = null;

	private TextView t1 = null;
	private TextView t2 = null;
	private TextView t3 = null;
	private TextView t4 = null;
	private TextView textprogress = null;
	private SeekBar mseek = null;
	private SeekBar mseek2 = null;

	private Button TS = null;
	private Button TB = null;
	private Button btn_line_add = null;
	private Button btn_line_reduce = null;
	private TextView wordsize_tv = null;
	private TextView linesize_tv = null;
	private TextView switchCharSet = null;

	private Button showback = null;

	/**
	 * Indexed by txtcolor, so valid values are 0 to 5. Index 0 is used for day text and index 1
	 * for night text.
	 */
	private int[] colors = new int[] { 0xff000000, 0xff888888, 0xffff0000,
			0xff0000ff, 0xff00ff00, 0xffffff00 };

	/**
	 * Indexed by readbg, so valid values are 0 to 7. Index 0 is the day background and index 4 the
	 * night one.
	 */
	private int[] backs = new int[] { R.drawable.readbg_00, R.drawable.readbg_01,
			R.drawable.readbg_02, R.drawable.readbg_03, R.drawable.readbg_04,
			R.drawable.readbg_05, R.drawable.readbg_06, R.drawable.readbg_07 };
	
	private ArrayList<BookMarkItem> arraylist_bookmark = null; // 书签列表
	private int bookmarkcount = 0;
	private ArrayList<BookChapterItem> v_chapterlist = null; // 章节list
	private TextView book_mark_empty_tv = null;

	private Context mContext = null;
	private DBHelper helper = null;
	private String bookid = "";
	private int route = 0;
	private int id;
	private int position = 0;
	private int txt_order = 1;
	private float progress = (float) 0.00;
	private SharedPreferences YuexinInfo = null;
	private int txtcolor = 0;
	private int readbg = 0;
	private int light;
	private boolean showprogress = false;
	private boolean bookMarkInit = false;
	private LinearLayout layout_night = null;
	private LinearLayout layout_day = null;
	private LinearLayout layout_custom = null;
	private ArrayList<HashMap<String, Object>> listItem;
	private String curChapterId = null;
	private RelativeLayout showmark;
	private Animation lo;
	private ListView marklist;
	private LinearLayout layout_add_mark;
	private LinearLayout layout_show_mark;
	private Button btn_pre_page = null;
	private Button btn_next_page = null;
	private boolean showChapterResult = false;
	private boolean loadDataSuc = false;
	private int chaptersPageIndex = 0;
	private boolean nextPageHasDrawed = false;

	/**
	 * Branches are chosen by view identity. Every tap first clears the page view's bug-protect
	 * flag, whichever branch runs.
	 */
	@Override
	public void onClick(View v) {
		bookpageview.setBugprotect(false);
		if (v == layout_show_chapter_list) {
			layout_chapter_list.setVisibility(View.VISIBLE);
			Animation RightInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.right_in2);
			layout_chapter_list.startAnimation(RightInAnimation);

			showController(false);
			// For these ids the chapter list comes in pages. Page 1 is requested until a load has
			// succeeded.
			if (AppUtils.isSqBookId(bookid)) {
				layout_chapter_list_loading.setVisibility(View.GONE);
				layout_chapter_list_empty.setVisibility(View.GONE);
				if (!loadDataSuc) {
					getChaptersData(1);
				}
			} else {
				// v_chapterlist stays null until chapters are generated, so each tap before then
				// requests them again.
				if (v_chapterlist == null) {
					layout_chapter_list_loading.setVisibility(View.VISIBLE);
					String taskId = bookid;
					// Opened files are identified by their numeric id rather than bookid.
					if (route == 1) {
						taskId = id + "";
					}
					showChapterResult = true;
					mbook.GenerateChapter(taskId);
				}
			}
		} else if (v == btn_chapter_list_back) {
			layout_chapter_list.setVisibility(View.INVISIBLE);
			layout_chapter_list.startAnimation(lo);
		} else if (v == showback) {
			showmark.setVisibility(View.INVISIBLE);
			showmark.startAnimation(lo);
		} else if (v == layout_add_mark) {
			st1.setImageDrawable(getResources().getDrawable(
					R.drawable.bookmark_p));
			// Only the first tap adds a mark while bookmarkcount is 0. It is incremented after a
			// successful add and never reset here.
			if (bookmarkcount == 0) {
				/* 添加书签 */

				int bookmark = mbook.getM_mbBufBegin();
				String content = mbook.GetMarkTextFromBegin(bookmark);
				if (content == null) {
					MyDialogs.ShowTipDialog(mContext, 2, "书签添加失败了", 0);
				}
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String date = sDateFormat.format(new Date());
				ContentValues values = new ContentValues();
				int external = 0;
				// The external column records where the mark came from. Route 1 stores 1 and is
				// keyed by FilePath, route 2 stores 0 and is keyed by bookid, and routes 5 and 6
				// store 5.
				if (route == 1) {
					/* 从文件传递进来的 */
					values.put("external", 1);
					values.put("bookid", FilePath);
					values.put("txt_order", 1);
					external = 1;
				} else if (route == 2) {
					values.put("external", 0);
					values.put("bookid", bookid);
					values.put("txt_order", txt_order);
					external = 0;
				} else if (route == 5 || route == 6) {
					
					values.put("external", 5);
					values.put("bookid", bookid);
				    try {
				    	// For online books the chapter id doubles as txt_order. An id that is not
				    	// an integer returns before anything is written to the database.
				    	txt_order = Integer.parseInt(curChapterId);
				    	values.put("txt_order", txt_order);
				    	external = 5;
				    } catch (Exception e) {
						return;
					}
				}
				values.put("mark_pos", bookmark);
				values.put("content", content);
				values.put("add_time", date);
				DBHelper.getInstance().insertBookMark(values);
				BookMarkItem item = new BookMarkItem(0, external, bookid,
						txt_order, bookmark, content, date);
				// arraylist_bookmark and listItem must stay index-aligned. List rows are mapped
				// back to bookmarks by position, so every add and remove touches both at the same
				// index.
				arraylist_bookmark.add(item);

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemTime", AppUtils.ShowTime(date));
				map.put("ItemText", "……" + content + "……");
				listItem.add(map);

				MyDialogs.ShowTipDialog(mContext, 2, "书签添加成功了哦/smile52", 0);
				bookmarkcount++;
			} else {
				MyDialogs.ShowTipDialog(mContext, 2, "亲，请不要重复添加哦/smile57", 0);
			}
		} else if (v == layout_show_mark) {
			/* 显示书签信息 */
			if (!bookMarkInit) {
				arraylist_bookmark.clear();
				listItem.clear();
				String bookid_temp;
				// Marks for an opened file are stored under its path, not under bookid.
				if (route == 1) {
					bookid_temp = FilePath;
				} else {
					bookid_temp = bookid;
				}
				Cursor cursor = DBHelper.getInstance().queryBookMark(bookid_temp);
				// An empty cursor leaves both lists empty, so the empty-list text is shown.
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						int external = cursor.getInt(cursor
								.getColumnIndex("external"));
						String bookid = cursor.getString(cursor
								.getColumnIndex("bookid"));
						int txt_order = cursor.getInt(cursor
								.getColumnIndex("txt_order"));
						int mark_pos = cursor.getInt(cursor
								.getColumnIndex("mark_pos"));
						String content = cursor.getString(cursor
								.getColumnIndex("content"));
						String time = cursor.getString(cursor
								.getColumnIndex("add_time"));

						BookMarkItem item = new BookMarkItem(id, external,
								bookid, txt_order, mark_pos, content, time);
						arraylist_bookmark.add(item);

						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ItemTime", AppUtils.ShowTime(time));
						map.put("ItemText", "……" + content + "……");
						listItem.add(map);

						cursor.moveToNext();
					}
				}
				cursor.close();
				bookMarkInit = true;
			}
			final SimpleAdapter listItemAdapter = new SimpleAdapter(this,
					listItem, R.layout.marklistitem, new String[] { "ItemTime",
							"ItemText" }, new int[] { R.id.showtime,
							R.id.showmarktext });

			marklist.setAdapter(listItemAdapter);

			marklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
						long arg3) {

					// pos indexes arraylist_bookmark, which relies on it being aligned with
					// listItem.
					BookMarkItem item = arraylist_bookmark.get(pos);
					// File marks belong to the buffer that is already open, so only the start
					// offset moves.
					if (item.getExternal() == 1) {
						mbook.setM_mbBufBegin(item.getMark_pos());
						mbook.DrawPage(mCurPageCanvas);
						// The same bitmap is passed twice because only the current page was
						// redrawn.
						bookpageview.setBitmaps(mCurPageBitmap, mCurPageBitmap);
						bookpageview.postInvalidate();
					} else if (item.getExternal() == 0) {

						// A mark in the open chapter just moves the offset. Otherwise the chapter
						// file is reopened first, and txt_order changes only if the reopen
						// succeeds. If the path is empty or the reopen fails, the current text is
						// redrawn unchanged.
						if (item.getTxt_order() == txt_order) {
							mbook.setM_mbBufBegin(item.getMark_pos());
						} else {
							String path = DBHelper.getInstance()
									.getInternalBookTxtUrl(bookid,
											item.getTxt_order(), BookRead.this);
							if (!path.equals("")) {
								try {
									if (mbook.reOpenBook(path, true)) {
										mbook.setM_mbBufBegin(item.getMark_pos());
										txt_order = item.getTxt_order();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						mbook.DrawPage(mCurPageCanvas);
						bookpageview.setBitmaps(mCurPageBitmap, mCurPageBitmap);
						bookpageview.postInvalidate();
					} else if (item.getExternal() == 5) {
						// 在线书签
						setNext(true);
						nextPageHasDrawed = false;
						curChapterId = item.getTxt_order() +"";
						position = item.getMark_pos();
						Message msg = handler_get_online_shuqu_data
								.obtainMessage();
						msg.what = 1;
						msg.obj = curChapterId;
						msg.sendToTarget();
					}
					showmark.setVisibility(View.INVISIBLE);
					showmark.startAnimation(lo);

				}

			});

			marklist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						final int arg2, long arg3) {

					final AlertDialog dlg = new AlertDialog.Builder(mContext)
							.create();

					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
					Window window = dlg.getWindow();
					window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.WRAP_CONTENT);
					window.setContentView(R.layout.uppopup_menu_three);
					TextView title_tv = (TextView) window
							.findViewById(R.id.title_tv);
					Button btn_del = (Button) window.findViewById(R.id.btn_one);
					Button btn_open = (Button) window.findViewById(R.id.btn_two);
					Button btn_cancel = (Button) window
							.findViewById(R.id.btn_four);
					title_tv.setText("书签操作");
					btn_del.setText("删除书签");
					btn_del.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dlg.dismiss();
							// arg2 was fixed when the long press happened. The mark is removed
							// from both lists at that index, then deleted from the database by its
							// id.
							BookMarkItem item = arraylist_bookmark.get(arg2);
							arraylist_bookmark.remove(arg2);
							listItem.remove(arg2);
							DBHelper.getInstance().delBookMarkItem(item.getId()+"");
							listItemAdapter.notifyDataSetChanged();
							if (arraylist_bookmark.isEmpty()) {
								book_mark_empty_tv.setVisibility(View.VISIBLE);
							} else {
								book_mark_empty_tv.setVisibility(View.INVISIBLE);
							}
						}
					});
					btn_open.setText("打开书签");
					btn_open.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							dlg.dismiss();
							BookMarkItem item = arraylist_bookmark.get(arg2);
							// Only file marks (1) and local chapter marks (0) move the position in
							// this branch. For any other value the current page is simply redrawn.
							if (item.getExternal() == 1) {
								mbook.setM_mbBufBegin(item.getMark_pos());
							} else if (item.getExternal() == 0) {

								if (item.getTxt_order() == txt_order) {
									mbook.setM_mbBufBegin(item.getMark_pos());
								} else {
									String path = helper.getInternalBookTxtUrl(
											bookid, item.getTxt_order(),
											BookRead.this);
									if (!path.equals("")) {
										try {
											if (mbook.reOpenBook(path, true)) {
												mbook.setM_mbBufBegin(item
														.getMark_pos());
												txt_order = item
														.getTxt_order();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}

							}
							showmark.setVisibility(View.INVISIBLE);
							showmark.startAnimation(lo);
							// The page is redrawn after the panel is hidden, with the current
							// bitmap used for both slots.
							mbook.DrawPage(mCurPageCanvas);
							bookpageview.setBitmaps(mCurPageBitmap,
									mCurPageBitmap);
							bookpageview.postInvalidate();
						}

					});
					btn_cancel.setText("取消");
					btn_cancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dlg.dismiss();
						}

					});
					return true;
				}

			});

			showmark.setVisibility(View.VISIBLE);
			if (arraylist_bookmark.isEmpty()) {
				book_mark_empty_tv.setVisibility(View.VISIBLE);
			} else {
				book_mark_empty_tv.setVisibility(View.INVISIBLE);
			}
			Animation RightInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.right_in2);
			showmark.startAnimation(RightInAnimation);

			showController(false);

		} else if (v == TS) {
			// Sizes at or below 5 become 5, for example 6 -> 5 and 5 -> 5.
			int temp=5;
			/* 减小字大小 */
			if (mbook.getM_fontSize() > 5) {
				temp = mbook.getM_fontSize() - 1;
			}
			mbook.setM_fontSize(temp);
			mbook.DrawPage(mCurPageCanvas);
			// Both pages are redrawn because the new size reflows the current page and the next
			// one.
			mbook.DrawPage(mNextPageCanvas);
			bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			bookpageview.postInvalidate();

			// Saved with commit so the new size is already stored when this method returns.
			YuexinInfo.edit().putInt("txtsize", temp).commit();
			txtsize = temp;
			wordsize_tv.setText("字号：" + temp);
		} else if (v == TB) {
			// Below 100 the size grows by one. At 100 or above it becomes 60, for example 99 ->
			// 100 and 100 -> 60.
			int temp=60;
			/* 加大字大小 */
			if (mbook.getM_fontSize() < 100) {
				temp = mbook.getM_fontSize() + 1;
			}

			mbook.setM_fontSize(temp);
			mbook.DrawPage(mCurPageCanvas);
			mbook.DrawPage(mNextPageCanvas);
			bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			bookpageview.postInvalidate();

			YuexinInfo.edit().putInt("txtsize", temp).commit();
			txtsize = temp;
			wordsize_tv.setText("字号：" + temp);
		} else if (v == btn_line_add) {
			// Capped at 100, so 99 -> 100 and 100 stays 100.
			int temp=100;
			if (mbook.getM_lineSize() < 100) {
				temp = mbook.getM_lineSize() + 1;
			}
			mbook.setM_lineSize(temp);
			mbook.DrawPage(mCurPageCanvas);
			mbook.DrawPage(mNextPageCanvas);
			bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			bookpageview.postInvalidate();

			YuexinInfo.edit().putInt("linesize", temp).commit();
			linesize_tv.setText("间距：" + temp);
			linesize = temp;
		} else if (v == btn_line_reduce) {
			// Never goes below 0.
			int temp=0;
			/* 减小行间距 */
			if (mbook.getM_lineSize() > 0) {
				temp = mbook.getM_lineSize() - 1;
			}
			mbook.setM_lineSize(temp);
			mbook.DrawPage(mCurPageCanvas);
			mbook.DrawPage(mNextPageCanvas);
			bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			bookpageview.postInvalidate();

			YuexinInfo.edit().putInt("linesize", temp).commit();
			linesize_tv.setText("间距：" + temp);
			linesize = temp;
		} else if (v == layout_night) {
			// Night mode uses background 4, text colour 1, read_mode 0 and 20% brightness (20 *
			// 0.01 = 0.2).
			layout_day.setBackgroundColor(0x00000000);
			layout_custom.setBackgroundColor(0x00000000);
			layout_night.setBackgroundColor(0xff0000ff);
			if (mbook != null) {
				backg = ImageDownLoader.getInstance().loadImage(backs[4]);
				txtcolor = 1;
				mbook.setM_textColor(colors[1]);
				mbook.setM_book_bg(backg);
				bookpageview.setBackg(mbook.getM_book_bg());
				mbook.DrawPage(mCurPageCanvas);
				mbook.DrawPage(mNextPageCanvas);
				bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
				bookpageview.postInvalidate();
				YuexinInfo.edit().putInt("read_mode", 0).commit();
			}

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			float pp = 20 * 0.01F;
			if (pp > 0.1) {
				lp.screenBrightness = pp;
				getWindow().setAttributes(lp);
			}
			mseek2.setProgress(20);

		} else if (v == layout_day) {
			// Day mode uses background 0, text colour 0, read_mode 2 and 60% brightness (0.6).
			layout_night.setBackgroundColor(0x00000000);
			layout_custom.setBackgroundColor(0x00000000);
			layout_day.setBackgroundColor(0xff0000ff);
			if (mbook != null) {
				backg = ImageDownLoader.getInstance().loadImage(backs[0]);
				txtcolor = 0;
				mbook.setM_textColor(colors[0]);
				mbook.setM_book_bg(backg);
				bookpageview.setBackg(mbook.getM_book_bg());
				mbook.DrawPage(mCurPageCanvas);
				mbook.DrawPage(mNextPageCanvas);
				bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
				bookpageview.postInvalidate();
				YuexinInfo.edit().putInt("read_mode", 2).commit();
			}

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			float pp = 60 * 0.01F;
			if (pp > 0.1) {
				lp.screenBrightness = pp;
				getWindow().setAttributes(lp);
			}
			mseek2.setProgress(60);
		} else if (v == layout_custom) {

			layout_night.setBackgroundColor(0x00000000);
			layout_day.setBackgroundColor(0x00000000);
			layout_custom.setBackgroundColor(0xff0000ff);
			// Custom mode restores the saved colour, background and light. Stored indexes must
			// fall within colors and backs.
			txtcolor = YuexinInfo.getInt("txtcolor", 0);
			readbg = YuexinInfo.getInt("readbg", 0);
			light = YuexinInfo.getInt("light", 100);
			if (mbook != null) {
				backg = ImageDownLoader.getInstance().loadImage(backs[readbg]);
				mbook.setM_textColor(colors[txtcolor]);
				mbook.setM_book_bg(backg);
				bookpageview.setBackg(mbook.getM_book_bg());
				mbook.DrawPage(mCurPageCanvas);
				mbook.DrawPage(mNextPageCanvas);
				bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
				bookpageview.postInvalidate();
				YuexinInfo.edit().putInt("read_mode", 1).commit();
			}
			// Window brightness is changed only for a saved light between 11 and 99. For example,
			// 10 gives 0.1, which fails the check, and 100 leaves the brightness as it is.
			if (light < 100) {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				float pp = light * 0.01F;
				if (pp > 0.1) {
					lp.screenBrightness = pp;
					getWindow().setAttributes(lp);
					mseek2.setProgress(light);
				}
			}

		} else if (v == t1) {
			reSetTxtBg();
			t1.setBackgroundColor(0xff0000ff);
			changeAnim(0);

		} else if (v == t2) {
			reSetTxtBg();
			t2.setBackgroundColor(0xff0000ff);
			changeAnim(1);

		} else if (v == t3) {
			reSetTxtBg();
			t3.setBackgroundColor(0xff0000ff);
			changeAnim(2);

		} else if (v == t4) {
			reSetTxtBg();
			t4.setBackgroundColor(0xff0000ff);
			changeAnim(3);
		} else if (v == m1) {
			// Each tab toggles its own panel. Opening a tab clears the other tabs and hides the
			// middle list, and closing it shows the list again.
			if (iv1.getVisibility() == View.INVISIBLE) {
				showMidList(false);
				clearMenu();
				clearMenuView();
				i1.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_1f));
				iv1.setVisibility(View.VISIBLE);
				showprogress = true;
				// getProgress is a fraction, for example 0.456 -> 45.6, which puts the seek bar at
				// 45.
				progress = mbook.getProgress() * 100.0F;
				// When the book supplies its own progress string, a string that does not parse
				// leaves the seek bar where it was, but the text is still shown.
				if (mbook.isProgressSelf()) {
					String pro = mbook.getProgressStr();
					try {
						mseek.setProgress((int) Float.parseFloat(pro));
					} catch (NumberFormatException e) {

					}
					textprogress.setText(pro + "%");
				} else {
					mseek.setProgress((int) progress);
					textprogress.setText(BookReadHelper.formatFloat(progress)
							+ "%");
				}
			} else {
				i1.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_1));
				iv1.setVisibility(View.INVISIBLE);
				clearMenu();
				showMidList(true);
			}
		} else if (v == m2) {
			if (iv2.getVisibility() == View.INVISIBLE) {
				clearMenu();
				clearMenuView();
				showMidList(false);
				i2.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_2f));
				iv2.setVisibility(View.VISIBLE);
			} else {
				i2.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_2));
				iv2.setVisibility(View.INVISIBLE);
				clearMenu();
				showMidList(true);
			}
		} else if (v == m3) {
			if (iv3.getVisibility() == View.INVISIBLE) {
				clearMenu();
				clearMenuView();
				showMidList(false);
				i3.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_3f));
				iv3.setVisibility(View.VISIBLE);
			} else {
				i3.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_3));
				iv3.setVisibility(View.INVISIBLE);
				clearMenu();
				showMidList(true);
			}
		} else if (v == m4) {
			if (iv4.getVisibility() == View.INVISIBLE) {
				clearMenu();
				clearMenuView();
				showMidList(false);
				i4.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_4f));
				iv4.setVisibility(View.VISIBLE);
			} else {
				i4.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_4));
				iv4.setVisibility(View.INVISIBLE);
				clearMenu();
				showMidList(true);
			}
		} else if (v == m5) {
			if (iv5.getVisibility() == View.INVISIBLE) {
				clearMenu();
				clearMenuView();
				showMidList(false);
				i5.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_5f));
				iv5.setVisibility(View.VISIBLE);
			} else {
				i5.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_5));
				iv5.setVisibility(View.INVISIBLE);
				clearMenu();
				showMidList(true);
			}
		} else if (v == btn_next_page) {
			getChaptersData(chaptersPageIndex + 1);
		} else if (v == btn_pre_page) {
			getChaptersData(chaptersPageIndex - 1);
		} else if (v == switchCharSet) {
			if (mbook != null && bookpageview != null) {
				mbook.switchCharSet();
				mbook.setM_mbBufBegin(mbook.getM_mbBufBegin());
				mbook.DrawPage(mCurPageCanvas);
				mbook.DrawPage(mNextPageCanvas);
				bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
				bookpageview.postInvalidate();
			}
		}
	}

}
