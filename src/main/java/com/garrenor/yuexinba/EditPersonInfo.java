/*
 * onCreate fills the working fields from the values AppUtils stored on this device, wires the rows
 * in initView and draws them, then loadPersonInfo asks the server on a pool thread and posts the
 * reply back through handler_update to overwrite those fields. Every edit popup and dialog changes
 * only the fields in memory and redraws through updateInfoView. A picture avatar goes through
 * showAvatarMenu, onActivityResult, cropPicture and useAvatarPicture, and pendingUploads counts
 * the uploads that are still running. Save posts the fields from a pool thread and reports a state
 * code to handler_save_result, which writes the local copy only when the state is 0.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ImageUtils;
import com.garrenor.lib.PhotoUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UploadUtil;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyDialogs;
import com.garrenor.yuexinba.login.LoginManager;
import com.norveza.common.CitysData;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the logged-in account's profile: avatar (one of the system avatars from SystemAvatar, or a
 * picture from the album or the camera, cropped and uploaded), nickname, sex, motto, location
 * (province and city from CitysData), favourite novel and author. The stored profile is shown
 * first, then the server's (getpersoninfo.php). Save posts every field to update_personinfo.php
 * and, on success, stores them locally where the other screens read them. Opened from the
 * settings page ("fromSet"), it also offers the logout.
 *
 * The avatar follows the server's convention: avatar "1" means avatar_url is an index into
 * Config.avatar_icon, avatar "0" means avatar_url is a picture URL.
 */
public class EditPersonInfo extends SlideActivity {
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult; they only need
	 * to differ from each other.
	 */
	private static final int REQUEST_SYSTEM_AVATAR = 1;
	private static final int REQUEST_ALBUM = 2;
	private static final int REQUEST_CAMERA = 3;
	private static final int REQUEST_CROP = 4;

	private Context mContext;
	/**
	 * Built once in onCreate and reused: savePersonInfo shows it and handler_save_result dismisses
	 * it.
	 */
	private AlertDialog wait_dialog;

	/**
	 * Taken from the "account" extra, or from the stored login when the extra is absent; every
	 * request on this page sends it.
	 */
	private String account;
	private boolean fromSet;

	/**
	 * Working copy of the profile. Edits change only these fields, and nothing is stored locally
	 * until the server accepts Save.
	 */
	private String nickname;
	/**
	 * 1 is shown as male and any other value as female; the sex popup only ever sets 1 or 2.
	 */
	private int sexy;
	private String motto;
	/**
	 * Starts empty because no local copy is read; it is filled by the server reply or by the city
	 * dialog.
	 */
	private String location;
	private String fav_novel;
	private String fav_author;
	private String avatar;
	private String avatar_url;

	/** Where the album or camera picture and its crop are written. */
	private String photoPath;
	private String cropPath;
	/** Avatar pictures still being uploaded; Save waits until none is left. */
	private int pendingUploads;

	private ImageView avatar_iv;
	private TextView nickname_tv;
	private TextView sexy_tv;
	private TextView motto_tv;
	private TextView location_tv;
	private TextView fav_novel_tv;
	private TextView fav_author_tv;
	/**
	 * Set only from the server reply; Save does not send it.
	 */
	private TextView goldcoin_tv;
	/**
	 * The anchor that showPop uses for every popup.
	 */
	private View rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// A window feature has to be requested before setContentView, so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_personinfo);

		Intent intent = getIntent();
		account = intent.getStringExtra("account");
		if (account == null) {
			account = AppUtils.getAccount();
		}
		fromSet = intent.getBooleanExtra("fromSet", false);

		wait_dialog = new AlertDialog.Builder(mContext).create();

		// What this device stored at the last login or save, until the server answers.
		nickname = AppUtils.getNickName();
		sexy = AppUtils.getSexy(mContext);
		motto = AppUtils.getMotto();
		location = "";
		fav_novel = AppUtils.getFavNovel();
		fav_author = AppUtils.getFavAuthor();
		// AppUtils keeps the avatar type as an int: 0 maps to "0" and any other value to "1", the
		// string form that updateAvatar and Save use.
		avatar = AppUtils.getAvatarType() == 0 ? "0" : "1";
		avatar_url = AppUtils.getAvatarUrl();

		// initView binds the views that updateInfoView writes, so it runs first; loadPersonInfo
		// runs last because its reply replaces these seeded values.
		initView();
		updateInfoView();
		loadPersonInfo();
	}

	private void initView() {
		rootView = findViewById(R.id.layout_edit_personinfo);
		TextView title_tv = (TextView) findViewById(R.id.title_tv);
		title_tv.setText("编辑资料");

		final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		// The wider back area forwards to btn_back through performClick, so both run the same
		// action.
		layout_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});

		Button btn_save = (Button) findViewById(R.id.titlebar_btn_save);
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePersonInfo();
			}
		});

		avatar_iv = (ImageView) findViewById(R.id.avatar_iv);
		nickname_tv = (TextView) findViewById(R.id.nickname_tv);
		sexy_tv = (TextView) findViewById(R.id.sexy_tv);
		motto_tv = (TextView) findViewById(R.id.motto_content_tv);
		location_tv = (TextView) findViewById(R.id.location_tv);
		fav_novel_tv = (TextView) findViewById(R.id.favourit_novel_content_tv);
		fav_author_tv = (TextView) findViewById(R.id.favourit_author_content_tv);
		goldcoin_tv = (TextView) findViewById(R.id.goldcoin_num_tv);

		RelativeLayout layout_avatar = (RelativeLayout) findViewById(R.id.layout_avatar);
		layout_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAvatarMenu();
			}
		});
		RelativeLayout layout_nickname = (RelativeLayout) findViewById(R.id.layout_nickname);
		layout_nickname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each text row edits its own field through showEditPop; the listener writes the
				// field back and redraws the whole page.
				showEditPop(R.string.nickname, nickname, new OnTextEditedListener() {
					@Override
					public void onEdited(String text) {
						nickname = text;
						updateInfoView();
					}
				});
			}
		});
		RelativeLayout layout_sexy = (RelativeLayout) findViewById(R.id.layout_sexy);
		layout_sexy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSexyPop();
			}
		});
		RelativeLayout layout_motto = (RelativeLayout) findViewById(R.id.layout_motto);
		layout_motto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditPop(R.string.motto, motto, new OnTextEditedListener() {
					@Override
					public void onEdited(String text) {
						motto = text;
						updateInfoView();
					}
				});
			}
		});
		// The location opens two dialogs in turn, first the province and then its cities.
		location_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProvinceDialog();
			}
		});
		RelativeLayout layout_novel = (RelativeLayout) findViewById(R.id.layout_favourit_novel);
		layout_novel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditPop(R.string.favourit_novel, fav_novel, new OnTextEditedListener() {
					@Override
					public void onEdited(String text) {
						fav_novel = text;
						updateInfoView();
					}
				});
			}
		});
		RelativeLayout layout_author = (RelativeLayout) findViewById(R.id.layout_favourite_author);
		layout_author.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditPop(R.string.favourite_author, fav_author, new OnTextEditedListener() {
					@Override
					public void onEdited(String text) {
						fav_author = text;
						updateInfoView();
					}
				});
			}
		});

		// Logging out belongs to the settings page; after a login or a deep link the page only
		// edits the profile.
		Button btn_login_out = (Button) findViewById(R.id.btn_login_out);
		if (fromSet) {
			btn_login_out.setVisibility(View.VISIBLE);
		} else {
			btn_login_out.setVisibility(View.GONE);
		}
		btn_login_out.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only confirming calls logout; cancelling leaves the page as it is.
				MyDialogs.ShowConfirmDialog(EditPersonInfo.this, "亲，确定要退出登录吗？",
						getString(R.string.ok), getString(R.string.cancel),
						new MyDialogs.MyDialogConfirmListener() {
							@Override
							public void onConfirm() {
								logout();
							}

							@Override
							public void onCancel() {
							}
						}, false, true);
			}
		});
	}

	/**
	 * Clears the login the way Main does when the server no longer knows the account, then tells
	 * the listeners (Main's onLogout shows the logged-out tabs).
	 */
	private void logout() {
		// Main's logged-out handler reads the account after it is cleared, so the logout is
		// reported to the server here, while the account is known.
		final String url = UrlBuilder.makeUnLoginStateUrl(account);
		// The request's result is ignored and it runs on the pool, so the local logout does not
		// wait for the network.
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				HttpRequest.getResultForHttpGet(url, 5, false);
			}
		});
		// The login is cleared before notifyLogout, so the listeners already find no login when
		// they run.
		AppUtils.setLoginState(0);
		AppUtils.setAccount("");
		LoginManager.getInstance().notifyLogout();
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * Avatar "0" loads avatar_url as an image and falls back to default_person when it is empty.
	 * Any other avatar parses avatar_url as an index: out of range becomes 0 (for example "7" with
	 * five icons), and text that is not a number shows default_person.
	 */
	private void updateAvatar() {
		if ("0".equals(avatar)) {
			if (TextUtils.isEmpty(avatar_url)) {
				avatar_iv.setImageResource(R.drawable.default_person);
			} else {
				ImageDownLoader.loadImage(avatar_url, avatar_iv, R.drawable.default_person);
			}
		} else {
			try {
				int avatarID = Integer.parseInt(avatar_url);
				if (avatarID >= Config.avatar_icon.length || avatarID < 0) {
					avatarID = 0;
				}
				avatar_iv.setImageBitmap(ImageDownLoader.getInstance().loadImage(Config.avatar_icon[avatarID]));
			} catch (NumberFormatException e) {
				avatar_iv.setImageResource(R.drawable.default_person);
			}
		}
	}

	/**
	 * Redraws every view from the working fields; it never reads the views back, so the fields are
	 * the only state.
	 */
	private void updateInfoView() {
		updateAvatar();
		nickname_tv.setText(nickname);
		sexy_tv.setText(sexy == 1 ? R.string.male : R.string.female);
		motto_tv.setText(motto);
		location_tv.setText(location);
		fav_novel_tv.setText(fav_novel);
		fav_author_tv.setText(fav_author);
	}

	/**
	 * Fetches the server's profile of the account; fields the reply lacks keep what is shown.
	 */
	private void loadPersonInfo() {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				// The account is URL-encoded so that any character in it survives in the query.
				String url = Config.REQUEST_URL + "getpersoninfo.php?account=" + Uri.encode(account);
				String result = HttpRequest.getResultForHttpGet(url, 3);
				// A "failed" result ends the load quietly, and the seeded local values stay on
				// screen.
				if (result.equals("failed")) {
					return;
				}
				try {
					JSONObject jsonobj = new JSONObject(result);
					// A missing errCode defaults to -1, so it counts as a failure like any
					// non-zero code.
					if (jsonobj.optInt("errCode", -1) != 0) {
						return;
					}
					// Only the first element of "data" is used; a missing array or a missing
					// element ends the load without a message.
					JSONArray jsonArray = jsonobj.optJSONArray("data");
					final JSONObject jsondata = jsonArray == null ? null : jsonArray.optJSONObject(0);
					if (jsondata == null) {
						return;
					}
					// The fields are written on the main thread, the same thread as the click
					// listeners, so the two never run at once; however, a reply that arrives after
					// an edit replaces that edit.
					handler_update.post(new Runnable() {
						@Override
						public void run() {
							// optString keeps the current value only when the key is missing; a
							// value that is present, even an empty one, replaces it.
							nickname = jsondata.optString("nickname", nickname);
							// An empty or missing "sexy" keeps the current value; "1" gives 1 and
							// anything else gives 2, so "0" becomes 2, for example.
							sexy = TextUtils.isEmpty(jsondata.optString("sexy")) ? sexy : "1".equals(jsondata.optString("sexy")) ? 1 : 2;
							motto = jsondata.optString("motto", motto);
							location = jsondata.optString("location", location);
							fav_novel = jsondata.optString("fav_novel", fav_novel);
							fav_author = jsondata.optString("fav_author", fav_author);
							avatar = jsondata.optString("avatar", avatar);
							avatar_url = jsondata.optString("avatar_url", avatar_url);
							// The reply's goldcoin text is shown as it is, and it is empty when
							// the key is absent.
							goldcoin_tv.setText(jsondata.optString("goldcoin"));
							updateInfoView();
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void savePersonInfo() {
		// Checked here before any request, and also handled again as server state 1.
		if (TextUtils.isEmpty(nickname)) {
			MyDialogs.ShowTipDialog(mContext, 2, "亲，昵称还没有填呢！/smile35", 0);
			return;
		}
		// Until an upload finishes, avatar_url still holds the previous avatar, so saving now
		// would send the old one.
		if (pendingUploads > 0) {
			MyDialogs.ShowTipDialog(mContext, 2, "亲，头像还在上传中，请稍候再保存！", 0);
			return;
		}
		wait_dialog.show();
		wait_dialog.setCanceledOnTouchOutside(false);
		Window window = wait_dialog.getWindow();
		// The custom layout goes into the window after show(), once the dialog has built its
		// window.
		window.setContentView(R.layout.toast_login_style);
		TextView tv_tip = (TextView) window.findViewById(R.id.tv_tip);
		tv_tip.setText("正在保存中，请稍候...");

		// The map is filled on the main thread from the current fields, so edits made after
		// pressing Save do not change what is sent.
		final Map<String, String> map = new HashMap<String, String>();
		map.put("account", account);
		map.put("nickname", nickname);
		// Sent as "1" or "2".
		map.put("sexy", String.valueOf(sexy));
		map.put("motto", motto);
		map.put("avatar", avatar);
		map.put("avatar_url", avatar_url);
		map.put("fav_author", fav_author);
		map.put("fav_novel", fav_novel);
		map.put("location", location);
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				// 0 saved, 1 empty nickname, 2 network failure, 3 account unknown, 4 other error
				int state;
				String result = HttpRequest.sendPOSTRequestStr(Config.REQUEST_URL + "update_personinfo.php", map, 5);
				if (result.equals("failed")) {
					state = 2;
				} else {
					try {
						int errCode = new JSONObject(result).getInt("errCode");
						// errCode 0, 1 and 3 pass through as states. Any other code becomes 4, so
						// does a reply without errCode, because getInt throws, and so does a reply
						// that is not JSON.
						if (errCode == 0 || errCode == 1 || errCode == 3) {
							state = errCode;
						} else {
							state = 4;
						}
					} catch (JSONException e) {
						state = 4;
					}
				}
				// The message is sent from the pool thread and handled by handler_save_result on
				// the main thread.
				Message msg = handler_save_result.obtainMessage();
				msg.what = state;
				msg.sendToTarget();
			}
		});
	}

	/**
	 * Created along with the activity, so it posts to the main thread; the background tasks use it
	 * only to hand their results back.
	 */
	private Handler handler_update = new Handler();

	private Handler handler_save_result = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// When the page is already closing, the result is dropped and nothing is stored
			// locally.
			if (isFinishing()) {
				return;
			}
			try {
				// Any exception from dismissing is ignored, so the result is still reported.
				wait_dialog.dismiss();
			} catch (Exception e) {
			}
			switch (msg.what) {
			// Only this case writes the fields to local storage, where the other screens read
			// them.
			case 0:
				AppUtils.setNickName(nickname);
				AppUtils.setSexy(mContext, sexy);
				AppUtils.setMotto(motto);
				AppUtils.setFavNovel(fav_novel);
				AppUtils.setFavAuthor(fav_author);
				// The reverse of the mapping in onCreate: "0" becomes 0 and any other string
				// becomes 1.
				AppUtils.setAvatarType("0".equals(avatar) ? 0 : 1);
				AppUtils.setAvatarUrl(avatar_url);
				// Personinfo keeps the profile reply for 15 minutes: drop it so the new one shows.
				FsCache.getInstance().remove(Config.REQUEST_URL + "getpersoninfo.php?account=" + account);
				// Passes sexy - 1, which is 0 for 1 and 1 for 2, where the error tips pass 2.
				MyDialogs.ShowTipDialog(mContext, sexy - 1, "个人资料保存成功了。/smile00", 0);
				// Only success closes the page; every failure keeps the edits on screen so the
				// user can try again.
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case 1:
				MyDialogs.ShowTipDialog(mContext, 2, "亲，昵称还没有填呢！/smile35", 0);
				break;
			case 2:
				MyDialogs.ShowTipDialog(mContext, 2, "亲，网络不给力，保存失败了。再试试吧！/smile05", 0);
				break;
			case 3:
				MyDialogs.ShowTipDialog(mContext, 2, "亲，账号不存在，请重新登录吧！/smile27", 0);
				break;
			default:
				MyDialogs.ShowTipDialog(mContext, 2, "亲，保存失败了。再试试吧！/smile15", 0);
				break;
			}
		}
	};

	private interface OnTextEditedListener {
		void onEdited(String text);
	}

	/**
	 * The popup is the screen width minus 50 px wide, so 670 px on a 720 px screen, and heightDip
	 * dip tall. It is shown at rootView with the given gravity and no offset, and the background
	 * drawable lets a touch outside close it.
	 */
	private PopupWindow showPop(View view, int heightDip, int gravity) {
		WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		windowmanager.getDefaultDisplay().getMetrics(outMetrics);
		PopupWindow pop = new PopupWindow(view, outMetrics.widthPixels - 50,
				AppUtils.dip2px(mContext, heightDip));
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAtLocation(rootView, gravity, 0, 0);
		return pop;
	}

	/**
	 * One line of text in a popup; OK hands the trimmed text to the listener.
	 */
	private void showEditPop(int titleId, String text, final OnTextEditedListener listener) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.uppop_edit_btn, null);
		TextView title_tv = (TextView) view.findViewById(R.id.title_tv);
		title_tv.setText(titleId);
		final EditText edit = (EditText) view.findViewById(R.id.edit_content);
		edit.setText(text);
		// Puts the cursor after the existing text.
		edit.setSelection(edit.getText().length());
		final PopupWindow pop = showPop(view, 150, Gravity.CENTER);
		Button btn_ok = (Button) view.findViewById(R.id.ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				// Only OK commits the text, trimmed, so "  abc " becomes "abc". Closing the popup
				// any other way keeps the old value, and an empty result is accepted here.
				listener.onEdited(edit.getText().toString().trim());
			}
		});
	}

	private void showSexyPop() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.uppop_radio_btn, null);
		TextView title_tv = (TextView) view.findViewById(R.id.title_tv);
		title_tv.setText(R.string.sexy);
		((TextView) view.findViewById(R.id.item1_tv)).setText(R.string.male);
		((TextView) view.findViewById(R.id.item2_tv)).setText(R.string.female);
		final ImageView male_iv = (ImageView) view.findViewById(R.id.male_iv);
		final ImageView female_iv = (ImageView) view.findViewById(R.id.female_iv);
		// An array so that the click listeners can change the choice; sexy itself changes only on
		// OK.
		final int[] chosen = { sexy };
		// Any value other than 1 preselects female, which matches how updateInfoView shows it.
		if (sexy == 1) {
			male_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
		} else {
			female_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
		}
		final PopupWindow pop = showPop(view, 140, Gravity.CENTER);
		view.findViewById(R.id.layout_male).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				female_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
				male_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
				chosen[0] = 1;
			}
		});
		view.findViewById(R.id.layout_female).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				male_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
				female_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
				chosen[0] = 2;
			}
		});
		Button btn_ok = (Button) view.findViewById(R.id.ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				sexy = chosen[0];
				updateInfoView();
			}
		});
	}

	/**
	 * Province first, then its cities; the location is kept as "province city", the form
	 * CitysData.getProvinceAndCityNames gives.
	 */
	private void showProvinceDialog() {
		new AlertDialog.Builder(mContext).setTitle(R.string.location)
				.setItems(CitysData.provinces, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showCityDialog(which);
					}
				}).show();
	}

	private void showCityDialog(final int provinceIndex) {
		// Province codes are 1-based strings, so the third province (which = 2) asks for "3". Each
		// city entry keeps its name at index 1.
		final List<String[]> cities = CitysData.getCityList(String.valueOf(provinceIndex + 1));
		String[] names = new String[cities.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = cities.get(i)[1];
		}
		new AlertDialog.Builder(mContext).setTitle(CitysData.provinces[provinceIndex])
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stored as the province and city names with one space between them.
						location = CitysData.provinces[provinceIndex] + " " + cities.get(which)[1];
						updateInfoView();
					}
				}).show();
	}

	private void showAvatarMenu() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.uppopup_menu, null);
		// The menu opens at the bottom of the screen, 200 dip tall.
		final PopupWindow pop = showPop(view, 200, Gravity.BOTTOM);
		view.findViewById(R.id.layout_system_avatar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				Intent intent = new Intent(mContext, SystemAvatar.class);
				startActivityForResult(intent, REQUEST_SYSTEM_AVATAR);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		view.findViewById(R.id.layout_local_album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				// Each pick gets a fresh path, so onActivityResult can tell whether the file was
				// written.
				photoPath = PhotoUtils.getPhotoPath();
				startActivityForResult(PhotoUtils.getSelectAlbumIntent(photoPath), REQUEST_ALBUM);
			}
		});
		view.findViewById(R.id.layout_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				photoPath = PhotoUtils.getPhotoPath();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT the camera writes the picture to photoPath, which
				// onActivityResult checks first.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
				try {
					startActivityForResult(intent, REQUEST_CAMERA);
				} catch (ActivityNotFoundException e) {
					// Without a camera app, the tip is shown and the avatar is unchanged.
					MyDialogs.ShowTipDialog(mContext, 2, "亲，没有找到相机/smile27", 0);
				}
			}
		});
		view.findViewById(R.id.layout_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
	}

	/**
	 * Asks for a square crop of the picture; without a crop screen the picture is used as it is.
	 */
	private void cropPicture(Uri uri, Bitmap bitmap) {
		// The crop goes to a new photo path with ".crop.jpg" appended, kept in cropPath for the
		// REQUEST_CROP result.
		cropPath = PhotoUtils.getPhotoPath() + ".crop.jpg";
		// A URI is used when one is given; otherwise the bitmap is passed to the crop intent.
		Intent intent = uri != null ? PhotoUtils.getCropImageIntent(uri, cropPath)
				: PhotoUtils.getCropImageIntent(bitmap, cropPath);
		try {
			startActivityForResult(intent, REQUEST_CROP);
		} catch (ActivityNotFoundException e) {
			// When only a URI was given, the picture is read from photoPath.
			if (bitmap == null) {
				bitmap = ImageDownLoader.getInstance().sycLoadImage(photoPath);
			}
			useAvatarPicture(bitmap, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result of any request is ignored, and the current avatar stays.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_SYSTEM_AVATAR:
			if (data != null) {
				avatar = "1";
				// A missing "avatarID" extra gives index 0.
				avatar_url = String.valueOf(data.getIntExtra("avatarID", 0));
				updateInfoView();
			}
			break;
		case REQUEST_ALBUM:
			// Tried in order: the file at photoPath, then the URI in the result, then a bitmap
			// taken from the result.
			if (FileUtils.isFileExist(photoPath)) {
				cropPicture(Uri.fromFile(new File(photoPath)), null);
			} else if (data != null && data.getData() != null) {
				cropPicture(data.getData(), null);
			} else {
				Bitmap bitmap = PhotoUtils.getSelectPicBitmap(data, null);
				if (bitmap == null) {
					MyDialogs.ShowTipDialog(mContext, 2, "图片选择失败", 0);
				} else {
					cropPicture(null, bitmap);
				}
			}
			break;
		case REQUEST_CAMERA:
			if (FileUtils.isFileExist(photoPath)) {
				cropPicture(Uri.fromFile(new File(photoPath)), null);
			} else {
				Bitmap bitmap = PhotoUtils.getSelectPicBitmap(data, null);
				if (bitmap == null) {
					MyDialogs.ShowTipDialog(mContext, 2, "图片选择失败", 0);
				} else {
					cropPicture(null, bitmap);
				}
			}
			break;
		case REQUEST_CROP:
			// If no crop file was written, the picture is taken from the bitmap in the result;
			// when that is null, useAvatarPicture shows the failure tip.
			if (FileUtils.isFileExist(cropPath)) {
				useAvatarPicture(null, cropPath);
			} else {
				useAvatarPicture(PhotoUtils.getSelectPicBitmap(data, null), null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the picture (a file, or a bitmap written to one) and uploads it; the uploaded URL
	 * becomes the avatar that Save sends.
	 */
	private void useAvatarPicture(Bitmap bitmap, String path) {
		if (path == null) {
			if (bitmap == null) {
				MyDialogs.ShowTipDialog(mContext, 2, "图片选择失败", 0);
				return;
			}
			path = PhotoUtils.getPhotoPath();
			// saveBitmapFile recycles the bitmap, so the view reads the file back.
			ImageUtils.saveBitmapFile(bitmap, path, 90);
		}
		// The preview is shown at once; if the upload fails, updateAvatar later redraws the
		// previous avatar over it.
		avatar_iv.setImageBitmap(ImageDownLoader.getInstance().sycLoadImage(path));
		final String uploadPath = path;
		// Raised on the main thread before the upload starts and lowered in the post back to the
		// main thread, so only the main thread touches the counter.
		pendingUploads++;
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				String result = UploadUtil.uploadFile(new File(uploadPath), UrlBuilder.getPicUploadUrl(), account);
				String url = null;
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						// A missing errCode reads as 0, so a reply of {} passes this check, but
						// its empty "path" still counts as a failure.
						if (jsonObj.optInt("errCode") == 0) {
							url = jsonObj.optString("path");
						}
					} catch (JSONException e) {
					}
				}
				final String picUrl = url;
				handler_update.post(new Runnable() {
					@Override
					public void run() {
						pendingUploads--;
						// On failure avatar and avatar_url are left untouched, so Save would send
						// the previous avatar.
						if (TextUtils.isEmpty(picUrl)) {
							MyDialogs.ShowTipDialog(mContext, 1, "图片上传失败", 0);
							updateAvatar();
						} else {
							// A successful upload only sets the fields; the server keeps this
							// avatar only after Save succeeds.
							avatar = "0";
							avatar_url = picUrl;
						}
					}
				});
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does the same as the title bar's back button. Other keys return false without
		// calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}
		return false;
	}
}
