/*
 * Installs itself as the default uncaught-exception handler and turns crashes into a report
 * dialog. The crash stack trace is rendered to text. If no activity is recorded in act, the
 * process is killed at once. Otherwise a BUGSubmitDialog runs on a background thread with its own
 * Looper: one choice restarts by killing the process, and the other posts the trace to the
 * bug-report URL and then kills the process. act must be set by screens for the dialog path to
 * run.
 */
package com.norveza.common;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.zalratec.main.R;

import com.norveza.refactoring.http.MyTask;
import com.norveza.view.BUGSendingDialog;
import com.norveza.view.BUGSubmitDialog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String TAG = "CrashHandler";
	/**
	 * Created eagerly, so getInstance and init always refer to the same object.
	 */
	private static CrashHandler INSTANCE = new CrashHandler();

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * 最后运行的Activity
	 */
	public static Activity act;
	/**
	 * Set only for the two SQLite cases below. Any other crash keeps the previous text, or null on
	 * the first crash.
	 */
	private String errInfo;

	/**
	 * @param ex
	 * @return true if handle the exception. otherwise it returns false.
	 */
	private boolean handleException(final Thread thread, final Throwable ex) {
		// 异常信息写入字符串
		StringWriter stringWriter = new StringWriter();
		// The trace is printed before the writers are closed. Closing a StringWriter does not
		// clear its text, so toString still returns it.
		final PrintWriter writer = new PrintWriter(stringWriter);
		ex.printStackTrace(writer);
		try {
			stringWriter.close();
			writer.close();
		} catch (IOException e) {
		}
		final String swStr = stringWriter.toString();
		Log.e("abc.CrashHandler", "bug:" + swStr);
		// Without an activity no dialog can be built, so the process ends right away.
		if (act == null) {
			reboot(thread, ex);
			return false;
		}
		// Matching works on the trace text, so a wrapped cause is also found as long as its name
		// appears.
		if (swStr.contains("SQLiteFullException")) {
			errInfo = act.getString(R.string.bookcontent_core_dump);
		} else if (swStr.contains("SQLiteDiskIOException")) {
			errInfo = act.getString(R.string.disk_full);
		}
		// 自定义异常处理

		MyTask.runInBackground(new Runnable() {
			@Override
			public void run() {
				// A Dialog needs a Looper on its thread. prepare is called before the dialog is
				// built, and loop then keeps this thread serving its events.
				Looper.prepare();
				final BUGSubmitDialog dialog = new BUGSubmitDialog(act, errInfo);
				dialog.setListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.e("abc.CrashHandler", "bug:" + swStr);
						// The first listener restarts without reporting. The second dismisses the
						// dialog, shows the sending dialog and submits the trace.
						reboot(thread, ex);
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.e("abc.CrashHandler", "bug:" + swStr);
						dialog.dismiss();
						sendErrMsg(thread, ex, stringWriter.toString());
					}
				});
				dialog.show();
				Looper.loop();
			}
		}, true);
		return true;
	}

	private void reboot(Thread thread, Throwable ex) {
		if (act != null) {
			act.finish();
		}
		// Killing its own pid ends the app. Finishing act first closes that activity before the
		// kill.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void sendErrMsg(final Thread thread, final Throwable ex,
			final String error) {
		if (act == null) {
			reboot(thread, ex);
		} else {
			new BUGSendingDialog(act).show();
			MyTask.runInBackground(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					try {
						List<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
						parms.add(new BasicNameValuePair("error_info", error));
						// The trace is sent as the error_info form field, to a URL built from the
						// activity's class name.
						XMLHelper.doParse(act, null, Urls.getBUGSubmit(act
								.getLocalClassName()), parms, false);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// In finally, so the toast and the kill happen even when the upload
						// throws.
						Toast.makeText(act, "故障信息已提交", Toast.LENGTH_SHORT)
								.show();
						reboot(thread, ex);
					}
					Looper.loop();
				}
			}, true);
		}
	}

	/**
	 * 初始化
	 * 
	 */
	public void init() {
		// 保存当前CrashHandler到系统中处理
		if (Thread.getDefaultUncaughtExceptionHandler() != INSTANCE) {
			// The identity check keeps repeated init calls from setting the handler again.
			Thread.setDefaultUncaughtExceptionHandler(INSTANCE);
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// The boolean from handleException is ignored, so a crash never reaches any previously
		// installed handler.
		handleException(t, e);
	}
}
