/*
 * Polls the server in the background for the result of an SMS step and shows that result as a
 * system notification. A single shared instance holds the context and two worker-thread slots, one
 * for activation and one for password recovery. Each slot starts a thread only if none is running,
 * and clears itself when the loop ends. Activation stores the pending uid and type in the
 * "message_inbox" preferences, so checkActivateMsg can start one more poll later. Reply code "30"
 * means still waiting; any other code with a message ends the polling.
 */
package com.norveza.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.zalratec.main.R;

import com.norveza.app.MessageInboxApp;
import com.norveza.beans.MessageInfo;
import com.norveza.beans.UserInfo;
import com.sq.sdk.log.Log4an;
import com.sq.sdk.version.ConfigVersion;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/** 短信收件箱*/
public class MessageInbox {
	/**
	 * Lazily created by getInstance and reset by clear(); the context passed on the first call is
	 * kept until clear() runs.
	 */
	private static MessageInbox inbox = null;
	public static final int TYPE_ZC = 0;
	public static final int TYPE_BD = 1;
	private Context context;
	private Thread thread_act;
	private Thread thread_pwd;

	private MessageInbox(Context context) {
		this.context = context;
	}

	public static void clear() {
		inbox = null;
	}

	public static MessageInbox getInstance(Context context) {
		synchronized (MessageInbox.class) {
			if (MessageInbox.inbox == null) {
				MessageInbox.inbox = new MessageInbox(context);
			}
			return MessageInbox.inbox;
		}
	}

	/**
	 * Builds the notification with a custom layout holding the message text, and attaches an empty
	 * Intent as its tap action. Notification id and request code are both R.string.app_name, so
	 * each new message replaces the previous one.
	 */
	private void showNotification(String message) {
		try {
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.face47_big,
					"书旗小说" + "\n" + message, System.currentTimeMillis());
			notification.contentView = new RemoteViews(context
					.getPackageName(), R.layout.stamp_image_layout);
			notification.contentView
					.setTextViewText(R.id.notification_stamp_txt, message);
			notification.flags++;
			PendingIntent intent = PendingIntent.getActivity(context,
					R.string.app_name, new Intent(),
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = intent;
			manager.notify(R.string.app_name, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first attempt (count 0) always waits 10 s. Type 0 then waits a fixed 30 s; type 1 waits
	 * 30 s times the attempt number. For five attempts with type 1 the waits are 10, 30, 60, 90
	 * and 120 s, so the last request goes out after 310 s.
	 */
	private void sleep(int count, int type) {
		try {
			if (count == 0) {
				Thread.sleep(10 * 1000);
			} else {
				if (type == 0) { // 间隔固定时间
					Thread.sleep(30 * 1000);
				} else if (type == 1) { // 间隔时间累加
					Thread.sleep(30 * 1000 * count);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resumes an activation poll left in preferences by receiveActivateMsg, with a single attempt
	 * and the stored type.
	 */
	public void checkActivateMsg() {// 检查短信接收
		SharedPreferences sp = context.getSharedPreferences("message_inbox",
				Context.MODE_PRIVATE);
		String uid = sp.getString("act_uid", "");
		if (!TextUtils.isEmpty(uid)) {
			receiveActivateMsg(uid, 1, sp.getInt("type", 0));
		} else {
			Log4an.i("lxs.MessageInbox", "checkActivateMsg:没有未完成的激活短信接收!");
		}
	}

	/**
	 * Polls up to count times with fixed 30 s spacing after the first 10 s wait. Only one
	 * activation thread runs at a time; a call made while one is active is dropped, including its
	 * uid.
	 */
	public void receiveActivateMsg(final String uid, final int count, final int type) {
		if (null == thread_act) {
			thread_act = new Thread() {
				@Override
				public void run() {
					// The uid and type are saved before polling starts, so an unfinished poll can
					// be resumed through checkActivateMsg.
					SharedPreferences sp = context.getSharedPreferences(
							"message_inbox", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("act_uid", uid);
					editor.putInt("type", type);
					editor.commit();
					// A null list, null first element or empty code just falls through to the next
					// attempt.
					for (int i = 0; i < count; i++) {
						MessageInbox.this.sleep(i, 0);
						MessageInboxApp app = new MessageInboxApp();
						List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
						long time = System.currentTimeMillis();
						String now = time + "";
						String key = "YOUR_API_SECRET" + time;
						String md5_key = Util.MD5(key.toString());
						param.add(new BasicNameValuePair("key", md5_key));
						param.add(new BasicNameValuePair("timestamp", now));
						param.add(new BasicNameValuePair("userid", uid));
						List<MessageInfo> list = null;
						try {
							list = app.getInfos(context,
									Urls.getMessageInboxNewURL(type), app
											.getHandler(), param);
						} catch (Exception e) {
							list = null;
						}
						if (null != list && list.size() > 0 && null != list.get(0)) {
							MessageInfo info = list.get(0);
							if (!TextUtils.isEmpty(info.getCode())) {
								if ("30".equals(info.getCode())) {
									Log4an.d("lxs.debug.MessageInbox", "Activate " + i + " waiting code:" + info.getCode());
								} else {
									// Code "10" also saves the returned mobile and flags a bind
									// refresh. Every code other than "30" stops the loop.
									if ("10".equals(info.getCode())) {
										UserInfo.getInstance(context).setMobile(info.getMobile(),context);
										Config.isBindResumeRefresh = true;
									}
									// 任何其他状态的返回 中断接收并显示接收的数据
									if (!TextUtils.isEmpty(info.getMessage())) {
										showNotification(info.getMessage());
										// Pending state is cleared only when a message was shown.
										// If the message is empty the loop still breaks, but the
										// stored uid stays for a later checkActivateMsg.
										editor.putString("act_uid", null);
										editor.putString("phone", null);
										editor.putInt("type", 0);
										editor.commit();
									}
									break;
								}
							} else {
								Log4an.d("lxs.debug.MessageInbox", "Activate " + i + " failed (code null)");
							}
						} else {
							Log4an.d("lxs.debug.MessageInbox", "Activate " + i + " failed (info null)");
						}
					}
					// Clearing the slot lets a later call start a new thread.
					thread_act = null;
				}
			};
			thread_act.start();
		}
	}

	/**
	 * Polls up to five times with growing waits for the password-recovery SMS result. It sends
	 * ConfigVersion.IMEI as "mobile" and "2" as the type.
	 */
	public void receivePwdBackMsg() {
		if (null == thread_pwd) {
			thread_pwd = new Thread() {
				@Override
				public void run() {
					for (int i = 0; i < 5; i++) {
						MessageInbox.this.sleep(i, 1);
						MessageInboxApp app = new MessageInboxApp();
						List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
						long time = System.currentTimeMillis();
						String now = time + "";
						String key = "YOUR_API_SECRET" + time;
						String md5_key = Util.MD5(key.toString());

						param.add(new BasicNameValuePair("key", md5_key));
						param.add(new BasicNameValuePair("timestamp", now));
						param.add(new BasicNameValuePair("mobile",ConfigVersion.IMEI));
						param.add(new BasicNameValuePair("type", "2"));// 2.忘记密码

						List<MessageInfo> list = null;
						try {
							list = app.getInfos(context, Urls.getMessageInboxURL(), app.getHandler(), param);
						} catch (Exception e) {
							list = null;
						}
						if (null != list && list.size() > 0 && null != list.get(0)) {
							MessageInfo info = list.get(0);
							if (!TextUtils.isEmpty(info.getCode())) {
								// "30" means the reply is not ready yet; any other non-empty code
								// ends polling, with or without a notification.
								if (info.getCode().equals("30")) {
								    Log4an.d("lxs.debug.MessageInbox", "PwdBack " + i + " waiting code:" + info.getCode());
									continue;
								} else {
									if (!TextUtils.isEmpty(info.getMessage())) {
										showNotification(info.getMessage());
										break;
									} else {
									    Log4an.e("lxs.debug.MessageInbox", "PwdBack " + i + " error (message null)");
										break;
									}
								}
							} else {
							    Log4an.d("lxs.debug.MessageInbox", "PwdBack " + i + " failed (code null)");
							}
						} else {
						    Log4an.d("lxs.debug.MessageInbox", "PwdBack " + i + " failed (info null)");
						}
					}
					thread_pwd = null;
				}
			};
			thread_pwd.start();
		}
	}
}
