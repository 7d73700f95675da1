/*
 * Shows another user's profile and the books attached to their account. onCreate first fills the
 * fields from Intent extras and draws them with updateInfoView, then starts two pool tasks: one
 * fetches the profile JSON and overwrites those fields, the other fills arraylist_bookinfo and
 * total. The workers only write fields; drawing happens on the main thread through
 * handler_updateUI and handler_ui_bookinfo. Books are laid out as pages of numOfItem covers, one
 * GridView per page inside a ScrollLayout with a dot indicator. Each task posts hideLoadingView
 * once, so the progress bar goes away only after both have returned.
 */
package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.RCImageView;
import com.garrenor.ui.ScrollLayout;
import com.garrenor.ui.SmilesTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Personinfo extends SlideActivity {

	/**
	 * Intent extra keys read in onCreate; callers that open this screen put their values under
	 * these names.
	 */
	public static String ACCOUNT = "account";
	public static String NICKNAME = "nickname";
	public static String SEX = "sex";
	public static String AVATAR = "avatar";
	public static String AVATAR_URL = "avatar_url";
	public static String FAV_AUTHOR = "fav_author";
	public static String FAV_NOVEL = "fav_novel";
	public static String MOTTO = "motto";
	public static String SHOW_SEND_BTN = "show_send_btn";

	public static String LOCATION = "location";

	private RCImageView avatar_iv = null;
	private TextView fav_novel_tv = null;
	private TextView fav_author_tv = null;
	private ImageView sexy_iv = null;
	private TextView nickname_tv = null;
	private TextView location_tv;

	private ProgressBar progressbar = null;

	private TextView motto_tv;

	private String str_motto = null;
	private String str_fav_novel = null;
	private String str_fav_author = null;
	private String nickname = null;
	/**
	 * Avatar kind: 1 means avatar_url holds an index into Config.avatar_icon, any other value
	 * means avatar_url is loaded as a URL; a missing or non-numeric value becomes 2.
	 */
	private int avatar;
	private String avatar_url = null;
	private String str_sexy = null;
	private String location = null;
	private Context context = null;

	private String account = null;

	private ImageView lastFeedIv;

	private SmilesTextView lastFeedTv;
	private RelativeLayout layout_bookinfo = null;
	private LinearLayout layout_indicator = null;
	private ScrollLayout scroller = null;
	private ArrayList<PersoninfoBookinfo> arraylist_bookinfo = null;
	/**
	 * Covers per page; getAdapter, the page count and the click index math all depend on it, and
	 * setNumColumns(3) matches it.
	 */
	private int numOfItem = 3;
	private int total;
	private int pageCount;
	/**
	 * Counts finished background tasks for hideLoadingView; only touched on the main thread
	 * through handler_updateUI.post.
	 */
	private int time = 0;

	private boolean b_show_send_btn = false;

	private String lastFeedImgUrl;
	private String lastFeedTxt;

	private AlertDialog show_avatar_dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personinfo);
		Intent i = getIntent();
		account = i.getStringExtra(ACCOUNT);
		nickname = i.getStringExtra(NICKNAME);
		str_sexy = i.getStringExtra(SEX);
		b_show_send_btn = i.getBooleanExtra(SHOW_SEND_BTN, false);
		// Integer.parseInt throws on null as well as on non-digits, so a missing extra also falls
		// back to 2.
		String temp = i.getStringExtra(AVATAR);
		try {
			avatar = Integer.parseInt(temp);
		} catch (Exception e) {
			avatar = 2;
		}
		avatar_url = i.getStringExtra(AVATAR_URL);
		str_motto = i.getStringExtra(MOTTO);
		str_fav_novel = i.getStringExtra(FAV_NOVEL);
		str_fav_author = i.getStringExtra(FAV_AUTHOR);
		location = i.getStringExtra(LOCATION);

		// Created once and reused; each avatar tap re-shows this same dialog.
		show_avatar_dialog = new AlertDialog.Builder(this).create();

		avatar_iv = (RCImageView) findViewById(R.id.avatar_iv);
		avatar_iv.setColor(getResources().getColor(R.color.navpage));
		nickname_tv = (TextView) findViewById(R.id.nickname_tv);
		sexy_iv = (ImageView) findViewById(R.id.sexy_iv);

		location_tv = (TextView) findViewById(R.id.location_tv);

		motto_tv = (TextView) findViewById(R.id.motto_tv);
		fav_novel_tv = (TextView) findViewById(R.id.fav_novel_tv);
		fav_author_tv = (TextView) findViewById(R.id.fav_author_tv);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);

		Button btn_send_mes = (Button) findViewById(R.id.send_mes_btn);
		// The listener below is set either way, but a GONE button cannot be clicked.
		if (b_show_send_btn) {
			btn_send_mes.setVisibility(View.VISIBLE);
		} else {
			btn_send_mes.setVisibility(View.GONE);
		}
		btn_send_mes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SwitchPage.gotoChat(Personinfo.this, account, nickname,
						avatar_url);
				finish();
			}
		});

		nickname_tv.setText(nickname);
		nickname_tv.setSelected(true);

		avatar_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// setContentView must come after show(): AlertDialog installs its own layout when
				// first shown, so setting it earlier would be replaced.
				show_avatar_dialog.show();
				Window window = show_avatar_dialog.getWindow();
				window.setContentView(R.layout.dialog_style1);
				WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				int screenWidth = windowmanager.getDefaultDisplay().getWidth();
				int screenHeight = windowmanager.getDefaultDisplay().getHeight();
				window.setLayout(screenWidth, screenHeight);

				RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				rl.addRule(RelativeLayout.CENTER_VERTICAL);

				RelativeLayout layout = (RelativeLayout) window
						.findViewById(R.id.layout);
				ImageView imageview = new ImageView(context);
				// Both minimums use the screen width, so the preview box is a square as wide as
				// the screen.
				imageview.setMinimumWidth(screenWidth);
				imageview.setMinimumHeight(screenWidth);
				int color = getResources().getColor(R.color.black_full);
				imageview.setBackgroundColor(color);
				layout.setBackgroundColor(color);
				// When avatar is 1, avatar_url holds an index into Config.avatar_icon. Only
				// indices from 0 to length-1 are drawn here. A non-numeric value draws nothing,
				// and any Throwable is dropped.
				if (avatar == 1) {

					try {
						int avatarID = Integer.parseInt(avatar_url);
						if (avatarID < Config.avatar_icon.length
								&& avatarID >= 0) {
							imageview
									.setImageBitmap(ImageDownLoader
											.getInstance().loadImage(
													Config.avatar_icon[avatarID]));
						}
					} catch (Throwable e) {
					}
				} else {
					ImageDownLoader.loadImage(avatar_url, imageview, 0);
				}

				// A new ImageView is added on every tap, so the same layout gains one more view
				// each time the dialog is reopened.
				layout.addView(imageview, rl);
				// Tapping anywhere on the black background closes the preview.
				layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						show_avatar_dialog.dismiss();
					}
				});
			}
		});
		lastFeedIv = (ImageView) findViewById(R.id.last_feed_iv);
		lastFeedTv = (SmilesTextView) findViewById(R.id.last_feed_tv);

		layout_bookinfo = (RelativeLayout) findViewById(R.id.layout_bookinfo);
		layout_indicator = (LinearLayout) findViewById(R.id.layout_indicater);
		scroller = (ScrollLayout) findViewById(R.id.bookinfo_st);
		arraylist_bookinfo = new ArrayList<PersoninfoBookinfo>();

		// First draw uses only Intent values, so the screen is filled before any network reply.
		updateInfoView();

		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {
				String url_path = Config.REQUEST_URL + "getpersoninfo.php?"
						+ "account=" + account;
				try {

					// One-element array used as an out-parameter; the reply is stored in FsCache
					// only when isFromNet[0] is true after the call.
					boolean[] isFromNet = new boolean[1];
					String result = HttpRequest.fetchFromUrl(url_path, 3,
							FsCache.CACHE_EXPIRE_TIME_15MINUTE, true, isFromNet);

					if (!result.equals("failed")) {
						JSONObject jsonobj = new JSONObject(result);
						int errCode = jsonobj.optInt("errCode");
						if (errCode == 0) {
							JSONArray jsonArray = jsonobj.optJSONArray("data");
							JSONObject jsondata;

							// Only the first element of "data" is used; optString gives "" for
							// missing keys, so fields become empty, not null, after a successful
							// reply.
							jsondata = (JSONObject) jsonArray.opt(0);
							str_motto = jsondata.optString("motto");
							str_fav_author = jsondata.optString("fav_author");
							str_fav_novel = jsondata.optString("fav_novel");
							str_sexy = jsondata.optString("sexy");
							nickname = jsondata.optString("nickname");

							String temp = jsondata.optString("avatar");
							try {
								avatar = Integer.parseInt(temp);
							} catch (Exception e) {
								avatar = 2;
							}
							avatar_url = jsondata.optString("avatar_url");
							location = jsondata.optString("location");
							JSONObject lastFeedObj = jsondata
									.optJSONObject("last_feed");
							if (lastFeedObj != null) {
								lastFeedImgUrl = lastFeedObj
										.optString("img_url");
								lastFeedTxt = lastFeedObj.optString("content");
							}

							if (isFromNet[0]) {
								FsCache.getInstance().put(url_path, result);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Sent after the try/catch, so updateInfoView runs again even on "failed" or a
				// non-zero errCode, redrawing the Intent values.
				handler_updateUI.sendEmptyMessage(0);
				// Posted through the main-thread handler so the time counter is only changed on
				// one thread.
				handler_updateUI.post(new Runnable() {

					@Override
					public void run() {
						hideLoadingView();
					}
				});
			}
		});

		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {

				try {
					String url = UrlBuilder.makeGetPerBooks(account);
					boolean[] isFromNet = new boolean[1];
					String result = HttpRequest.fetchFromUrl(url, 3,
							7600000L, true, isFromNet);
					if (!result.equals("failed")) {
						JSONObject jsonobj = new JSONObject(result);
						// Unlike the profile task, getInt/getString throw JSONException on a
						// missing key, which skips the whole list and the handler message.
						int errCode = jsonobj.getInt("errCode");
						if (errCode == 0) {
							JSONArray jsonArray = jsonobj.getJSONArray("data");
							JSONObject jsondata;

							total = jsonArray.length();
							for (int i = 0; i < total; i++) {
								jsondata = (JSONObject) jsonArray.opt(i);
								String bookid = jsondata.getString("id");
								String bookname = jsondata
										.getString("bookname");
								String cover_url = jsondata
										.getString("cover_url");

								PersoninfoBookinfo item = new PersoninfoBookinfo(
										bookid, cover_url, bookname);
								arraylist_bookinfo.add(item);
							}

							// Sent before caching and only when errCode is 0, so on any failure
							// the book section stays in its initial layout state.
							handler_ui_bookinfo.sendEmptyMessage(0);
							if (isFromNet[0]) {
								FsCache.getInstance().put(url, result);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs on every path, including failures, so hideLoadingView is reached twice in
				// total and the progress bar is always hidden.
				handler_updateUI.post(new Runnable() {

					@Override
					public void run() {
						hideLoadingView();
					}
				});
			}
		});

		final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});

		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		// finishPersonActivity runs before this instance is stored under a new id, so that call
		// happens while this activity is not yet registered.
		YueApplication.finishPersonActivity();
		int id = YueApplication.createPersonInfoActivityId();
		YueApplication.putPersoninfoActivity(id, this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is handled, using the same slide animation as the title-bar button; any other
		// key returns false without calling super.
		boolean b = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			b = true;
		}
		return b;
	}

	/**
	 * With avatar 1, an out-of-range or non-numeric index leaves the view unchanged and any
	 * Throwable is dropped; otherwise avatar_url goes to ImageDownLoader with the view as target.
	 */
	private void updateAvatar() {
		if (avatar == 1) {
			try {
				int avatarID = Integer.parseInt(avatar_url);
				if (avatarID < Config.avatar_icon.length && avatarID >= 0) {
					avatar_iv.setImageBitmap(ImageDownLoader.getInstance()
							.loadImage(Config.avatar_icon[avatarID]));
				}

			} catch (Throwable e) {
			}

		} else {
			ImageDownLoader.loadImage(avatar_url, avatar_iv, 0);
		}
	}

	/**
	 * Called from onCreate and again from handler_updateUI after the profile fetch; each field is
	 * written only when non-null (non-empty for location and the last feed), so a failed fetch
	 * keeps what was shown.
	 */
	private void updateInfoView() {
		updateAvatar();
		if (nickname != null) {
			nickname_tv.setText(nickname);
		}
		if (str_fav_author != null) {
			fav_author_tv.setText(str_fav_author);
		}
		if (str_motto != null) {
			motto_tv.setText(str_motto);
		}
		if (str_fav_novel != null) {
			fav_novel_tv.setText(str_fav_novel);
		}
		if (str_sexy != null) {
			// Only "1" selects the male icon; any other non-null value, including "", selects the
			// female one.
			if (str_sexy.equals("1")) {
				sexy_iv.setBackgroundResource(R.drawable.ic_sex_male);
			} else {
				sexy_iv.setBackgroundResource(R.drawable.ic_sex_female);
			}
		}
		if (!TextUtils.isEmpty(location)) {
			location_tv.setText(location);
		}
		if (!TextUtils.isEmpty(lastFeedImgUrl)) {
			ImageDownLoader.OnImageLoaderListener imageLoadLinstener = new ImageDownLoader.OnImageLoaderListener() {

				@Override
				public void onImageLoader(Bitmap bitmap, String url) {
					// The image can arrive either as the returned bitmap or later through this
					// listener; both paths show it only when non-null.
					if (bitmap != null) {
						lastFeedIv.setImageBitmap(bitmap);
						lastFeedIv.setVisibility(View.VISIBLE);
					}
				}
			};
			Bitmap bp = ImageDownLoader.getInstance().downloadImage(
					lastFeedImgUrl, imageLoadLinstener);
			if (bp != null) {
				lastFeedIv.setImageBitmap(bp);
				lastFeedIv.setVisibility(View.VISIBLE);
			}
		}
		if (!TextUtils.isEmpty(lastFeedTxt)) {
			lastFeedTv.setMultiText(lastFeedTxt);
		}

		RelativeLayout layout_last_feed = (RelativeLayout) findViewById(R.id.layout_last_feed);
		// Set on each refresh; the listener reads the fields when clicked, so it uses the latest
		// fetched account data.
		layout_last_feed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SwitchPage.goPersonTimeLine(Personinfo.this, account,
						nickname, avatar, avatar_url, true);
			}
		});
	}

	// Hides the progress bar once both background loads have finished
	private void hideLoadingView() {
		time++;
		if (time >= 2) {
			progressbar.setVisibility(View.INVISIBLE);
		}
	}

	private Handler handler_updateUI = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			updateInfoView();
		};
	};

	/**
	 * Builds one GridView per page, e.g. total 7 with 3 per page gives ceil(7/3) = 3 pages, then
	 * highlights page 0.
	 */
	private Handler handler_ui_bookinfo = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			layout_bookinfo.setVisibility(View.VISIBLE);

			// total 0 gives pageCount 0: no grids are added, yet the section is still made
			// visible.
			pageCount = (int) Math.ceil((double) total / numOfItem);
			for (int i = 0; i < pageCount; i++) {
				GridView gridView = new GridView(context);
				PersoninfoBookBaseAdapter adapter = getAdapter(gridView, i + 1);

				gridView.setAdapter(adapter);
				gridView.setNumColumns(3);
				gridView.setGravity(Gravity.CENTER);
				gridView.setColumnWidth(AppUtils.dip2px(context, 80));
				gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
				gridView.setOnItemClickListener(gridListenerOfBook);
				scroller.addView(gridView);
			}

			scroller.setPageListener(new ScrollLayout.PageListener() {

				@Override
				public void page(int page) {
					setCurPage(page);
				}
			});
			setCurPage(0);

		};
	};

	public void setCurPage(int page) {

		layout_indicator.removeAllViews();

		// With one page or fewer the indicator stays empty after removeAllViews.
		if (pageCount > 1) {
			for (int i = 0; i < pageCount; i++) {
				ImageView imgCur = new ImageView(context);
				imgCur.setBackgroundResource(R.drawable.bg_img_item);
				// The view id doubles as the page index, so the dot whose id equals page gets the
				// highlighted background.
				imgCur.setId(i);
				if (imgCur.getId() == page) {
					imgCur.setBackgroundResource(R.drawable.bg_img_item_true);
				}
				layout_indicator.addView(imgCur);
			}

		}
	}

	/**
	 * pageid starts at 1. For total 7, page 3 gives start 6 and end 8, clamped to 6, so the last
	 * grid holds one book.
	 */
	private PersoninfoBookBaseAdapter getAdapter(GridView gridview, int pageid) {
		int start = (pageid - 1) * numOfItem;
		int end = start + numOfItem - 1;

		if (end > total - 1) {
			end = total - 1;
		}
		ArrayList<PersoninfoBookinfo> arraylist = new ArrayList<PersoninfoBookinfo>();
		for (int i = start; i <= end; i++) {
			arraylist.add(arraylist_bookinfo.get(i));
		}

		PersoninfoBookBaseAdapter adapter = new PersoninfoBookBaseAdapter(
				context, gridview, arraylist);
		return adapter;
	}

	public AdapterView.OnItemClickListener gridListenerOfBook = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// position is local to the grid on screen, so it is offset by whole pages: page index
			// 2, position 0 gives 0 + 3*2 = 6.
			int PageCurrent = scroller.getCurScreen();
			int gridID = position + numOfItem * PageCurrent;
			PersoninfoBookinfo item = arraylist_bookinfo.get(gridID);

			Intent intent = new Intent();
			intent.putExtra("bookid", item.getBookid());
			intent.setClass(context, BookDetail.class);
			startActivity(intent);

			overridePendingTransition(R.anim.my_scale_action,
					R.anim.my_alpha_action);
		}
	};

	/**
	 * Draws the drawable at its intrinsic size; a drawable with no intrinsic size reports -1, and
	 * createBitmap then throws IllegalArgumentException.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// 取 drawable 的长宽
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();

		// 取 drawable 的颜色格式
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		// 建立对应 bitmap
		Bitmap bitmap = Bitmap.createBitmap(w, h, config);
		// 建立对应 bitmap 的画布
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		// 把 drawable 内容画到画布中
		drawable.draw(canvas);
		return bitmap;
	}

}
