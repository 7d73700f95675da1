/*
 * Once init installs it as the default handler, it records each crash time and prints the report.
 * If the previous crash was over a minute ago, it writes crash.txt, posts device and version
 * details to a configurable URL, and shows a tip dialog. It then restarts the app through an alarm
 * if initRestartIntent has run. A crash within a minute of the last goes straight to the saved
 * default handler with no report. init must run first, since mContext is used unguarded.
 */
package com.garrenor.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.garrenor.ui.MyDialogs;
import com.garrenor.yuexinba.Main;
import com.garrenor.yuexinba.YueApplication;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{

	/** UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录发送错误报告. */

	public static final boolean DEBUG = true;

	public static final String TAG = "CrashHandler";

	//系统默认的UncaughtException处理类 
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	//CrashHandler实例
	private static CrashHandler INSTANCE;
	//程序的Context对象
	private Context mContext;

	/** 保证只有一个CrashHandler实例 */
	private CrashHandler()
	{
	}

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new CrashHandler();
		return INSTANCE;
	}

	/**
	 * Both are set once by initRestartIntent, and both must be non-null for the restart path.
	 */
	private static PendingIntent RESTART_INTENT = null;
	private static Main ACTIVITY = null;

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void init(Context context)
	{
		// The previous handler is saved so crashes can be forwarded to it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		mContext = context;
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	public void uncaughtException(Thread thread, Throwable ex)
	{
		long nowTime = System.currentTimeMillis();
		long lastCrashTime = AppUtils.getLastCrashTime(mContext);
		// The new time is stored before comparing, so the next crash compares against this one.
		// Crashes at 0 s and 30 s leave the second within 60000 ms, so it is only forwarded.
		AppUtils.setLastCrashTime(mContext, nowTime);
		if (ex != null)
		{
			String errMsg = "type:" + Build.MODEL + "sdk:" + Build.VERSION.SDK_INT + "build:" + Build.VERSION.RELEASE + "error msg:"
					+ ex.getMessage() + ex.toString() + Log.getStackTraceString(ex);
			System.out.println(errMsg);
			if (nowTime - lastCrashTime > 60 * 1000)
			{
				try
				{
					// Each report overwrites the file, keeping only the latest crash.
					FileWriter fw = new FileWriter(FileUtils.getOldCommonDir() + "crash.txt");
					fw.write(errMsg, 0, errMsg.length());
					fw.flush();
					fw.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}

				//收集错误信息
				PackageManager pm = mContext.getPackageManager();
				PackageInfo pi = null;
				String versionCode = "";
				String version_name = "";
				try
				{
					pi = pm.getPackageInfo(mContext.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
				if (pi != null)
				{
					versionCode = "" + pi.versionCode;
					version_name = "" + pi.versionName;
				}

				Map<String, String> params = new HashMap<String, String>();
				params.put("account", AppUtils.getAccount());
				params.put("type", Build.MODEL);
				params.put("sdk", Build.VERSION.SDK);
				params.put("build", versionCode);
				params.put("errmsg", Log.getStackTraceString(ex));
				params.put("app_ver", version_name);
				params.put("app_which", "0");

				// The endpoint comes from AppConfig key "crash_gather", with the default gather
				// URL as fallback. The post runs on a pool thread, and this thread does not wait
				// for it.
				final String url = AppConfig.getConfig("crash_gather", Config.REQUEST_URL + "db2/error_gather.php");
				ThreadPoolUtils.execute(new Runnable()
				{
					@Override
					public void run()
					{
						HttpRequest.sendPOSTRequestStr(url, params, 2, false);
					}
				});
			}
		}

		if (nowTime - lastCrashTime > 60 * 1000)
		{
			//如果用户没有处理则让系统默认的异常处理器来处理
			if (!handleException(ex) && mDefaultHandler != null)
			{
				mDefaultHandler.uncaughtException(thread, ex);
			} else
			{
				if (ACTIVITY != null && RESTART_INTENT != null)
				{
					try
					{
						// 退出程序
						AlarmManager mgr = (AlarmManager) ACTIVITY.getSystemService(Context.ALARM_SERVICE);
						// The alarm fires the restart intent 1200 ms after nowTime. The thread
						// sleeps 1000 ms, and any error is ignored, so activities are still
						// released and the process killed.
						mgr.set(AlarmManager.RTC, nowTime + 1200L, RESTART_INTENT); // 1.2秒钟后重启应用

						Thread.sleep(1000L);
					} catch (Exception e)
					{
					}
					YueApplication.releaseActivity();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(10);
				} else
				{
					// Without a restart intent, the crash is forwarded to the saved handler, or to
					// the current default if none was saved.
					if (mDefaultHandler == null)
					{
						mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
					}
					if (mDefaultHandler != null)
						mDefaultHandler.uncaughtException(thread, ex);
				}
			}
		} else
		{
			if (mDefaultHandler == null)
			{
				mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			}
			if (mDefaultHandler != null)
				mDefaultHandler.uncaughtException(thread, ex);
		}

	}

	/**
	 * 自定义错误处理,显示出错提示
	 * 
	 * @return 始终返回true
	 */
	private boolean handleException(Throwable ex)
	{
		if (ex != null)
		{
			//显示出错提示对话框
			new Thread()
			{
				public void run()
				{
					// Looper.prepare and loop give this new thread a message queue, which showing
					// a dialog needs. The loop runs until the process ends.
					Looper.prepare();
					try
					{
						MyDialogs.ShowTipDialog(mContext, 1, "亲，软件出了点小差 " + "/smile27", 0);
					} catch (Exception e)
					{
					}
					Looper.loop();
				}
			}.start();
		}
		return true;
	}

	//捕获异常并立即重启应用时会用到
	public static void initRestartIntent(Main mainActivity)
	{
		//定时启动页面
		try
		{
			// Only the first Main instance is kept, and later calls do nothing. The PendingIntent
			// targets the Main activity of Config.packageName.
			if (ACTIVITY == null)
			{
				ACTIVITY = mainActivity;
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(Config.packageName, Config.packageName + ".Main"));
				RESTART_INTENT = PendingIntent.getActivity(mainActivity.getBaseContext(), 0, intent, 0);
			}
		} catch (Exception e)
		{
		}
	}
}
