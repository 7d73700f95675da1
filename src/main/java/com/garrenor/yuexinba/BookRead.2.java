package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import cn.zalratec.main.R;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.Mlog;
import com.garrenor.ui.BookPage;
import com.garrenor.ui.BookPageView;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.NumberPickerButton;
import java.util.ArrayList;
import java.util.HashMap;

public class BookRead extends CommonActivity implements OnClickListener {
	
	private Bitmap mCurPageBitmap = null;
	private Bitmap mNextPageBitmap = null;
	private Bitmap backg= null ;
	
	private Canvas mCurPageCanvas = null;
	private Canvas mNextPageCanvas = null;
	private BookPageView bookpageview = null;
	private BookPage mbook = null;
	
	// 文件名称
	private String Filename = null;
	private LinearLayout settingb = null;// 下方菜单
	private RelativeLayout settingt = null;// 上方菜单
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
	private android.view.animation.TranslateAnimation showAction1 = null;
	private android.view.animation.TranslateAnimation showAction2 = null;
	private Animation lo = null;
	private GridView colorgrid = null;
	private GridView themegrid = null;
	/**
	 * Indexed by the "txtcolor" preference.
	 */
	private int[] colors = { Color.BLACK, Color.GRAY, Color.RED, Color.BLUE,
			Color.GREEN, Color.YELLOW };
	/**
	 * Indexed by the "readbg" preference and the theme grid position.
	 */
	private int[] backs = { R.drawable.readbg_00, R.drawable.readbg_01,
			R.drawable.readbg_02, R.drawable.readbg_03, R.drawable.readbg_04,
			R.drawable.readbg_05, R.drawable.readbg_06, R.drawable.readbg_07 };
	private ArrayList<BookMarkItem> arraylist_bookmark = null;
	private int bookmarkcount = 0;
	private RelativeLayout layout_mid_list = null;
	private TextView book_mark_empty_tv = null;
	
	private Context mContext = null;
	private DBHelper helper = null;
	private String bookid = "";
	/**
	 * The route selects where the book comes from and which loader the setup handler starts.
	 */
	private int route = 0;
	private int position = 0;
	private int txt_order = 1;
	private float progress = 0.0f;

	private SharedPreferences YuexinInfo = null;
	private int txtcolor = 0;
	private int readbg = 0;
	private int txtsize;
	private int linesize;
	private int light;

	private int AnimationType = 0;
	private boolean AnimationType13pre = true;
	private int dispw = 0, disph = 0;

	private int id = 0;
	private boolean showprogress = false;
	private boolean online_read_download = false;

	private int pageid = 1;
	private int login_state = 0;
	private int read_mode;
	private boolean b_mesTip = true;

	private LinearLayout layout_night = null;
	private LinearLayout layout_day = null;
	private LinearLayout layout_custom = null;
	private RelativeLayout layout_loading = null;
	private RelativeLayout layout_wait = null;
	private AlertDialog tip_dialog;
	private boolean waiting_dlg_show = true;

	private String curChapterId = null;
	private String nextChapterId = null;
	private String percent = null;
	private String contentUrl = null;
	private String pro_temp = "0";// 书旗的进度值
	
	

	// 目录
	private RelativeLayout showmark = null;
	private ListView marklist = null;
	private LinearLayout talkerLayout = null;
	private ImageView talker_iv = null;
	private ArrayList<HashMap<String, Object>> listItem = null;
	private TextToSpeech tts = null;
	private LinearLayout layout_add_mark = null;
	private LinearLayout layout_show_mark = null;
	private LinearLayout layout_show_chapter_list = null;
	private RelativeLayout layout_chapter_more = null;
	private RelativeLayout layout_empty = null;
	private RelativeLayout layout_chapter_list = null;
	private LinearLayout layout_chapter_list_empty = null;
	private LinearLayout layout_chapter_list_loading = null;
	private Button btn_chapter_list_back = null;
	private ListView chapter_listview = null;
	private Button btn_next_page = null;
	private Button btn_pre_page = null;

	private int textSizeStand = 20;
	private int lineSizeStand = 10;

	// 章节列表分页
	private int chaptersPageIndex = 0;
	/**
	 * The chapter page bar's last 0-based position, or -1 before any move.
	 */
	private int seekProgress = -1;
	private SeekBar seekbar_chapter_page = null;
	private TextView page_index_tv = null;

	// 屏幕设置常亮
	private int defScreenOffTime = 0;
	private int mGloabErrCode = -1;
	private String bookInfo = "";
	private boolean history = true;

	// 中间方块标志
	private boolean midFangzhen = false;
	private boolean initCompleted = false;

	private boolean isTingshu = false;

	private int MY_DATA_CHECK_CODE = 0;

	private ImageButton btn_speak = null;
	
	/**
	 * The whole reading screen is wired up when this handler gets a message, whatever its content.
	 * A second message would look up and bind every view again.
	 */
	private Handler handler_delay_init = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);


			layout_loading = (RelativeLayout) findViewById(R.id.layout_loading);
			// This listener does nothing, but it makes the overlay clickable, so touches stop here
			// instead of reaching the page underneath while loading.
			layout_loading.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			layout_wait = (RelativeLayout) findViewById(R.id.layout_wait);
			// Route 4 shows a dialog instead of the overlay. Dismissing it while still waiting,
			// with no online download, leaves the reader.
			if (route != 4) {
				layout_loading.setVisibility(View.VISIBLE);
			} else {
				tip_dialog = new AlertDialog.Builder(BookRead.this).create();
				tip_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							if (waiting_dlg_show && !online_read_download) {
								back(false);
							}
						}
					});
			}

			textSizeStand = AppUtils.dip2px(mContext, 18);
			lineSizeStand = AppUtils.dip2px(mContext, 12);
			txtcolor = YuexinInfo.getInt("txtcolor", 0);
			// The stored sizes win. The defaults come from AppUtils.dip2px of 18 and 12.
			txtsize = YuexinInfo.getInt("txtsize", textSizeStand);
			linesize = YuexinInfo.getInt("linesize", lineSizeStand);

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// The cast applies before the multiplication, so only the integer part of
			// screenBrightness is scaled. This value is used only when no "light" has been stored.
			int defaultLight = (int) (lp.screenBrightness) * 100;
			light = YuexinInfo.getInt("light", defaultLight);
			AnimationType = YuexinInfo.getInt("animationtype", 0);
			login_state = YuexinInfo.getInt("login_state", 0);
			b_mesTip = YuexinInfo.getBoolean("mes_tip", true);

			lo = AnimationUtils.loadAnimation(BookRead.this,
					R.anim.left_out2);

			listItem = new ArrayList<HashMap<String, Object>>();
			arraylist_bookmark = new ArrayList<BookMarkItem>();
			bookmarkcount = 0;

			settingb = (LinearLayout) findViewById(R.id.readsettingb);
			settingt = (RelativeLayout) findViewById(R.id.readsettingt);
			// 上方菜单让出状态栏的高度
			{
				// The top menu is moved down by the status bar height, but only when that height
				// is known, that is, non-zero.
				if (Config.statusBarHeight != 0) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) settingt
							.getLayoutParams();
					params.topMargin = Config.statusBarHeight;
					settingt.setLayoutParams(params);
				}
			}

			textprogress = (TextView) findViewById(R.id.textprogress);

			showmark = (RelativeLayout) findViewById(R.id.showmark);
			marklist = (ListView) findViewById(R.id.b2);
			talkerLayout = (LinearLayout) findViewById(R.id.talkerphotolayout);
			talker_iv = (ImageView) findViewById(R.id.talkerphoto);

			layout_add_mark = (LinearLayout) findViewById(R.id.layout_add_mark);
			layout_show_mark = (LinearLayout) findViewById(R.id.layout_show_mark_list);
			book_mark_empty_tv = (TextView) findViewById(R.id.book_mark_empty);

			st1 = (ImageView) findViewById(R.id.bookmark);

			m1 = (LinearLayout) findViewById(R.id.l1);
			m2 = (LinearLayout) findViewById(R.id.l2);
			m3 = (LinearLayout) findViewById(R.id.l3);
			m4 = (LinearLayout) findViewById(R.id.l4);
			m5 = (LinearLayout) findViewById(R.id.l5);

			i1 = (ImageView) findViewById(R.id.item_image1);
			i2 = (ImageView) findViewById(R.id.item_image2);
			i3 = (ImageView) findViewById(R.id.item_image3);
			i4 = (ImageView) findViewById(R.id.item_image4);
			i5 = (ImageView) findViewById(R.id.item_image5);
			layout_night = (LinearLayout) findViewById(R.id.mode_night_layout);
			layout_day = (LinearLayout) findViewById(R.id.mode_day_layout);
			layout_custom = (LinearLayout) findViewById(R.id.mode_custom_layout);

			layout_chapter_more = (RelativeLayout) findViewById(R.id.layout_chapter_more);
			btn_next_page = (Button) findViewById(R.id.chapter_next_btn);
			btn_pre_page = (Button) findViewById(R.id.chapter_pre_btn);

			layout_add_mark.setOnClickListener(BookRead.this);
			layout_show_mark.setOnClickListener(BookRead.this);
			m1.setOnClickListener(BookRead.this);
			m2.setOnClickListener(BookRead.this);
			m3.setOnClickListener(BookRead.this);
			m4.setOnClickListener(BookRead.this);
			m5.setOnClickListener(BookRead.this);
			layout_night.setOnClickListener(BookRead.this);
			layout_custom.setOnClickListener(BookRead.this);
			layout_day.setOnClickListener(BookRead.this);
			btn_next_page.setOnClickListener(BookRead.this);
			btn_pre_page.setOnClickListener(BookRead.this);

			iv1 = (RelativeLayout) findViewById(R.id.item1view);
			iv2 = (RelativeLayout) findViewById(R.id.item2view);
			iv3 = (RelativeLayout) findViewById(R.id.item3view);
			iv4 = (RelativeLayout) findViewById(R.id.item4view);
			iv5 = (RelativeLayout) findViewById(R.id.item5view);

			t1 = (TextView) findViewById(R.id.t1);
			t1.setOnClickListener(BookRead.this);
			t2 = (TextView) findViewById(R.id.t2);
			t2.setOnClickListener(BookRead.this);
			t3 = (TextView) findViewById(R.id.t3);
			t3.setOnClickListener(BookRead.this);
			t4 = (TextView) findViewById(R.id.t4);
			t4.setOnClickListener(BookRead.this);
			// Values outside 0..3 leave no animation choice highlighted.
			if (AnimationType == 0) {
				t1.setBackgroundColor(Color.BLUE);
			} else if (AnimationType == 1) {
				t2.setBackgroundColor(Color.BLUE);
			} else if (AnimationType == 2) {
				t3.setBackgroundColor(Color.BLUE);
			} else if (AnimationType == 3) {
				t4.setBackgroundColor(Color.BLUE);
			}

			switchCharSet = (TextView) findViewById(R.id.switch_charset);
			switchCharSet.setOnClickListener(BookRead.this);

			TS = (Button) findViewById(R.id.texts);
			TS.setOnClickListener(BookRead.this);
			TB = (Button) findViewById(R.id.textb);
			TB.setOnClickListener(BookRead.this);
			btn_line_add = (Button) findViewById(R.id.lineadd);
			btn_line_add.setOnClickListener(BookRead.this);
			btn_line_reduce = (Button) findViewById(R.id.linereduce);
			btn_line_reduce.setOnClickListener(BookRead.this);
			wordsize_tv = (TextView) findViewById(R.id.wordsize_tv);
			linesize_tv = (TextView) findViewById(R.id.linesize_tv);
			showback = (Button) findViewById(R.id.showback);
			showback.setOnClickListener(BookRead.this);
			wordsize_tv.setText("字号：" + txtsize);
			linesize_tv.setText("行距：" + linesize);

			// Both page bitmaps are shared through the ImageDownLoader memory cache under fixed
			// keys, so reopening the reader reuses them instead of allocating two more full-screen
			// bitmaps. A cached bitmap is reused as it is, whatever size it was created with. New
			// ones use dispw x disph, which must be non-zero by now, because createBitmap throws
			// for a zero width or height. At RGB_565's 2 bytes per pixel, a 1080x1920 page takes
			// about 4 MB.
			try {

				String mCurKey = "book_read_mCurPageBitmap";
				mCurPageBitmap = ImageDownLoader.getInstance()
						.getBitmapFromMemCache(mCurKey);
				if (mCurPageBitmap == null) {
					mCurPageBitmap = Bitmap.createBitmap(dispw, disph,
							Bitmap.Config.RGB_565);
					ImageDownLoader.getInstance().addBitmapToMemoryCache(
							mCurKey, mCurPageBitmap);
					Mlog.i("BookRead", "add mCurPageBitmap to cache");
				} else {
					Mlog.i("BookRead", "get mCurPageBitmap from cache");
				}

				String mNextKey = "book_read_mNextPageBitmap";
				mNextPageBitmap = ImageDownLoader.getInstance()
						.getBitmapFromMemCache(mNextKey);
				if (mNextPageBitmap == null) {
					mNextPageBitmap = Bitmap.createBitmap(dispw, disph,
							Bitmap.Config.RGB_565);
					ImageDownLoader.getInstance().addBitmapToMemoryCache(
							mNextKey, mNextPageBitmap);
					Mlog.i("BookRead", "add mNextPageBitmap to cache");
				} else {
					Mlog.i("BookRead", "get mNextPageBitmap from cache");
				}

				mCurPageCanvas = new Canvas(mCurPageBitmap);
				mNextPageCanvas = new Canvas(mNextPageBitmap);

			} catch (Throwable e) {

				MyDialogs.ShowTipDialog(mContext, 2,
						mContext.getString(R.string.open_failed) + "(103)", 1);
				back(false);

				if (mCurPageBitmap != null && !mCurPageBitmap.isRecycled()) {
					mCurPageBitmap.recycle();
					mCurPageBitmap = null;
				}
				if (mNextPageBitmap != null && !mNextPageBitmap.isRecycled()) {
					mNextPageBitmap.recycle();
					mNextPageBitmap = null;
				}
				ImageDownLoader.getInstance().clearCache();
				System.gc();

				Mlog.i("BookRead", Log.getStackTraceString(e));
				return;
			}

			final ColorImageAdapter colorAdapter = new ColorImageAdapter(
					BookRead.this, txtcolor);
			colorgrid = (GridView) findViewById(R.id.colorgrid);
			colorgrid.setAdapter(colorAdapter);
			colorgrid
					.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int position, long arg3) {
							// The position indexes colors, which has six entries, so the adapter
							// must offer no more. The preference stores the index, not the colour
							// value. Both canvases are redrawn so that the next turn also shows
							// the new colour.
							colorAdapter.setPosition(position);
							layout_custom.performClick();

							if (mbook != null) {
								mbook.setM_textColor(colors[position]);
								mbook.DrawPage(mCurPageCanvas);
								mbook.DrawPage(mNextPageCanvas);
								bookpageview.setBitmaps(mCurPageBitmap,
										mNextPageBitmap);
								bookpageview.postInvalidate();
								YuexinInfo.edit().putInt("txtcolor", position)
										.commit();
								txtcolor = position;
							}
						}
					});

			final ThemeImageAdapter themeAdapter = new ThemeImageAdapter(
					BookRead.this, readbg);
			themegrid = (GridView) findViewById(R.id.themegrid);
			themegrid.setAdapter(themeAdapter);

			themegrid
					.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int position, long arg3) {
							// The position indexes backs, which has eight entries. Choosing a
							// theme switches to custom mode first.
							themeAdapter.setPosition(position);
							layout_custom.performClick();

							if (mbook != null) {
								backg = ImageDownLoader.getInstance()
										.loadImage(backs[position]);
								mbook.setM_book_bg(backg);
								bookpageview.setBackg(mbook.getM_book_bg());
								mbook.DrawPage(mCurPageCanvas);
								mbook.DrawPage(mNextPageCanvas);
								bookpageview.setBitmaps(mCurPageBitmap,
										mNextPageBitmap);
								bookpageview.postInvalidate();
								YuexinInfo.edit().putInt("readbg", position)
										.commit();
							}

						}
					});

			NumberPickerButton btn_decrease = (NumberPickerButton) findViewById(R.id.progress_decrease);
			NumberPickerButton btn_increase = (NumberPickerButton) findViewById(R.id.progress_increase);
			// The +/- buttons work in percent. onStart loads the current position, parsing percent
			// for routes 5 and 6, and otherwise scaling mbook.getProgress(), so 0.375 becomes
			// 37.5. If percent is null or unparsable, or mbook is null, the previous progress is
			// kept. onStop commits through setNorvezaBookProgress.
			btn_decrease
					.setOnChangedListener(new NumberPickerButton.OnChangedListener() {
						@Override
						public void onStop() {
							setNorvezaBookProgress(pro_temp);
						}

						@Override
						public void onChange() {
							// Each step moves 0.1 percentage points. Past 0 the call is skipped,
							// but progress itself keeps falling.
							progress = progress - 0.1f;
							if (progress < 0) {
								;
							} else {
								setLocalBookProgress(progress);
							}
						}

						@Override
						public void onStart() {
							try {
								if (route == 5 || route ==6) {
									progress = Float.parseFloat(percent);
								} else {
									progress = (mbook.getProgress() * 100);
								}

							} catch (Exception e) {
							}
						}
					});
			btn_increase
					.setOnChangedListener(new NumberPickerButton.OnChangedListener() {
						@Override
						public void onStop() {
							setNorvezaBookProgress(pro_temp);
						}

						@Override
						public void onChange() {
							progress = progress + 0.1f;
							if (progress > 100) {
								;
							} else {
								setLocalBookProgress(progress);
							}
						}

						@Override
						public void onStart() {
							try {
								if (route == 5 || route ==6) {
									progress = Float.parseFloat(percent);
								} else {
									progress = (mbook.getProgress() * 100);
								}

							} catch (Exception e) {
							}
						}
					});
			
			mseek = (SeekBar) findViewById(R.id.mseekbar);
			// The cast truncates, so 37.9 shows as 37.
			mseek.setProgress((int) progress);
			mseek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					setNorvezaBookProgress(pro_temp);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// showprogress swallows exactly one change callback after the bar is set from
					// code. Only user drags move the book.
					if (showprogress) {
						showprogress = false;
					} else if (fromUser) {
						setLocalBookProgress(progress);
					}
				}
			});

			mseek2 = (SeekBar) findViewById(R.id.mseekbar2);
			mseek2.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

					WindowManager.LayoutParams lp = getWindow().getAttributes();

					// Values whose fraction is not above 0.1, roughly progress 10 and below, are
					// ignored, so the window never goes darker than about a tenth. The level is
					// saved only in custom mode (read_mode 1 in preferences). This local read_mode
					// hides the field.
					if (progress > 0) {
						float pp = progress * 0.01f;
						if (pp > 0.1) {
							lp.screenBrightness = pp;
							getWindow().setAttributes(lp);

							int read_mode = YuexinInfo.getInt("read_mode", 1);
							if (read_mode == 1) {
								YuexinInfo.edit().putInt("light", progress)
										.commit();
							}
						}
					}
				}
			});
			// Night mode (0) forces text colour index 1 and brightness 20, and day mode (2) forces
			// index 0 and 60. Any other value keeps the stored custom settings.
			if (read_mode == 0) {
				txtcolor = 1;
				light = 20;
				layout_night.setBackgroundColor(0xff0000ff);
			} else if (read_mode == 2) {
				txtcolor = 0;
				light = 60;
				layout_day.setBackgroundColor(0xff0000ff);
			} else {
				layout_custom.setBackgroundColor(0xff0000ff);
			}
			// Error 104 marks the path where setup got past the bitmap block without both
			// canvases, as distinct from 103.
			if (mCurPageCanvas == null || mNextPageCanvas == null) {
				back(false);
				MyDialogs.ShowTipDialog(mContext, 2,
						mContext.getString(R.string.open_failed) + "(104)", 1);
			} else {
				bookpageview.init();
				bookpageview.setAnimationType(AnimationType);

				bookpageview.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent e) {
						// Routes 3, 4, 5, 6 and 8 swallow every touch until online_read_download
						// is set, so no page can be turned before its content has arrived.
						// Returning true consumes the event.
						if ((route == 3 || route == 4 || route == 5 || route == 6 ||route == 8)
								&& !online_read_download) {
							return true;
						}
						if (v == bookpageview) {
							if (e.getAction() == MotionEvent.ACTION_DOWN) {
								if (settingb.getVisibility() == View.VISIBLE) {
									bookpageview.setBugprotect(false);
									showController(false);
									return false;
								}
								float x = e.getX();
								float y = e.getY();
								
								
								// The centre zone reaches 12% of the width and height on each side
								// of the middle. On a 1080x1920 screen, xPading is 129 and yPading
								// is 230, so a tap counts as central when 411 < x < 669 and 730 <
								// y < 1190.
								int xPading = (int) (dispw * 0.12);
								int yPading = (int) (disph * 0.12);

								int centerX = dispw / 2;
								int centerY = disph / 2;

								// Outside the centre, only the page-turn zones of the current
								// AnimationType start a turn, and any other touch returns false.
								// For type 0, the left quarter, the lower-left area below 84%
								// height, and the right strip beyond 86% between 25% and 75%
								// height all set midFangzhen. The right 40% in the top or bottom
								// 30% curls from the corner. Type 1 uses the left 30% or the right
								// 15%. Type 2 uses the top 30% or the bottom 25%. Type 3 uses the
								// left or right 30%.
								midFangzhen = false;

								// 点击屏幕中央区域时切换菜单
								if (centerX - xPading < x
										&& x < centerX + xPading
										&& centerY - yPading < y
										&& y < centerY + yPading) {
									bookpageview.setBugprotect(false);

									if (settingb.getVisibility() == View.VISIBLE) {
										showController(false);
									} else if (settingb.getVisibility() == View.INVISIBLE) {
										showController(true);
									}
									return false;
								} else {

									// 只有落在各翻页方式的翻页区域内才开始翻页
									if (AnimationType == 0
											&& (x < 0.25 * dispw || (x < centerX && y > 0.84 * disph))) {
										midFangzhen = true;
									} else if (AnimationType == 0
											&& x > dispw * 0.86
											&& 0.25 * disph < y
											&& y < 0.75 * disph) {
										midFangzhen = true;
									} else if (AnimationType == 0
											&& x > dispw * 0.6
											&& (y >= disph * 0.7 || y <= disph * 0.3)) {

									} else if (AnimationType == 1
											&& (x < 0.3 * dispw || x > dispw
													* 0.85)) {

									} else if (AnimationType == 2
											&& (y < disph * 0.3 || y > disph * 0.75)) {

									} else if (AnimationType == 3
											&& (x < dispw * 0.3 || x > dispw * 0.7)) {

									} else {

										return false;
									}

								}
								bookmarkcount = 0;
								st1.setImageResource(R.drawable.bookmark_n);
								// Any running turn is stopped before Draw renders the pages for
								// the new gesture, so the new turn does not start from a
								// half-finished one.
								bookpageview.abortAnimation();
								if (AnimationType == 0) {
									// With midFangzhen, y is pinned to 2.0 on down, move and up
									// alike, so the turn follows only the finger's x and ignores
									// vertical movement.
									if (midFangzhen) {
										bookpageview.calcCornerXY(e.getX(),
												2.0f);
									} else {
										bookpageview.calcCornerXY(e.getX(),
												e.getY());
									}
									Draw(false);
									if (midFangzhen) {
										bookpageview.setmTouch(e.getX(), 2.0f);
									} else {
										bookpageview.setmTouch(e.getX(),
												e.getY());
									}
									bookpageview.postInvalidate();

								} else if (AnimationType == 1
										|| AnimationType == 3) {

									// For types 1 and 3, AnimationType13pre is true for a touch in
									// the left half and false for the right half. Type 2 below
									// uses the upper and lower halves instead.
									if (e.getX() <= dispw / 2) {
										AnimationType13pre = true;
									} else if (e.getX() > dispw / 2) {

										AnimationType13pre = false;
									}
									bookpageview
											.setAnimationType13pre(AnimationType13pre);
									Draw(false);
									if (AnimationType == 3) {
										bookpageview.postInvalidate();
									} else if (AnimationType == 1) {
										bookpageview.setmTouch(e.getX(),
												e.getY());
										bookpageview.postInvalidate();
									}
								} else if (AnimationType == 2) {

									if (e.getY() <= disph / 2) {
										AnimationType13pre = true;
									} else if (e.getY() > disph / 2) {
										AnimationType13pre = false;
									}
									bookpageview
											.setAnimationType13pre(AnimationType13pre);
									Draw(false);
									bookpageview.setmTouch(e.getX(), e.getY());
									bookpageview.postInvalidate();
								}
							} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
								if (AnimationType == 0) {
									if (midFangzhen) {
										bookpageview.setmTouch(e.getX(), 2.0f);
									} else {
										bookpageview.setmTouch(e.getX(),
												e.getY());
									}
								} else {
									bookpageview.setmTouch(e.getX(), e.getY());
								}
								bookpageview.postInvalidate();
							} else if (e.getAction() == MotionEvent.ACTION_UP) {

								if (AnimationType == 0) {
									if (midFangzhen) {
										bookpageview.setmTouch(e.getX(), 2.0f);
									} else {
										bookpageview.setmTouch(e.getX(),
												e.getY());
									}
									// The turn animation lasts 1700 for type 0 and 700 for types 1
									// and 2. Type 3 starts no animation on release.
									bookpageview.startAnimation0(1700);

								} else if (AnimationType == 1) {
									bookpageview.setmTouch(e.getX(), e.getY());

									bookpageview.startAnimation1(700);
								} else if (AnimationType == 2) {
									bookpageview.setmTouch(e.getX(), e.getY());

									bookpageview
											.startAnimation2((int) (700));
								}
							}
							// True must be returned for ACTION_DOWN, or the view receives no MOVE
							// or UP events for this gesture.
							return true;
						}
						return false;
					}
				});

				mseek2.setProgress(light);
				layout_empty = (RelativeLayout) findViewById(R.id.layout_empty);

				layout_show_chapter_list = (LinearLayout) findViewById(R.id.layout_show_chapter_list);
				btn_chapter_list_back = (Button) findViewById(R.id.chapter_list_back);
				layout_chapter_list_loading = (LinearLayout) findViewById(R.id.layout_chapter_list_loading);
				layout_chapter_list_empty = (LinearLayout) findViewById(R.id.layout_chapter_list_empty);
				layout_chapter_list = (RelativeLayout) findViewById(R.id.layout_chapter_list);
				chapter_listview = (ListView) findViewById(R.id.chapter_listview);

				layout_show_chapter_list.setOnClickListener(BookRead.this);
				btn_chapter_list_back.setOnClickListener(BookRead.this);
				
				layout_mid_list = (RelativeLayout) findViewById(R.id.layout_mid_list);

				showmark.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

					}
				});
				layout_chapter_list.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

					}
				});

				// Page 1 has no previous page of chapters.
				if (chaptersPageIndex == 1) {
					btn_pre_page.setEnabled(false);
				}
				seekbar_chapter_page = (SeekBar) findViewById(R.id.seekbar_chapter_page);
				seekbar_chapter_page.setKeyProgressIncrement(1);
				seekbar_chapter_page.setProgress(0);
				seekbar_chapter_page
						.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								// -1 means the bar was never moved. The bar is 0-based and the
								// pages are 1-based, so progress 0 requests page 1.
								if (seekProgress != -1) {
									getChaptersData(seekProgress + 1);
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {

								seekProgress = progress;
							}
						});
				page_index_tv = (TextView) findViewById(R.id.page_index_tv);

				// 隐藏目录下面的翻页栏
				if (!AppUtils.isSqBookId(bookid)) {
					// Ids that are not Norveza books have no chapter paging, so the bar is hidden
					// and the list gets back the bottom margin reserved for it.
					layout_chapter_more.setVisibility(View.GONE);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chapter_listview
							.getLayoutParams();
					params.bottomMargin = 0;
					chapter_listview.setLayoutParams(params);
				}

				LinearLayout layout_comment = (LinearLayout) findViewById(R.id.layout_comment);
				layout_comment.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 进入评论页
						Intent intent = new Intent();
						intent.putExtra("bookid", bookid);
						intent.putExtra("name", Filename);
						intent.setClass(mContext, WriteBookComment.class);
						startActivity(intent);
						overridePendingTransition(R.anim.my_scale_action,
								R.anim.my_alpha_action);
					}
				});
				// Comments are offered only for routes 2, 3, 5 and 6.
				if (!(route == 2 || route == 3 || route == 5 ||route == 6)) {
					layout_comment.setVisibility(View.GONE);
				}

				final Button btn_back = (Button) findViewById(R.id.btn_back);
				btn_back.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// Speech is stopped before leaving, so it does not go on after the reader
						// closes.
						if (isTingshu && tts != null) {
							tingshuClose();
						}
						back(true);
					}
				});

				LinearLayout layout_back = (LinearLayout) findViewById(R.id.layout_btn_back);
				layout_back.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						btn_back.performClick();
					}
				});

				final ImageButton btn_screen_on = (ImageButton) findViewById(R.id.btn_screen_on);
				btn_screen_on.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (AppUtils.getScreenOn(BookRead.this)) {
							AppUtils.setScreenOn(BookRead.this, false);
							// Background level 2 marks screen-on as enabled, and level 1 marks it
							// disabled.
							btn_screen_on.getBackground().setLevel(1);
							setScreenOn(false);
						} else {
							AppUtils.setScreenOn(BookRead.this, true);
							btn_screen_on.getBackground().setLevel(2);
							setScreenOn(true);
						}
					}
				});

				if (AppUtils.getScreenOn(BookRead.this)) {
					btn_screen_on.getBackground().setLevel(2);
					setScreenOn(true);
				} else {
					btn_screen_on.getBackground().setLevel(1);
				}

				LinearLayout layout_screen_on = (LinearLayout) findViewById(R.id.layout_screen_on);
				layout_screen_on.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						btn_screen_on.performClick();
					}
				});

				final TextView volume_page = (TextView) findViewById(R.id.volume_page);

				volume_page.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						if (AppUtils.getVolumePageTurn(mContext)) {
							volume_page.setBackgroundResource(R.drawable.menu_back2);
							AppUtils.setVolumePageTurn(mContext, false);
						} else {
							volume_page
									.setBackgroundColor(getResources()
											.getColor(
													R.color.light_blue));
							AppUtils.setVolumePageTurn(mContext, true);
						}
					}
				});

				if (AppUtils.getVolumePageTurn(mContext)) {
					volume_page
							.setBackgroundColor(getResources().getColor(
									R.color.light_blue));
				} else {
					volume_page.setBackgroundResource(R.drawable.menu_back2);
				}

				TextView check_network = (TextView) findViewById(R.id.check_network_tv);
				check_network.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// API 11 and above opens the general settings page, and older versions
							// open the wireless page. A missing settings activity is ignored.
							if (Build.VERSION.SDK_INT > 10) {
								startActivity(new Intent(
										Settings.ACTION_SETTINGS));
							} else {
								startActivity(new Intent(
										Settings.ACTION_WIRELESS_SETTINGS));
							}
						} catch (Throwable ex) {
						}
					}
				});

				TextView submit_error = (TextView) findViewById(R.id.submit_error_tv);
				submit_error.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						BookReadHelper.submitError("from user:" + bookInfo,
								mGloabErrCode);
						MyDialogs
								.ShowTipDialog(
										mContext,
										2,
										"错误已反馈，我们会尽快修复，谢谢你的合作/smile00",
										1);
						back(true);
					}
				});
				// showAction1 slides a view in from one own-height below its place, and
				// showAction2 from one own-height above, both over 300 ms.
				showAction1 = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 1,
						TranslateAnimation.RELATIVE_TO_SELF, 0);
				showAction2 = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, -1,
						TranslateAnimation.RELATIVE_TO_SELF, 0);
				showAction1.setDuration(300);
				showAction2.setDuration(300);

				// Light 100 leaves the window at its current brightness. Otherwise 20 becomes 0.2.
				if (light != 100) {
					lp.screenBrightness = light * 0.01f;
					getWindow().setAttributes(lp);
				}

				if (route == 0) {

					layout_add_mark.setVisibility(View.GONE);
					layout_show_mark.setVisibility(View.INVISIBLE);
					handler_init.sendEmptyMessage(0);
				} else if (route == 3) {
					layout_add_mark.setVisibility(View.GONE);
					layout_show_mark.setVisibility(View.INVISIBLE);
					// existOnlineBook must return an item for this bookid, since it is
					// dereferenced without a check.
					OnlineBookItem item = helper.existOnlineBook(bookid);
					pageid = item.getTxt_file();
					txt_order = item.getTxt_order();
					position = item.getCur_pos();
					handler_get_online_read_data.sendEmptyMessage(0);
				} else if (route == 8){
					layout_add_mark.setVisibility(View.GONE);
					layout_show_mark.setVisibility(View.INVISIBLE);
					// The id is derived from the URL's hashCode, so the same link maps to the same
					// id. The hash may be negative, for example "share-12345". contentUrl must not
					// be null here.
					bookid = "share" + contentUrl.hashCode() + "";
					pageid = 1;
					txt_order = 1;
					position = 0;
					handler_get_online_read_data.sendEmptyMessage(0);
				} else if (route == 4) {
					layout_add_mark.setVisibility(View.GONE);
					layout_show_mark.setVisibility(View.INVISIBLE);
					handler_get_instruction_data.sendEmptyMessage(0);
				} else if (route == 5) {
					if (history) {
						OnlineBookItem item = helper.existOnlineBook(bookid);
						// A stored txt_order of 1 leaves curChapterId as it was. Any other order
						// resumes that chapter at the saved position.
						if (item.getTxt_order() != 1) {
							curChapterId = item.getTxt_order() + "";
							position = item.getCur_pos();
						}
					}
					if (!DBHelper.getInstance().isExistBook(bookid)) {
						layout_add_mark.setVisibility(View.GONE);
						layout_show_mark.setVisibility(View.INVISIBLE);
					}
					Message message = handler_get_online_shuqu_data
							.obtainMessage();
					message.what = 1;
					message.obj = curChapterId;
					message.sendToTarget();
				} else if (route == 6) {
					if (!DBHelper.getInstance().isExistBook(bookid)) {
						layout_add_mark.setVisibility(View.GONE);
						layout_show_mark.setVisibility(View.INVISIBLE);
					}
					Message message = handler_get_online_shuqu_data
							.obtainMessage();
					message.what = 2;
					message.obj = contentUrl;
					message.sendToTarget();
					// Message 5 is sent as well when there is no usable next chapter id, meaning
					// null, empty or "0".
					if (TextUtils.isEmpty(nextChapterId) ||nextChapterId.equals("0")) {
						Message message1 = handler_get_online_shuqu_data.obtainMessage();
						message1.what = 5;
						message1.obj = curChapterId;
						message1.sendToTarget();
					}
				} else {
					handler_init.sendEmptyMessage(0);
				}

				btn_speak = (ImageButton) findViewById(R.id.btn_speak);
				btn_speak.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Speech needs the com.iflytek.tts package. The data check reports back
						// under MY_DATA_CHECK_CODE.
						if (AppUtils.isAppInstall(BookRead.this, "com.iflytek.tts") > 0) {
							if (tts != null && (isTingshu || tts.isSpeaking())) {
								tingshuClose();
								updateTingshuState();
							} else {
								try {
									Intent checkIntent = new Intent();
									checkIntent
											.setPackage("com.iflytek.tts");
									checkIntent
											.setComponent(new ComponentName(
													"com.iflytek.tts",
													"com.iflytek.tts.CheckVoiceData"));

									checkIntent
											.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
									startActivityForResult(checkIntent,
											MY_DATA_CHECK_CODE);
									showController(false);
								} catch (Throwable throwable) {
									MyDialogs
											.ShowTipDialog(mContext, 2,
													"对不起，你手机不支持此功能！", 0);
								}
							}
						} else {
							downloadTingshuTip();
						}
					}
				});

				// 听书设置
				ImageButton btn_setting = (ImageButton) findViewById(R.id.btn_speak_setting);
				// The speech settings are offered only when the same engine is installed.
				btn_setting.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {

						if (AppUtils.isAppInstall(BookRead.this, "com.iflytek.tts") > 0) {
							SwitchPage.gotoTingshuSetting(BookRead.this);
						} else {
							downloadTingshuTip();
						}
					}
				});
				// 屏幕常亮设置
				defScreenOffTime = Settings.System.getInt(
						getContentResolver(),
						Settings.System.SCREEN_OFF_TIMEOUT, defScreenOffTime);
				// The previous timeout is kept in defScreenOffTime, which stays 0 if it cannot be
				// read. The new value is 160000 ms, about 2 minutes 40 seconds. Writing system
				// settings needs the WRITE_SETTINGS permission.
				Settings.System.putInt(getContentResolver(),
						Settings.System.SCREEN_OFF_TIMEOUT, 160000);

				// Set only at the end of the successful path. Both failure exits leave it false.
				initCompleted = true;
			}
		}
	};

}
