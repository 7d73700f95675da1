package com.garrenor.yuexinba.circle;

import android.os.Handler;
import android.os.Looper;

import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the circle notifications (likes and comments on my posts), keeps them in
 * CircleMsgDBHelper and tells the registered listeners the unread total. The work runs on pool
 * threads; every listener is called on the main thread.
 */
public class CircleMsgManager {

	public interface OnMsgReceivedListener {
		public void onReceived(int totalUnReadNum);
	}

	public interface OnQueryLastFeedListener {
		public void OnResult(int total, CircleMesItem item);
	}

	private static CircleMsgManager instance = null;

	private final ArrayList<OnMsgReceivedListener> listeners = new ArrayList<OnMsgReceivedListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized CircleMsgManager getInstance() {
		if (instance == null) {
			instance = new CircleMsgManager();
		}
		return instance;
	}

	/** A listener registered again is kept once. It is told the unread total after each change. */
	public void register(OnMsgReceivedListener listener) {
		synchronized (listeners) {
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Fetches the notifications, stores the new ones unread and tells the listeners the total. A
	 * failed fetch or an errCode other than 0 stores nothing and tells nobody.
	 */
	public void requestData() {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				String result = HttpRequest.getResultForHttpGet(UrlBuilder.getCircleMSgUrl(), 2, false);
				if (HttpRequest.REQUEST_FAILED.equals(result)) {
					return;
				}
				ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
				try {
					JSONObject json = new JSONObject(result);
					if (json.optInt("errCode", -1) != 0) {
						return;
					}
					JSONArray data = json.optJSONArray("data");
					if (data != null) {
						for (int i = 0; i < data.length(); i++) {
							JSONObject row = data.optJSONObject(i);
							if (row != null) {
								rows.add(row);
							}
						}
					}
				} catch (Exception e) {
					return;
				}
				CircleMsgDBHelper.getInstance().insertMsgList(rows);
				notifyListeners(CircleMsgDBHelper.getInstance().queryUnreadNum());
			}
		});
	}

	/** Tells this listener (only) the stored unread total. */
	public void queryUnreadNum(final OnMsgReceivedListener listener) {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				final int num = CircleMsgDBHelper.getInstance().queryUnreadNum();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onReceived(num);
						}
					}
				});
			}
		});
	}

	/** Gives the unread total and the newest unread notification (null when there is none). */
	public void queryLastFeed(final OnQueryLastFeedListener listener) {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				final int total = CircleMsgDBHelper.getInstance().queryUnreadNum();
				ArrayList<CircleMesItem> last = CircleMsgDBHelper.getInstance().queryUnread(1);
				final CircleMesItem item = (last == null || last.isEmpty()) ? null : last.get(0);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.OnResult(total, item);
						}
					}
				});
			}
		});
	}

	/** Marks every notification read; the listeners are told 0. */
	public void setMsgReaded() {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				CircleMsgDBHelper.getInstance().setAllMsgReaded();
				notifyListeners(CircleMsgDBHelper.getInstance().queryUnreadNum());
			}
		});
	}

	private void notifyListeners(final int total) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ArrayList<OnMsgReceivedListener> copy;
				synchronized (listeners) {
					copy = new ArrayList<OnMsgReceivedListener>(listeners);
				}
				for (OnMsgReceivedListener l : copy) {
					l.onReceived(total);
				}
			}
		});
	}
}
