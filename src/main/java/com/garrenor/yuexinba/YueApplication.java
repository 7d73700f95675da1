/*
 * Sets up process-wide state and keeps static registries of live activities. onCreate installs the
 * crash handler, stores the application context, fetches the remote config and runs appInit, which
 * fills Config with prefix, version, uninstall-survey, app id and device id values and requests
 * the ImageDownLoader instance. Four SparseArray registries map integer ids to activities: ids
 * come from synchronized create methods, instances are added with put methods, and finish or
 * release methods close them. The CommonActivity registry exists from class load, while the other
 * three are created by their first create call, so their put calls do nothing before that.
 */
package com.garrenor.yuexinba;

import android.app.Application;
import android.content.Context;
import android.util.SparseArray;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AndroidDeviceUtils;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.CrashHandler;
import com.garrenor.lib.Mlog;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.yuexinba.MyWebView.FavouriteActivity;
import com.garrenor.yuexinba.circle.PersonTimeline;

public class YueApplication extends Application {

	private static final String TAG = "YueApplication";
	/**
	 * Set in onCreate and returned by getAppContext; it stays null until the application object
	 * has been created.
	 */
	public static Context mContext = null;

	
	public static SparseArray<CommonActivity> activityList = new SparseArray<CommonActivity>();
	/**
	 * The next id to hand out starts at 1 and only grows, so a later activity gets a larger key
	 * than an earlier one.
	 */
	public static int activityId = 1;

	public static SparseArray<FavouriteActivity> faActivityList = null;
	public static int faActivityId = 1;

	public static SparseArray<PersonTimeline> personTimeLingActivityList = null;
	public static int personTimelineActivityId = 1;
	
	public static SparseArray<Personinfo> personInfoActivityList = null;
	public static int personInfoActivityId = 1;

	@Override
	public void onCreate() {
		super.onCreate();
		// The crash handler is installed before the remaining start-up calls run.
		CrashHandler.getInstance().init(this);
		mContext = this;
		
		Config.getRemoteConfig(getApplicationContext());
		appInit(mContext);
	}

	private static void appInit(Context context) {
		Config.setCgiPrefix();
		//1)从本地读取配置文件
		if (AppUtils.isApplicationFirstOpen(context)==true) {
			Config.readConfig();
		}
		AppUtils.setApplicationOpened(context);

		//2)获取版本号
		Config.setVerName(AppUtils.getAppVersionName(context));
		Config.setAppver(AppUtils.getAppVersionCode(context));
		
		//3)获取卸载策略
		Config.setUninstall_survey(AppUtils.getAppUninstallSurvey(context));

		//4) get application id
		String appid = AppUtils.getAppID(context);
		// A null app id leaves Config.appId unchanged.
		if(appid != null) {
			Config.appId = appid;
		}

		//5)获取设备ID
		String deviceID = null;
		// Any Throwable from reading the device id is swallowed, so Config gets no device id from
		// this call and start-up carries on.
		try {
			deviceID = AndroidDeviceUtils.getDeviceId(context);
			Config.setDeviceID(deviceID);
		}catch(Throwable e){
		}
		
		//6)初始化图片下载器
		ImageDownLoader.getInstance();
	}

	public static Context getAppContext(){
		return mContext;
	}
	
	/**
	 * Deletes log files on a pool thread; onCreate does not call it, so its callers decide when
	 * this runs.
	 */
	public static void delayInit(){
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				// 清除日志文件
				Mlog.delLogFile();
			}
		});
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Mlog.i(TAG, "onLowMemory");
		// Under low memory the image cache is cleared and a garbage collection is requested.
		ImageDownLoader.getInstance().clearCache();
		System.gc();
	}

	
	/**
	 * Synchronized so two threads cannot receive the same id. The post-increment returns the
	 * current value and then advances it: the first call returns 1 and leaves the counter at 2.
	 */
	public static synchronized int createActivityId(){
		return activityId++;
	}
	
	public static void putActivity(int activityId, CommonActivity act){
		if(activityList != null){
			activityList.put(activityId, act);
		}
	}
	
	public static void finishActivity(int key){
		if(activityList != null){
			CommonActivity act = activityList.get(key);
			if(null != act){
				act.finish();
				activityList.remove(key);
			}
		}
	}
	/**
	 * SparseArray keeps keys sorted, so the last index holds the largest id, which is the newest
	 * activity. If that one is finishing, null is returned without checking older entries.
	 */
	public static CommonActivity getTopActivity(){
		if(activityList != null && activityList.size() > 0){
			int index = activityList.size() - 1;
			CommonActivity act = activityList.valueAt(index);
			if(null != act){
				if(!act.isFinishing()){
					return act;
				}
			}
		}
		return null;
	}
		
	public static void removeActivity(int key){
		if(activityList != null){
			activityList.remove(key);
		}
	}
	
	/**
	 * Every registered activity is finished, but the entries stay in the array.
	 */
	public static void releaseActivity(){
		if(activityList != null){
			int size = activityList.size();
			for(int i=0;i<size;i++){
				CommonActivity act = activityList.valueAt(i);
				if(act != null) {
					act.finish();
				}
			}
		}
	}
	
	public static synchronized int createFaActivityId(){
		if(faActivityList==null){
			faActivityList = new SparseArray<FavouriteActivity>();
		}
		return faActivityId++;
	}
	/**
	 * 撤销上一次分配的书签页ID
	 */
	public synchronized static void cancelFaActivityId(){
		faActivityId--;
	}
	
	public static void putFaActivity(int activityId, FavouriteActivity act){
		if(faActivityList != null){
			faActivityList.put(activityId, act);
		}		
	}
	
	public static void finishFaActivity(int key){
		if(faActivityList != null){
			FavouriteActivity act = faActivityList.get(key);
			if(null != act){
				act.finish();
				faActivityList.remove(key);
			}
		}
	}
	
	public static synchronized int createTimelineActivityId(){
		if(personTimeLingActivityList==null){
			personTimeLingActivityList = new SparseArray<PersonTimeline>();
		}
		return personTimelineActivityId++;
	}
	
	public static void putTimelingActivity(int activityId, PersonTimeline act){
		if(personTimeLingActivityList != null){
			personTimeLingActivityList.put(activityId, act);
		}
	}
	
	/**
	 * number is how many of the newest entries to leave running. With 5 entries and number 2, i
	 * starts at 2 and finishes indices 2, 1 and 0, keeping the two largest keys. If number is at
	 * least the size, nothing is finished, and entries are not removed.
	 */
	public static void finishTimelineActivity(int number){
		if(personTimeLingActivityList != null){
			int size = personTimeLingActivityList.size();
			for(int i=size-1-number;i>=0;i--){
				PersonTimeline act = personTimeLingActivityList.valueAt(i);
				if(act != null){
					act.finish();
				}
			}
		}
	}
	
	public static synchronized int createPersonInfoActivityId(){
		if(personInfoActivityList==null){
			personInfoActivityList = new SparseArray<Personinfo>();
		}
		return personInfoActivityId++;
	}
	
	public static void putPersoninfoActivity(int activityId, Personinfo act){
		if(personInfoActivityList != null){
			personInfoActivityList.put(activityId, act);
		}		
	}
	
	/**
	 * Finishes activities from the largest key down and then clears the registry;
	 * personInfoActivityId is not reset.
	 */
	public static void finishPersonActivity(){
		if(personInfoActivityList != null){
			int size = personInfoActivityList.size();
			for(int i=size-1;i>=0;i--){
				Personinfo act = personInfoActivityList.valueAt(i);
				if(act != null){
					act.finish();
				}
			}
			personInfoActivityList.clear();
 		}

	}
}
