/*
 * Builds the settings page from the page_set layout and wires each row to either an activity
 * launch or a popup editor. The message-sound, health-tip and message-tip rows each read a saved
 * preference through AppUtils, show it as a label, and open a PopupWindow. A popup choice is held
 * in a pending field and is only written back (to Config and AppUtils) when OK is tapped. Cache
 * clearing, chat-log deletion and the update check run through ThreadPoolUtils and report back
 * through Handlers, so the label changes happen on the handler's thread. Callers get the page with
 * getView, register the update and message-list callbacks with the setters, and call onResume to
 * refresh the avatar.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.ad.MyAdManager;
import com.garrenor.data.AppUpdateItem;
import com.garrenor.data.DataManager;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.CacheUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.RCImageView;
import com.garrenor.yuexinba.message.MessageDBHelper;

import java.util.ArrayList;

/*
 * 设置页面
 * */
public class SettingView {
	/**
	 * Root of the inflated page; every popup is anchored to its layout_set child, and it is the
	 * argument passed to the message-list callback.
	 */
	private View setView = null;
	/**
	 * Round avatar image, refreshed by updateAvatar both at construction and from onResume.
	 */
	private RCImageView avatar_iv = null;

	/**
	 * Stays null until the background update check finds a newer version, and is handed to the
	 * update listener as it stands when the version row is tapped.
	 */
	private AppUpdateItem appUpdateItem;
	/**
	 * Sound index picked in the open sound popup but not yet confirmed; it only reaches
	 * Config.mes_voice and the saved preference when OK is tapped.
	 */
	private int mes_voice = 0;
	/**
	 * Pending health-tip choice for the open popup, seeded from Config.health_tip each time the
	 * popup opens.
	 */
	private boolean b_health_tip = true;
	/**
	 * Pending message-tip choice for the open popup, seeded from the saved preference each time
	 * the popup opens.
	 */
	private boolean b_mes_tip = true;
	/**
	 * Version label; it starts with the current version name and is replaced by a new-version
	 * notice when updateCheck finds an update.
	 */
	private TextView current_version_tv;

    /**
     * What-code sent after all chat messages are deleted, so the message-list callback runs on the
     * handler's thread.
     */
    private static final int UPDATE_MES_LIST = 2;
    /**
     * Created without an explicit Looper, so it binds to the thread that constructs this object;
     * construction must happen on the UI thread for its posts to touch views.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages with any other what-code are ignored.
            switch (msg.what) {
                case UPDATE_MES_LIST:
                    if(updateMeslistListener!=null){
                        updateMeslistListener.onClick(setView);
                    }
                    break;

                default:
                    break;
            }
        }

    };

	/**
	 * Everything, including the first avatar load and the background update check, happens here,
	 * so the setters can only take effect for later clicks and for results that arrive after they
	 * are set.
	 */
	public SettingView(final Activity activity) {
		initView(activity);
	}

	/**
	 * Order matters: avatar_iv is assigned before updateAvatar runs, and current_version_tv is
	 * assigned before updateCheck can post to it.
	 */
	private void initView(final Activity activity) {
		// Inflated with a null parent, so the caller must attach the returned view somewhere to
		// show it.
		setView = activity.getLayoutInflater().inflate(R.layout.page_set, null);

		LinearLayout layout_set = (LinearLayout) setView.findViewById(R.id.layout_set);

		avatar_iv = (RCImageView) layout_set.findViewById(R.id.avatar_iv);
		avatar_iv.setColor(activity.getResources().getColor(R.color.white_full));
		// First avatar load; depends on avatar_iv having just been found.
		updateAvatar();
		RelativeLayout layout_perinfo = (RelativeLayout) layout_set.findViewById(R.id.layout_perinfo);
		layout_perinfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logged-out users go to the login screen; logged-in users open the profile editor
				// with their account and a flag marking that it was opened from settings.
				if (!AppUtils.isLogined()) {
					SwitchPage.goLoginActivity(activity);
				} else {
					Intent intent = new Intent();
					intent.putExtra("account", AppUtils.getAccount());
					intent.putExtra("fromSet", true);
					intent.setClass(activity, EditPersonInfo.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});
		RelativeLayout layout_history = (RelativeLayout) layout_set.findViewById(R.id.layout_history);
		layout_history.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(activity, ReadHistoryActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		// The saved sound index is used directly as an index into mes_voice_str below, so it must
		// lie within 0 to length-1 or the label lookup throws.
		Config.mes_voice = AppUtils.getMesSound();
		final String[] mes_voice_str = activity.getResources().getStringArray(R.array.mes_voice);
		final ArrayList<MesVoiceItem> voices_str_list=new ArrayList<MesVoiceItem>();
		// Builds one item per sound name and marks only the entry at the saved index as selected;
		// with saved index 2 and four names the flags are false, false, true, false.
		for(int i=0;i<mes_voice_str.length;i++){
			if(i==Config.mes_voice){
				MesVoiceItem item=new MesVoiceItem(mes_voice_str[i], true);
				voices_str_list.add(item);
			}else{
				MesVoiceItem item=new MesVoiceItem(mes_voice_str[i], false);
				voices_str_list.add(item);
			}
		}
		// Starts the pending choice from the saved index.
		mes_voice=Config.mes_voice;
		
		RelativeLayout layout_mes_voice = (RelativeLayout) layout_set.findViewById(R.id.layout_mes_voice);
		final TextView message_voice_tv = (TextView) layout_set.findViewById(R.id.message_voice_tv);
		// Label shows the name at the saved index, for example index 0 shows the first entry of
		// the mes_voice array.
		message_voice_tv.setText(mes_voice_str[Config.mes_voice]);
		// Opens a list popup for choosing the message sound; the choice becomes permanent only
		// through OK.
		layout_mes_voice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 布局加载器
				View view = inflater.inflate(R.layout.dialog_listview, null);
				// 创建一个悬浮对话框，并指定布局文件，popwindow--popup--pop----爆出新窗口
				WindowManager windowmanager = (WindowManager) activity
						.getSystemService(Context.WINDOW_SERVICE);
				// 计算View的宽高,并设置给悬浮框
				DisplayMetrics outMetrics = new DisplayMetrics();
				windowmanager.getDefaultDisplay().getMetrics(outMetrics);
				int popwindow_width = outMetrics.widthPixels;
				// Popup is the screen width minus 60 pixels wide, for example 1080 gives 1020, and
				// 340 dp tall converted to pixels.
				int view_height = AppUtils.dip2px(activity, 340);
				
				final PopupWindow dropdown_menu;
				// 1.view
				// 2.宽
				// 3.高
				dropdown_menu = new PopupWindow(view, popwindow_width - 60,
						view_height);
				// 点击其它地方能够消失
				dropdown_menu.setOutsideTouchable(true);
				// Focusable together with the background drawable set next lets the popup take key
				// events and close on an outside touch.
				dropdown_menu.setFocusable(true);
				// 需要设置一下才能获得焦点
				dropdown_menu.setBackgroundDrawable(new BitmapDrawable());
				// Passing -1 turns off the popup's enter and exit animation.
				dropdown_menu.setAnimationStyle(-1);
				// Centred over the settings layout with no offset.
				dropdown_menu.showAtLocation(
						(View) setView.findViewById(R.id.layout_set), Gravity.CENTER,
						0, 0);

				final  TextView title_tv = (TextView) view.findViewById(R.id.dialog_title_tv);
				title_tv.setText(R.string.mes_sound_select);

				final ListView content_lv=(ListView) view.findViewById(R.id.dialog_content_lv);

				// Resets the pending index and the check marks to the saved value each time, so a
				// choice left by Cancel or an outside touch does not show up on the next open.
				mes_voice=Config.mes_voice;
				for(int i=0;i<voices_str_list.size();i++){
					voices_str_list.get(i).setSelected(i==Config.mes_voice);
				}
				final MesVoiceBaseAdapter adapter_mes_voice=new MesVoiceBaseAdapter(voices_str_list, activity);
				content_lv.setAdapter(adapter_mes_voice);
				// A tap moves the single check mark to the tapped row, records it as pending, and
				// plays a preview of that sound.
				content_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Exactly one item stays selected: the tapped position is set true and
						// every other one false.
						for(int i=0;i<voices_str_list.size();i++){
							MesVoiceItem item= voices_str_list.get(i);
							if(i==arg2){
								item.setSelected(true);
							}else{
								item.setSelected(false);
							}
							voices_str_list.set(i, item);
						}
						adapter_mes_voice.notifyDataSetChanged();
						mes_voice=arg2;
						//消息声音儿
						if(arg2>0){
						      // Row 0 plays nothing; row n plays Config.mes_voice_ids[n-1], so
						      // tapping row 3 plays the entry at index 2.
						      MediaPlayer mediaPlayer = MediaPlayer.create(
										activity, Config.mes_voice_ids[arg2-1]);
						      // MediaPlayer.create returns null when the player cannot be built,
						      // and then no preview plays.
						      if(mediaPlayer!=null){
						    	  mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						    		  @Override
						    		  public void onCompletion(MediaPlayer mp) {
						    			  // Each preview gets its own player, which is released
						    			  // once playback ends.
						    			  mp.release();
						    		  }
						    	  });
						    	  mediaPlayer.start();
						      }
						}
					}
					
				});
				
				Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
				btn_ok.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Only OK commits: the pending index becomes the in-memory value, is
						// saved, and updates the row label.
						dropdown_menu.dismiss();
						Config.mes_voice=mes_voice;
						AppUtils.setMesSound(mes_voice);
						message_voice_tv.setText(mes_voice_str[mes_voice]);
					}
				});
				Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancel just closes the popup; Config and the saved preference keep their
						// old value.
						dropdown_menu.dismiss();
					}
				});
			}
		});
		
		// The saved health-tip flag is copied into Config before it is shown as the on or off
		// label.
		Config.health_tip = AppUtils.getHealthTip();
		final TextView health_tip_tv = (TextView) layout_set.findViewById(R.id.health_tip_tv);
		if (Config.health_tip) {
			health_tip_tv.setText(R.string.on);
		} else {
			health_tip_tv.setText(R.string.off);
		}
		RelativeLayout layout_health_tip = (RelativeLayout) layout_set.findViewById(R.id.layout_helath_tip);
		// Opens a two-choice popup where the first row means on and the second means off.
		layout_health_tip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 布局加载器
				View view = inflater.inflate(R.layout.uppop_radio_btn, null);

				TextView title_tv = (TextView) view.findViewById(R.id.title_tv);
				title_tv.setText(R.string.health_tip);
				TextView item1_tv = (TextView) view.findViewById(R.id.item1_tv);
				TextView item2_tv = (TextView) view.findViewById(R.id.item2_tv);
				item1_tv.setText(R.string.on);
				item2_tv.setText(R.string.off);

				// 创建一个悬浮对话框，并指定布局文件，popwindow--popup--pop----爆出新窗口
				WindowManager windowmanager = (WindowManager) activity
						.getSystemService(Context.WINDOW_SERVICE);
				// 计算View的宽高,并设置给悬浮框
				DisplayMetrics outMetrics = new DisplayMetrics();
				windowmanager.getDefaultDisplay().getMetrics(outMetrics);
				int popwindow_width = outMetrics.widthPixels;
				// Same popup setup as the sound list but 140 dp tall and the screen width minus 50
				// pixels wide.
				int view_height = AppUtils.dip2px(activity, 140);
				
				final PopupWindow dropdown_menu;
				// 1.view
				// 2.宽
				// 3.高
				dropdown_menu = new PopupWindow(view, popwindow_width - 50,
						view_height);
				// 点击其它地方能够消失
				dropdown_menu.setOutsideTouchable(true);
				dropdown_menu.setFocusable(true);
				// 需要设置一下才能获得焦点
				dropdown_menu.setBackgroundDrawable(new BitmapDrawable());
				dropdown_menu.setAnimationStyle(-1);
				dropdown_menu.showAtLocation(
						(View) setView.findViewById(R.id.layout_set), Gravity.CENTER,
						0, 0);

				// The radio layout's first indicator stands for on and the second for off in this
				// popup.
				final ImageView on_iv = (ImageView) view.findViewById(R.id.male_iv);
				final ImageView off_iv = (ImageView) view.findViewById(R.id.female_iv);
				b_health_tip = Config.health_tip;
				// Only the indicator for the current value is marked; the other keeps whatever the
				// layout gives it until a row is tapped.
				if (Config.health_tip) {
					on_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
				} else {
					off_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
				}
				RelativeLayout layout_on = (RelativeLayout) view.findViewById(R.id.layout_male);
				layout_on.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						off_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
						on_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
						// Tapping a row swaps the two indicators and changes only the pending
						// value.
						b_health_tip = true;
					}
				});
				RelativeLayout layout_off = (RelativeLayout) view.findViewById(R.id.layout_female);
				layout_off.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						on_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
						off_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
						b_health_tip = false;
					}
				});

				Button btn_ok = (Button) view.findViewById(R.id.ok);
				// Dismissing by an outside touch skips this handler, so the label and settings
				// stay unchanged.
				btn_ok.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dropdown_menu.dismiss();
						// b_health_tip starts from the saved value and changes when a row is tapped.
						if (b_health_tip) {
							health_tip_tv.setText(R.string.on);
							Config.health_tip = true;
							AppUtils.setHealthTip(true);
						} else {
							health_tip_tv.setText(R.string.off);
							Config.health_tip = false;
							AppUtils.setHealthTip(false);
						}
					}
				});
			}
		});

		// Unlike the health tip, the message-tip flag is read from AppUtils each time and is not
		// copied into Config.
		boolean b_mesTip = AppUtils.getMesTip();
		final TextView mes_tip_tv = (TextView) layout_set.findViewById(R.id.mes_tip_tv);
		if (b_mesTip) {
			mes_tip_tv.setText(R.string.on);
		} else {
			mes_tip_tv.setText(R.string.off);
		}
		RelativeLayout layout_mes_tip = (RelativeLayout) layout_set.findViewById(R.id.layout_mes_tip);
		// Same two-choice popup as the health tip, but it works on b_mes_tip and the message-tip
		// preference.
		layout_mes_tip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 布局加载器
				View view = inflater.inflate(R.layout.uppop_radio_btn, null);

				TextView title_tv = (TextView) view.findViewById(R.id.title_tv);
				title_tv.setText(R.string.mes_tip);
				TextView item1_tv = (TextView) view.findViewById(R.id.item1_tv);
				TextView item2_tv = (TextView) view.findViewById(R.id.item2_tv);
				item1_tv.setText(R.string.on);
				item2_tv.setText(R.string.off);

				// 创建一个悬浮对话框，并指定布局文件，popwindow--popup--pop----爆出新窗口
				WindowManager windowmanager = (WindowManager) activity
						.getSystemService(Context.WINDOW_SERVICE);
				// 计算View的宽高,并设置给悬浮框
				DisplayMetrics outMetrics = new DisplayMetrics();
				windowmanager.getDefaultDisplay().getMetrics(outMetrics);
				int popwindow_width = outMetrics.widthPixels;
				int view_height = AppUtils.dip2px(activity, 140);
				
				final PopupWindow dropdown_menu;
				// 1.view
				// 2.宽
				// 3.高
				dropdown_menu = new PopupWindow(view, popwindow_width - 50,
						view_height);
				// 点击其它地方能够消失
				dropdown_menu.setOutsideTouchable(true);
				dropdown_menu.setFocusable(true);
				// 需要设置一下才能获得焦点
				dropdown_menu.setBackgroundDrawable(new BitmapDrawable());
				dropdown_menu.setAnimationStyle(-1);
				dropdown_menu.showAtLocation(
						(View) setView.findViewById(R.id.layout_set), Gravity.CENTER,
						0, 0);

				final ImageView on_iv = (ImageView) view.findViewById(R.id.male_iv);
				final ImageView off_iv = (ImageView) view.findViewById(R.id.female_iv);
				// Seeds the pending value from the saved preference and marks the matching
				// indicator.
				b_mes_tip = AppUtils.getMesTip();
				if (AppUtils.getMesTip()) {
					on_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
				} else {
					off_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
				}
				RelativeLayout layout_on = (RelativeLayout) view.findViewById(R.id.layout_male);
				layout_on.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						off_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
						on_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
						b_mes_tip = true;
					}
				});
				RelativeLayout layout_off = (RelativeLayout) view.findViewById(R.id.layout_female);
				layout_off.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						on_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
						off_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
						b_mes_tip = false;
					}
				});

				Button btn_ok = (Button) view.findViewById(R.id.ok);
				btn_ok.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dropdown_menu.dismiss();
						// Saves only through AppUtils.setMesTip and updates the label; no Config
						// field is changed.
						if (b_mes_tip) {
							mes_tip_tv.setText(R.string.on);
							AppUtils.setMesTip(true);
						} else {
							mes_tip_tv.setText(R.string.off);
							AppUtils.setMesTip(false);
						}
					}
				});
			}
		});
		
		RelativeLayout layout_instruction = (RelativeLayout) layout_set.findViewById(R.id.layout_direction);
		layout_instruction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Opens BookRead with route 4, the instruction title and the URL from
				// Config.getInstructionUrl.
				intent.putExtra("route", 4);
				intent.putExtra("name", "使用说明");
				intent.putExtra("file_url", Config.getInstructionUrl());
				intent.setClass(activity, BookRead.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		RelativeLayout layout_about = (RelativeLayout) layout_set.findViewById(R.id.layout_about);
		layout_about.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, About.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		RelativeLayout layout_feedback = (RelativeLayout) layout_set.findViewById(R.id.layout_feedback);
		layout_feedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, Feedback.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		RelativeLayout layout_share = (RelativeLayout) layout_set.findViewById(R.id.layout_share);
		layout_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shares the share title and content with the link from MyAdManager.getAdShareUrl;
				// the fourth argument is passed as null.
				AppUtils.share(activity, activity.getResources().getString(R.string.share_title),
						activity.getResources().getString(R.string.share_content),
						MyAdManager.getAdShareUrl(), null, activity.getResources().getString(R.string.share_content));
			}
		});

		current_version_tv = (TextView) layout_set.findViewById(R.id.current_version_tv);
		// Html.fromHtml renders the version name inside a red font tag after the label text.
		String str_temp = "当前版本：<font size=\"3\" color=\"red\">" + Config.getVerName() + "</font>";
		current_version_tv.setText(Html.fromHtml(str_temp));

		RelativeLayout layout_version_update = (RelativeLayout) layout_set.findViewById(R.id.layout_version_update);
		layout_version_update.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing when no update listener has been set; otherwise the listener gets
				// appUpdateItem, which may still be null.
				if(updateChcckListener!=null){
					updateChcckListener.onClick(appUpdateItem);
				}
			}
		});
		
		final TextView cache_extra_tv=(TextView) layout_set.findViewById(R.id.cache_extra_tv);
		 // Handler for the cache-clear result, bound to the constructing thread like uiHandler.
		 final Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					Bundle b = msg.getData();
					int type = b.getInt("what");
					// A Bundle value of 1 under the key "what" shows the success text; any other
					// value shows the retry text.
					if (type == 1) {
						cache_extra_tv.setText("清除成功");
					} else {
						cache_extra_tv.setText("清除失败，请重试");
					}
				}
			};
		RelativeLayout layout_clear_cache = (RelativeLayout) layout_set.findViewById(R.id.layout_clear_cache);
		// Shows a progress text right away, then clears the text cache on a pool thread and
		// reports the result back through the handler.
		layout_clear_cache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cache_extra_tv.setText("正在清理中，请稍候...");
				ThreadPoolUtils.execute(new Runnable() {
					
					@Override
					public void run() {
						// Runs off the UI thread, so the label can only be changed through the
						// handler message.
						CacheUtils.clearTxtCache();
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putInt("what", 1);
						msg.setData(b);
						handler.sendMessage(msg);
					}
				});
			}
		});
		
		RelativeLayout layout_clear_chat_log = (RelativeLayout) layout_set.findViewById(R.id.layout_clear_chat_log);
		layout_clear_chat_log.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logged-out users only get a tip dialog; logged-in users must confirm in a popup
				// before anything is deleted.
				if(!AppUtils.isLogined()){
					MyDialogs.ShowTipDialog(activity,
							2,"亲，你没有登录，不能进行该操作", 0);
				}else{
					LayoutInflater inflater = (LayoutInflater) activity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 布局加载器
					View view = inflater.inflate(R.layout.dialog_confirm, null);

					// 创建一个悬浮对话框，并指定布局文件，popwindow--popup--pop----爆出新窗口
					WindowManager windowmanager = (WindowManager) activity
							.getSystemService(Context.WINDOW_SERVICE);
					// 计算View的宽高,并设置给悬浮框
					DisplayMetrics outMetrics = new DisplayMetrics();
					windowmanager.getDefaultDisplay().getMetrics(outMetrics);
					int popwindow_width = outMetrics.widthPixels;
					// Confirmation popup is 180 dp tall and the screen width minus 40 pixels wide.
					int view_height = AppUtils.dip2px(activity, 180);
					
					final PopupWindow dropdown_menu;
					// 1.view
					// 2.宽
					// 3.高
					dropdown_menu = new PopupWindow(view, popwindow_width - 40,
							view_height);
					// 点击其它地方能够消失
					dropdown_menu.setOutsideTouchable(true);
					dropdown_menu.setFocusable(true);
					// 需要设置一下才能获得焦点
					dropdown_menu.setBackgroundDrawable(new BitmapDrawable());
					dropdown_menu.setAnimationStyle(-1);
					dropdown_menu.showAtLocation(
							(View) setView.findViewById(R.id.layout_set), Gravity.CENTER,
							0, 0);

					TextView title_tv = (TextView) view
							.findViewById(R.id.dialog_title_tv);
					TextView content_tv = (TextView) view
							.findViewById(R.id.dialog_content_tv);
					title_tv.setText("删除提示");
					content_tv.setText("确认要删除所有聊天记录吗？");

					Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
					Button btn_cancel = (Button) view
							.findViewById(R.id.btn_cancel);
					btn_ok.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dropdown_menu.dismiss();
							// Deletion runs on a pool thread; UPDATE_MES_LIST is sent only after
							// delAllChatMsg returns, so the callback sees the cleared log.
							ThreadPoolUtils.execute(new Runnable() {
								
								@Override
								public void run() {
									MessageDBHelper.getInstance().delAllChatMsg();
									uiHandler.sendEmptyMessage(UPDATE_MES_LIST);
								}
							});
						}
					});
					btn_cancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dropdown_menu.dismiss();
						}
					});
				}
			}
		});
		

		updateCheck();
	}

	/**
	 * Returns the same view instance for every call; it is created once in the constructor.
	 */
	public View getView() {
		return setView;
	}

	/**
	 * Lets the host refresh the avatar when it resumes, for example after the profile editor
	 * changed it.
	 */
	public void onResume() {
		updateAvatar();
	}

	/**
	 * A login state of 0 shows the default picture. Otherwise avatar type 1 means the stored URL
	 * holds an index into Config.avatar_icon, and any other type loads the URL as an image.
	 */
	public void updateAvatar() {
		if (AppUtils.getLoginState() == 0) {
			avatar_iv.setImageResource(R.drawable.default_person);
		} else {
			int avatar = AppUtils.getAvatarType();
			String url = AppUtils.getAvatarUrl();
			if (avatar == 1) {
				try{
					int avatarID = Integer.parseInt(url);
					// An out-of-range index falls back to 0; with five icons, "7" and "-1" both
					// show icon 0.
					if(avatarID >= Config.avatar_icon.length || avatarID < 0){
						avatarID = 0;
					}
					// Loads the built-in icon synchronously through the downloader's shared
					// instance.
					avatar_iv.setImageBitmap(ImageDownLoader.getInstance().loadImage(Config.avatar_icon[avatarID]));
				}catch(NumberFormatException e){
					
				}
			} else {
				// Loads the image from the URL into the view, with default_person as the fallback
				// resource.
				ImageDownLoader.loadImage(url, avatar_iv, R.drawable.default_person);
			}
		}
	}
	
	/**
	 * Callback for the version row; it receives the update found by updateCheck, or null if none
	 * has been found yet.
	 */
	public interface OnUpdateClickListener {
		void onClick(AppUpdateItem appUpdateItem);
	}
	
	/**
	 * Read only when the version row is tapped, so it may be set at any time after construction.
	 */
	private OnUpdateClickListener updateChcckListener=null;
	
	public void setOnUpdateClickListener(OnUpdateClickListener onClickListener){
		updateChcckListener=onClickListener;
	}
	
	/**
	 * Called through uiHandler with setView once all chat messages have been deleted.
	 */
	private View.OnClickListener updateMeslistListener=null;
	
	public void setUpdateMesListListener(View.OnClickListener onClickListener){
		updateMeslistListener=onClickListener;
	}
	
	/**
	 * Fires one background update check per construction; the version label changes only when an
	 * update is reported.
	 */
	private void updateCheck() {
		ThreadPoolUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				// Blocking call made on a pool thread, which keeps network or disk work off the UI
				// thread.
				AppUpdateItem item=DataManager.sycUpdateCheck(true);
				// A null result or one reporting no update leaves both appUpdateItem and the label
				// unchanged.
				if(item!=null&&item.isHasUpdate()){
					appUpdateItem=item;
					// The label change is posted to uiHandler because views must be touched from
					// its thread, not the pool thread.
					uiHandler.post(new Runnable() {
						
						@Override
						public void run() {
							String str_temp = "<font size=\"3\" color=\"red\">有新版本</font>";
							current_version_tv.setText(Html.fromHtml(str_temp));
						}
					});
				}
			}
		});
	}
}
