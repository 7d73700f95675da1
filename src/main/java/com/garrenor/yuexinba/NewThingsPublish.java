/*
 * Lets the user compose and post a status made of text, smileys and at most one picture. onCreate
 * builds the paged smiley grid and wires the title bar, picker and upload buttons. A picked image
 * is decoded off the main thread, passed through the doodle editor, shown as a thumbnail and
 * uploaded on a pool thread, and the returned path is stored in imgUrl. postContent turns the
 * editor text back into smiley codes and posts it with imgUrl, width and height on a pool thread,
 * then reports a state code to handler_publish_result on the main thread. isUploading is shared by
 * the upload thread and the click handlers, and decides whether publishing asks for confirmation
 * first.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.image.utils.ImageDownLoader.OnImageLoaderListener;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.PhotoUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UploadUtil;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.ScrollLayout;
import com.garrenor.ui.ScrollLayout.PageListener;
import com.tencent.qqlive.doodle.ui.StartDoodleManager;
import com.tencent.qqlive.doodle.ui.StartDoodleManager.OnDoodleFinishListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewThingsPublish extends SlideActivity {
	/**
	 * Request code for the album picker, matched again in onActivityResult.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3001;

	private EditText et_content;
	private ImageView selectIv;

	public interface OnNewThingPublishListener {
		public void onSuc();
	}

	/**
	 * Static hook called after a successful post; being static, it stays set across instances of
	 * this screen until reassigned.
	 */
	public static OnNewThingPublishListener onNewThingPublishListener = null;

	private RelativeLayout layout_smile_pane;
	private LinearLayout layout_smile_bottom;
	private int smile_page_count = 0;
	/**
	 * Total smiley count; with 28 per page it fixes the page count and clamps the last page in
	 * getSimpleAdapter.
	 */
	private int smile_totalnum = Config.smile_drawable_id.length;
	/**
	 * Also used by gridListener to turn a page-relative grid position into a global smiley index.
	 */
	private int numOfPage = 28; // 一页显示28个表情

	private ArrayList<String> smiles_array_str = null;
	private ArrayList<Integer> smileids_array_int = null;
	private AlertDialog tip_dialog;

	private Button btn_smile = null;
	private ScrollLayout st_smile;

	/**
	 * Read from the "sexy" preference (default 2); userSexy - 1 is passed as the second argument
	 * of the tip dialogs shown after posting.
	 */
	private int userSexy = 2;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.newthings_publish);
		SharedPreferences mysp = (SharedPreferences) getSharedPreferences(
				"yuexininfo", MODE_PRIVATE);
		userSexy = mysp.getInt("sexy", 2);
		tip_dialog = new AlertDialog.Builder(this).create();
		Button btn_publish = (Button) this
				.findViewById(R.id.titlebar_btn_punlish);
		Button btn_back = (Button) this.findViewById(R.id.titlebar_btn_back);
		btn_smile = (Button) this.findViewById(R.id.add_smile_btn);
		et_content = (EditText) this.findViewById(R.id.content_et);

		layout_smile_pane = (RelativeLayout) this
				.findViewById(R.id.layout_smile_panel);
		layout_smile_bottom = (LinearLayout) this
				.findViewById(R.id.layout_smile_bottom);
		st_smile = (ScrollLayout) this.findViewById(R.id.st_smile);

		smiles_array_str = new ArrayList<String>();
		smileids_array_int = new ArrayList<Integer>();
		// 设置表情输入
		smile_page_count = (int) Math.ceil((double) smile_totalnum / numOfPage);
		for (int i = 0; i < smile_page_count; i++) {
			GridView gridView = new GridView(this);
			// getSimpleAdapter takes a 1-based page number, hence i + 1.
			SimpleAdapter adapter = getSimpleAdapter(i + 1);
			gridView.setAdapter(adapter);
			// Seven columns times four rows fill exactly one page of 28.
			gridView.setNumColumns(7);
			gridView.setHorizontalSpacing(8);
			gridView.setVerticalSpacing(10);
			gridView.setSelector(R.drawable.layout_bage_bg);
			gridView.setOnItemClickListener(gridListener);
			st_smile.addView(gridView);
		}
		// Keeps the page indicator dots in step when the user swipes between grids.
		st_smile.setPageListener(new PageListener() {
			@Override
			public void page(int page) {
				setCurPage(page);
			}
		});
		// 设置起始的点点
		setCurPage(0);

		this.btn_smile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between the smiley pane and the soft keyboard; the button image is
				// swapped so it shows what the next tap will bring up.
				if (layout_smile_pane.getVisibility() == View.GONE) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_content.getWindowToken(),
							0);

					layout_smile_pane.setVisibility(View.VISIBLE);
					btn_smile
							.setBackgroundResource(R.drawable.titlebar_keyboard_bg);
				} else {
					layout_smile_pane.setVisibility(View.GONE);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(et_content, InputMethodManager.SHOW_FORCED);

					btn_smile
							.setBackgroundResource(R.drawable.titlebar_smile_bg);
				}

			}
		});

		btn_publish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// While the upload thread is still running imgUrl may not hold the new picture
				// yet; confirming posts whatever imgUrl holds at that moment.
				if (isUploading) {
					MyDialogs.ShowConfirmDialog(NewThingsPublish.this,
							"图片正在上传中，是否放弃图片？", "确定", "取消",
							new MyDialogs.MyDialogConfirmListener() {

								@Override
								public void onConfirm() {
									postContent();
								}

								@Override
								public void onCancel() {
								}
							}, false, false);
				} else {
					postContent();
				}
			}
		});

		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
				// The screen is finished 200 ms after the keyboard hide request, through
				// Handler_finish.
				Handler_finish.sendEmptyMessageDelayed(0, 200);

			}
		});
		LinearLayout layout_btn_back = (LinearLayout) this
				.findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forwards taps on the wider layout to the back button so both behave the same.
				btn_back.performClick();
			}
		});

		thumbIv = (ImageView) findViewById(R.id.thumbIv);
		uploadProgressBar = (ProgressBar) findViewById(R.id.upload_progressbar);
		reUploadBtn = (Button) findViewById(R.id.reupload_btn);
		selectIv = (ImageView) findViewById(R.id.selectIv);

		selectIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
				// A fresh photoPath is taken on every pick; onActivityResult loads from it only if
				// a file exists there.
				photoPath = PhotoUtils.getPhotoPath();
				Intent intent = PhotoUtils.getSelectAlbumIntent(photoPath);
				startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
			}
		});

		thumbIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are ignored during an upload; otherwise the picker starts 400 ms after the
				// keyboard hide request.
				if (!isUploading) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
					handler_publish_result.postDelayed(new Runnable() {

						@Override
						public void run() {
							photoPath = PhotoUtils.getPhotoPath();
							Intent intent = PhotoUtils
									.getSelectAlbumIntent(photoPath);
							startActivityForResult(intent,
									PHOTO_PICKED_WITH_DATA);

						}
					}, 400);

				}
			}
		});

		reUploadBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				uploadPic();
			}
		});
		// Focuses the editor and shows the keyboard 600 ms after creation, through
		// handler_show_keyboard.
		handler_show_keyboard.sendEmptyMessageDelayed(0, 600);

	}

	private void postContent() {
		final String content_str = et_content.getText().toString();
		String message_send_str = "";
		// 消除表情显示
		try {
			// Each placeholder's smiley code is read from the image span at its position.
			int tmpi = 0;
			for (int i = 0; i < content_str.length(); i++) {
				// Html.fromHtml puts the object replacement character (65532) in the text for each
				// image, so each one is swapped for its smiley code; e.g. "hi" followed by a
				// smiley becomes "hi" plus that smiley's code from Config.smile_mes_str.
				if (content_str.charAt(i) == (char) 65532) {
					message_send_str = message_send_str
							+ smileCodeAt(i);
					tmpi = tmpi + 1;
				} else {
					message_send_str = message_send_str
							+ content_str.charAt(i);
				}
			}
		} catch (Throwable t) {
		}
		// Refuses only when there is neither an uploaded image URL nor any text; whitespace-only
		// text is still posted.
		if (TextUtils.isEmpty(imgUrl) && message_send_str.equals("")) {
			String content = "亲，你还没写状态内容呢！/smile00";
			MyDialogs.ShowTipDialog(context, userSexy - 1, content, 0);
		} else {

			final String post_content = message_send_str;
			// The custom layout is set on the dialog window after show(), and outside taps cannot
			// close it, so it stays up until handler_publish_result dismisses it.
			tip_dialog.show();
			tip_dialog.setCanceledOnTouchOutside(false);
			Window window = tip_dialog.getWindow();
			window.setContentView(R.layout.toast_login_style);
			TextView tv = ((TextView) window.findViewById(R.id.tv_tip));
			tv.setText("正在发表中，请稍候...");
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("account", AppUtils.getAccount());
					map.put("content", post_content);
					map.put("extra", "发表状态");
					// A null imgUrl is sent as an empty string; width and height stay 0 when no
					// picture was picked.
					map.put("img_url", TextUtils.isEmpty(imgUrl) ? "" : imgUrl);
					map.put("width", "" + width);
					map.put("height", "" + height);

					String url = Config.REQUEST_URL + "post_newthing.php";
					// Result codes read by handler_publish_result: 0 when errCode is 0, 1 for a
					// nonzero errCode or unparsable JSON, 2 when the request returns "failed".
					int state = 0;
					JSONObject post_jsonObjRecv = null;
					try {
						String result = HttpRequest.sendPOSTRequestStr(url, map,
								10);
						if (!result.equals("failed")) {
							post_jsonObjRecv = new JSONObject(result);
							int errCode = post_jsonObjRecv.getInt("errCode");
							if (errCode == 0) {
								state = 0;
							} else {
								state = 1; // 发表失败
							}
						} else {
							state = 2;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						state = 1;
					}

					Bundle b = new Bundle();
					b.putInt("state", state);
					Message msg = new Message();
					msg.setData(b);
					// Handing the state over through the handler moves the result from the pool
					// thread to the main thread, where the dialogs can be touched.
					handler_publish_result.sendMessage(msg);

				}
			});

		}
	}

	/**
	 * Returns the smiley code for the image shown at pos, or "" when there is none.
	 */
	private String smileCodeAt(int pos) {
		// The span source is the resource id written as img src by InsertSmile; it is matched in
		// Config.smile_drawable_id and the code at the same index in Config.smile_mes_str is
		// returned. A non-numeric or unknown id yields "", so that placeholder is dropped from the
		// post.
		String source = smileIdAt(pos);
		if (source != null) {
			try {
				int id = Integer.parseInt(source);
				for (int k = 0; k < Config.smile_drawable_id.length; k++) {
					if (Config.smile_drawable_id[k] == id) {
						return Config.smile_mes_str[k];
					}
				}
			} catch (NumberFormatException e) {
			}
		}
		return "";
	}

	/**
	 * Returns the resource id, as text, of the image shown at pos, or null when there is none.
	 */
	private String smileIdAt(int pos) {
		// Asks for image spans covering just the one character at pos and takes the first, if any.
		ImageSpan[] spans = et_content.getText().getSpans(pos, pos + 1,
				ImageSpan.class);
		return spans.length > 0 ? spans[0].getSource() : null;
	}

	// / <summary>
	// / 隐藏编辑框
	// / </summary>
	private void hideCommentEdit() {
		// Clearing focus before hiding the keyboard keeps the editor from holding the input
		// connection.
		et_content.clearFocus();
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
	}

	private Handler Handler_finish = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Closes the screen with the same slide-out animation as the back key.
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	};

	private Handler handler_show_keyboard = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			et_content.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(et_content, InputMethodManager.SHOW_FORCED);
		}
	};

	private Handler handler_publish_result = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only messages sent with sendMessage reach here; the Runnables posted to this handler
			// by the photo and upload code run directly and skip this method.
			tip_dialog.dismiss();
			Bundle b = msg.getData();
			int state = b.getInt("state");
			String content;
			int time;
			if (state == 0) {
				content = "状态发布成功了/smile52";
				time = 0;
				et_content.setText("");
				et_content.setHint("状态已发布成功");
				// On success the text is cleared, the screen slides back with the keyboard hidden,
				// and then the static listener is told.
				onSlideBack();
				if (onNewThingPublishListener != null) {
					onNewThingPublishListener.onSuc();
				}
			} else if (state == 2) {
				// 网络错误
				content = "亲，网络原因导致状态发布失败了。再试试吧/smile10";
				// Only the network failure uses 1 as the tip dialog's last argument; the other
				// outcomes use 0.
				time = 1;

			} else {
				time = 0;
				content = "亲，状态发布失败了。再试试吧/smile10";
			}

			MyDialogs.ShowTipDialog(context, userSexy - 1, content, time);
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		{
			// Back first closes an open smiley pane and only a second press finishes the screen;
			// either way the key is consumed, while every other key returns false without calling
			// super.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (layout_smile_pane.getVisibility() == View.VISIBLE) {
					layout_smile_pane.setVisibility(View.GONE);
					btn_smile
							.setBackgroundResource(R.drawable.titlebar_smile_bg);
				} else {
					finish();
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}
				return true;
			} else {
				return false;
			}
		}
	}

	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			if (source == null) {
				return null;
			}
			// The source is the resource id put into img src by InsertSmile; the drawable is drawn
			// at two thirds of its size, so a 48 x 48 image is bounded to 32 x 32.
			int id = Integer.parseInt(source);
			drawable = getResources().getDrawable(id);
			if (drawable == null) {
				return null;
			}
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * 2 / 3,
					drawable.getIntrinsicHeight() * 2 / 3);
			return drawable;
		}
	};

	// 表情监听
	public OnItemClickListener gridListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			int PageCurrent = st_smile.getCurScreen();
			// Adds the page offset, e.g. position 5 on page 1 selects smiley 5 + 28 = 33.
			int gridID = arg2 + (numOfPage * PageCurrent);
			InsertSmile(Config.smile_drawable_id[gridID],
					Config.smile_mes_str[gridID]);
		}
	};

	private SimpleAdapter getSimpleAdapter(int Page_r) {
		// Page_r is 1-based; for page 4 of 100 smileys the range starts at 84 and its end 111 is
		// clamped to 99.
		int str_tmp = (Page_r - 1) * numOfPage;
		int end_tmp = str_tmp + numOfPage - 1;
		if (end_tmp > smile_totalnum - 1) {
			end_tmp = smile_totalnum - 1;
		}
		List<Map<String, Object>> grid = new ArrayList<Map<String, Object>>();
		for (int i = str_tmp; i <= end_tmp; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("GRID_VIEW_ID", i + 1);
			map.put("GRID_VIEW_IMG", Config.smile_drawable_id[i]);
			grid.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, grid,
				R.layout.grid_img_item, new String[] { "GRID_VIEW_IMG" },
				new int[] { R.id.gird_item_img });
		return adapter;
	}

	public void InsertSmile(int id, String smile) {
		String display_str = "";
		String content_tv = et_content.getText().toString();
		String raw_tv = content_tv;
		int pos = -1;
		// Angle brackets and newlines are escaped so typed text survives the later Html.fromHtml
		// call as text and line breaks.
		content_tv = content_tv.replaceAll("<", "&lt;");
		content_tv = content_tv.replaceAll(">", "&gt;");
		content_tv = content_tv.replaceAll("\n", "<br/>");

		int tmpi = 0;
		try {
			for (int i = 0; i < content_tv.length(); i++) {
				if (content_tv.charAt(i) == (char) 65532) {
					// Escaping shifts positions, so pos walks the placeholders of the unescaped
					// text in order to find each span; e.g. in "a<" plus a smiley the placeholder
					// sits at 5 in the escaped text but at 2 in raw_tv.
					pos = raw_tv.indexOf((char) 65532, pos + 1);
					display_str = display_str + "<img src='"
							+ smileIdAt(pos) + "'/>";
					tmpi = tmpi + 1;
				} else {
					display_str = display_str + content_tv.charAt(i);
				}
			}
			// The new smiley is always appended at the end of the text, not at the cursor.
			display_str = display_str + "<img src='" + id + "'/>";
			smiles_array_str.add(tmpi, smile);
			smileids_array_int.add(tmpi, id);
			// Rebuilding the whole text from HTML recreates every image span through imageGetter;
			// the cursor is then moved to the end.
			et_content.setText(Html
					.fromHtml(display_str, imageGetter, null));
			et_content.setSelection(et_content.getText().toString().length());
		} catch (Throwable t) {
		}

	}

	public void setCurPage(int page) {
		// The dot row is rebuilt on each call, with the dot whose id equals page drawn
		// highlighted.
		layout_smile_bottom.removeAllViews();
		for (int i = 0; i < smile_page_count; i++) {
			ImageView imgCur = new ImageView(context);
			imgCur.setBackgroundResource(R.drawable.bg_img_item);
			imgCur.setId(i);
			if ((int) imgCur.getId() == page) {
				imgCur.setBackgroundResource(R.drawable.bg_img_item_true);
			}
			layout_smile_bottom.addView(imgCur);
		}
	}

	// / <summary>
	// / onSlideBack为SlideActivity侧边滑动返回时的回调函数
	// / </summary>
	@Override
	public void onSlideBack() {
		// The keyboard is hidden before the base class handles the slide back.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
		super.onSlideBack();
	}

	private ImageView thumbIv;
	private ProgressBar uploadProgressBar;
	private Button reUploadBtn;
	/**
	 * Pixel size of the picked bitmap as decoded, before the doodle step; sent with the post.
	 */
	private int width = 0;
	private int height = 0;
	/**
	 * Stays null until an upload succeeds; a failed upload sets it back to null.
	 */
	private String imgUrl = null;

	/**
	 * Set in onDestroy so a finishing upload thread stops before touching the views.
	 */
	private boolean isDestroy = false;

	private String photoPath;
	/**
	 * File written by the doodle editor; the re-upload button uploads it again.
	 */
	private String imgPath = null;
	private boolean isUploading = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PHOTO_PICKED_WITH_DATA:

				// Decoding runs off the main thread: an existing file at photoPath is loaded from
				// disk, otherwise the bitmap is read from the returned intent.
				new Thread() {
					@Override
					public void run() {
						super.run();
						int extra[] = new int[1];
						final Bitmap bitmap;
						if (FileUtils.isFileExist(photoPath)) {
							bitmap = ImageDownLoader.getInstance()
									.sycLoadImage(photoPath);
						} else {
							bitmap = PhotoUtils.getSelectPicBitmap(data, extra);
						}
						// Back on the handler's thread to show either the error or the doodle
						// editor.
						handler_publish_result.post(new Runnable() {

							@Override
							public void run() {
								if (bitmap == null) {
									MyDialogs.ShowTipDialog(
											NewThingsPublish.this, 1, "图片选择失败",
											0);
									isUploading = false;
								} else {
									width = bitmap.getWidth();
									height = bitmap.getHeight();
									StartDoodleManager.startDoodle(
											NewThingsPublish.this,
											bitmap,
											0,
											2,
											new OnDoodleFinishListener() {

												@Override
												public void onDoodleFinish(
														final String newPath,
														int fileSize,
														StartDoodleManager.ReportInfo reportInfo) {
													// The thumbnail and upload start are posted to the
													// handler's thread, since views are changed there.
													handler_publish_result
															.post(new Runnable() {

																@Override
																public void run() {
																	showUploadWaitting();
																	imgPath = newPath;
																	selectIv.setVisibility(View.INVISIBLE);
																	ImageDownLoader
																			.getInstance()
																			.loadImage(
																					imgPath,
																					new OnImageLoaderListener() {

																						@Override
																						public void onImageLoader(
																								Bitmap bitmap,
																								String url) {
																							if (bitmap != null) {
																								thumbIv.setImageBitmap(bitmap);
																							}
																						}
																					});
																	thumbIv.setVisibility(View.VISIBLE);
																	// isUploading is raised before uploadPic so a
																	// publish tap asks for confirmation from now on.
																	isUploading = true;
																	uploadPic();
																}
															});
												}

												@Override
												public void onDoodleCancel(
														int errCode) {
												}

												@Override
												public void onDoodleError(
														int errCode) {
													MyDialogs.ShowTipDialog(
															NewThingsPublish.this,
															1, "图片选择失败", 0);
												}
											});
								}
							}
						});
					}
				}.start();
				break;
			}
		}
	}

	private void showUploadWaitting() {
		uploadProgressBar.setVisibility(View.VISIBLE);
		reUploadBtn.setVisibility(View.INVISIBLE);
		thumbIv.setVisibility(View.VISIBLE);
		isUploading = true;
	}

	private void uploadPic() {
		// Does nothing until a doodled file path exists.
		if (!TextUtils.isEmpty(imgPath)) {
			showUploadWaitting();
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					isUploading = true;
					String result = UploadUtil.uploadFile(new File(imgPath),
							UrlBuilder.getPicUploadUrl(), AppUtils.getAccount());
					final String url = parserUploadRet(result);
					// After onDestroy the result is dropped, and neither imgUrl nor isUploading is
					// updated.
					if (isDestroy) {
						return;
					}
					handler_publish_result.post(new Runnable() {

						@Override
						public void run() {
							// An empty or null URL means the upload failed, so the re-upload
							// button appears; the spinner hides either way.
							if (TextUtils.isEmpty(url)) {
								MyDialogs.ShowTipDialog(NewThingsPublish.this,
										1, "图片上传失败", 0);
								reUploadBtn.setVisibility(View.VISIBLE);
							}
							uploadProgressBar.setVisibility(View.INVISIBLE);
						}
					});
					// imgUrl and isUploading are set on the worker thread, right after the UI
					// update is posted.
					imgUrl = url;
					isUploading = false;
				}
			});
		}
	}

	/**
	 * Returns the "path" value only when errCode is 0; a missing errCode also reads as 0. Empty
	 * input, bad JSON or a nonzero code give null, and a missing path gives "", which uploadPic
	 * also treats as failure.
	 */
	private String parserUploadRet(String result) {
		String url = null;
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				int error = jsonObj.optInt("errCode");
				if (error == 0) {
					url = jsonObj.optString("path");
				}
			} catch (JSONException e) {
			}
		}
		return url;
	}

	@Override
	protected void onDestroy() {
		// Raised before super.onDestroy so a running upload sees it as early as possible.
		isDestroy = true;
		super.onDestroy();
	}
}
