/*
 * Static helpers for an Android reading app: relative labels for timestamp strings, file copy and
 * delete, storage and package lookups, decoding of XML-wrapped chapter text, and launching share,
 * app start and APK install intents. Most members read or write one private SharedPreferences file
 * named by SHARED_CONFIG. Some accessors take a Context. Others go through the
 * getValueFromPrefrences/setValueToPrefrences overloads, which always use the application context
 * from YueApplication. Writes use commit(), so a value is on disk before the setter returns.
 * isLogined and getLastFullAdShowTime combine several stored values, so they depend on the account
 * and login-state setters having been called first.
 */
package com.garrenor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import cn.zalratec.main.R;

import com.garrenor.share.ShareDialog;
import com.garrenor.share.ShareInfo;
import com.garrenor.yuexinba.BookReadHelper;
import com.garrenor.yuexinba.YueApplication;
import android.util.Base64;
import com.norveza.common.ROT13;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AppUtils {
	/**
	 * Name of the one preferences file every accessor here opens, always with mode 0 (private to
	 * the app); renaming it hides all previously saved settings.
	 */
	public static final String SHARED_CONFIG = "yuexininfo";
	
	/**
	 * Each constant below is the literal key under which a value is stored; the stored string, not
	 * the constant's name, is what existing installs have on disk, so changing a value orphans
	 * saved data.
	 */
	private static final String LOGIN_STATE						= "login_state";
	private static final String ACCOUNT 						= "account";
	private static final String ACCESS_TOKEN_EXPIRE 			= "qq_access_expire";
	private static final String ACCESS_TOKEN 					= "access_token";
	private static final String OPENID							= "openid";
	private static final String SEXY 							= "sexy";
	private static final String APPID 							= "appid";
	private static final String IS_FIRST_RUN	 				= "is_first_run_notication";
	private static final String APPLICATION_FIRST_RUN 			= "application_first_run";		
	private static final String SHARE_BOOK_ON	 				= "share_book_on";
	
	public static final String WEB_SEARCH_URL					= "web_search_url";
	public static final String WEB_SEARCH_URL_SUB_FIX			= "web_search_url_sub_fix";
	public static final String LAST_CRASH_TIME 				= "last_crash_time";
	public static final String NET_EXCEPTION_TIP_TIME 			= "net_exception_tip_time";
	private static final String WEB_DOWNLOAD_URL 				= "web_download_url";
	private static final String LAST_FULL_AD_SHOW_TIME 			= "last_full_ad_show_time";
	private static final String SCREEN_ON 						= "screen_on";
	private static final String VOLUM_PAGE_TURN 				= "volume_page_turn";
	private static final String NOTIFICATION_ID 				= "notificationID";
	private static final String IS_MTA_REPORT_ON 				= "is_mta_report_on";
	private static final String VOICE_SPEED 					= "voice_speed";
	private static final String AVATAR_URL 						= "avatar_url";
	private static final String NICK_NAME 						= "nickname";
	private static final String MES_VOICE 						= "mes_voice";
	private static final String FLASH_MOTTO_CONTENT 			= "flash_motto_content";
	private static final String FLASH_MOTTO_COLOR 				= "flash_motto_color";
	private static final String FLASH_MOTTO_POS 				= "flash_motto_pos";
	private static final String FLASH_PATH 						= "flash_path";
	private static final String FIRST_LAUNCH 					= "FirstRun";
	private static final String AVATAR_TYPE 					= "avatar";
	private static final String FIRST_OPEN_HIT_TIP 				= "first_hit_tip";
	private static final String MOTTO 							= "motto";
	private static final String FAV_AUTHOR 						= "fav_author";
	private static final String FAV_NOVEL 						= "fav_novel";
	private static final String OFF_LINE_CACHE_TIP 				= "off_line_cache_tip";
	private static final String COMMENT_TIP 					= "comment_tip";
	private static final String HEALTH_TIP 						= "health_tip";
	private static final String MES_TIP 						= "mes_tip";
	/**
	 * The stored key text differs from the constant name; readers and writers both go through this
	 * constant, so they stay consistent.
	 */
	private static final String NEW_THINGS_MAX_ID				= "new_thing_max_ip";
	private static final String NEW_THING_TIP 					= "new_thing_tip";
	private static final String DOWNLOADING_APK_ID 				= "downloading_apk_id";
	
	private static final String share_weibo_day 				= "share_weibo_day";
	private static final String splash_img_url 					= "splash_img_url";
	
	private static final String APP_UNINSTALL_SURVEY 			= "app_uninstall_survey";

	/**
	 * Creates the file only if it does not exist yet; an existing file is left untouched, and an
	 * IOException is printed while the File object is still returned.
	 */
	public static File creatSDFile(String fileName) {
		File file = new File(fileName);
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * mkdirs also creates missing parents; its boolean result is ignored, so the returned File may
	 * not exist.
	 */
	public static File creatSDDir(String dirName) {
		File dir = new File(dirName);
		dir.mkdirs();
		return dir;
	}
	
	/**
	 * Expects "yyyy-MM-dd HH:mm" in the first 16 characters; null gives "", shorter strings come
	 * back unchanged, and non-digits at the hour or minute offsets throw NumberFormatException.
	 */
	public static String formatTime(String time){
		if (time == null)
			return "";
		if (time.length() < 16)
			return time;
		
		// Calendar arithmetic handles month and year rollover, so the day-before labels stay right
		// on the first of a month.
		Calendar cal_yesterday = Calendar.getInstance();
		cal_yesterday.add(Calendar.DATE, -1);
		
		Calendar cal_preday = Calendar.getInstance();
		cal_preday.add(Calendar.DATE, -2);
		
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String today = sDateFormat.format(new java.util.Date());
		String yesterday = sDateFormat.format(cal_yesterday.getTime());
		String preday = sDateFormat.format(cal_preday.getTime());
		
		String date = time.substring(0, 10);
		String str_hour = time.substring(11, 13);
		String str_minute = time.substring(14, 16);
		String result = "";
		int hour= Integer.parseInt(str_hour);
		int minute= Integer.parseInt(str_minute);
		if(date.equals(today)){
			SimpleDateFormat sDateFormat2 = new SimpleDateFormat("HH:mm:ss");
			String current_time = sDateFormat2.format(new java.util.Date());
			int c_hour = Integer.parseInt(current_time.substring(0, 2));
			int c_minute = Integer.parseInt(current_time.substring(3, 5));
			
			// Minutes since midnight now minus minutes since midnight stored, ignoring seconds;
			// stored 10:05 with the clock at 10:30 gives 630 - 605 = 25 and the label "25" plus
			// the minutes-ago suffix.
			int interval = c_hour*60+c_minute - (hour*60+minute);
			// Only 1 to 59 minutes gets the minutes-ago label; zero or negative (same minute or a
			// future time) gets the just-now label, and 60 or more shows the today prefix with
			// HH:mm.
			if(interval < 60 && interval > 0)
				result = interval+"分钟前";
			else if(interval <= 0)
				result = "刚刚";
			else
				result = "今天  "+time.substring(11, 16);
		
		}else if(date.equals(yesterday)){
			result = "昨天  "+time.substring(11, 16);
		}else if(date.equals(preday)){
			result = "前天  "+time.substring(11, 16);
		}else
			result = time.substring(5, 16);
		
		return result;
	}
	
	/**
	 * Same logic as formatTime, kept as a separate copy, so a change to one does not affect the
	 * other.
	 */
	public static String ShowTime(String time){
		if (time == null)
			return "";
		if (time.length() < 16)
			return time;
		
		Calendar cal_yesterday = Calendar.getInstance();
		cal_yesterday.add(Calendar.DATE, -1);
		
		Calendar cal_preday = Calendar.getInstance();
		cal_preday.add(Calendar.DATE, -2);
		
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String today = sDateFormat.format(new java.util.Date());
		String yesterday = sDateFormat.format(cal_yesterday.getTime());
		String preday = sDateFormat.format(cal_preday.getTime());
		
		String date = time.substring(0, 10);
		String str_hour = time.substring(11, 13);
		String str_minute = time.substring(14, 16);
		String result = "";
		int hour= Integer.parseInt(str_hour);
		int minute= Integer.parseInt(str_minute);
		if(date.equals(today)){
			SimpleDateFormat sDateFormat2 = new SimpleDateFormat("HH:mm:ss");
			String current_time = sDateFormat2.format(new java.util.Date());
			int c_hour = Integer.parseInt(current_time.substring(0, 2));
			int c_minute = Integer.parseInt(current_time.substring(3, 5));
			
			int interval = c_hour*60+c_minute - (hour*60+minute);
			if(interval < 60 && interval > 0)
				result = interval+"分钟前";
			else if(interval <= 0)
				result = "刚刚";
			else
				result = "今天  "+time.substring(11, 16);
		
		}else if(date.equals(yesterday)){
			result = "昨天  "+time.substring(11, 16);
		}else if(date.equals(preday)){
			result = "前天  "+time.substring(11, 16);
		}else
			result = time.substring(5, 16);
		
		return result;
	}
	
	/**
	 * True only when the string is for today and within 19 minutes either side of now; stored
	 * 10:00 at 10:19 gives 19 and true, at 10:20 gives 20 and false. Strings from another day,
	 * including across midnight, always give false, and a null argument throws.
	 */
	public static boolean TimeInterval20(String time){
		if (time.length() < 16)
			return false;
		
		String date = time.substring(0, 10);
		String str_hour = time.substring(11, 13);
		String str_minute = time.substring(14, 16);
		int hour= Integer.parseInt(str_hour);
		int minute= Integer.parseInt(str_minute);
		
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String today = sDateFormat.format(new java.util.Date());
		
		if(date.equals(today)){
			SimpleDateFormat sDateFormat2 = new SimpleDateFormat("HH:mm:ss");
			String current_time = sDateFormat2.format(new java.util.Date());
			int c_hour = Integer.parseInt(current_time.substring(0, 2));
			int c_minute = Integer.parseInt(current_time.substring(3, 5));
			
			int interval = c_hour*60+c_minute - (hour*60+minute);
			if(interval < 20 && interval > -20)
				return true;
		}

		return false;
	}
	
    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel: 3dp at density
     * 1.5 is 4.5 + 0.5 = 5px; negative inputs are truncated toward zero instead.
     */
    public static int dip2px(Context context, float dipValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dipValue * scale + 0.5f);  
    }
    
    /**
     * Inverse of dip2px with the same rounding: 5px at density 1.5 is 3.33 + 0.5, which truncates
     * to 3dp.
     */
    public static int px2dip(Context context, float pxValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (pxValue / scale + 0.5f);  
    }
    
    /**
     * Empties the tree through delAllFile and then deletes the path itself; any exception is only
     * printed.
     */
    public static void delFolder(String folderPath) {
        try {  
               delAllFile(folderPath);
               String filePath = folderPath;  
               File myFilePath = new File(filePath);  
               myFilePath.delete();
       } catch (Exception e) {  
         e.printStackTrace();  
       }  
    }
    
    /**
     * Returns false when the path is missing or is a plain file (which is deleted anyway), and
     * true for a directory that was empty or had entries removed; the directory itself is deleted
     * at the end too.
     */
    public static boolean delAllFile(String path) {
        boolean flag = false;  
        File file = new File(path);  
        if (!file.exists()) {  
          return flag;  
        }  
        if (!file.isDirectory()) {  
          file.delete();
          return flag;  
        }  
        String[] tempList = file.list();  
        if (tempList.length == 0) {
          flag = true;
        }
        File temp = null;  
        for (int i = 0; i < tempList.length; i++) {  
           // Avoids a doubled separator when the caller's path already ends with one.
           if (path.endsWith(File.separator)) {  
              temp = new File(path + tempList[i]);  
           } else {  
               temp = new File(path + File.separator + tempList[i]);  
           }  
           if (temp.isFile()) {  
              temp.delete();  
              flag = true;
           }  
           if (temp.isDirectory()) {  
              // Subdirectories are emptied recursively and then removed through delFolder before
              // the loop moves on.
              delAllFile(path + "/" + tempList[i]);
              delFolder(path + "/" + tempList[i]);
              flag = true;  
           }  
          }  
         file.delete();  
         return flag;  
  }  
    
	/**
	 * Requires both a mounted state and a writable root; a mounted but read-only card counts as
	 * unavailable.
	 */
	public static boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)
				&& Environment.getExternalStorageDirectory().canWrite();
	}

	/**
	 * Free bytes are available blocks times block size, in long arithmetic: 1000 free blocks of
	 * 4096 bytes give 4,096,000. Without writable external storage the app's internal files
	 * directory is measured instead, and any Throwable leaves -1.
	 */
	public static long getAvailableExternalMemorySize(Context context) {

		long size = -1;
		try {
			if (externalMemoryAvailable()) {
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				size = availableBlocks * blockSize;
			} else {
				File path = context.getFilesDir();
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				size = availableBlocks * blockSize;
			}
		} catch (Throwable e) {
		}
		return size;
	}

	/**
	 * Returns "" when the name is null, empty or the lookup throws.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
		}
		return versionName;
	}
	
	/**
	 * Returns 0 when the package lookup throws.
	 */
	public static int getAppVersionCode(Context context) {
		int versionCode = 0;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}
	
	/**
	 * Sends the current version name and code plus the Config.cgifix suffix as a GET query. An
	 * errCode of 0 returns the "feature" string, 1 returns "last", and any other code, a "failed"
	 * reply or malformed JSON returns "failed".
	 */
	public static String versionCheck(boolean isUser) {
		String ret = "failed";
		String s = Config.REQUEST_URL + "db2/version_check.php" + "?version="
				+ Config.getVerName() +
				"&vercode=" + Config.getAppver();
		s+= Config.cgifix;
		try {
			String result = HttpRequest.getResultForHttpGet(s, 3, isUser);
			if(!result.equals("failed")){
				JSONObject jsonobj = new JSONObject(result);
				int errCode = jsonobj.getInt("errCode");
				if(errCode == 0)
					ret = jsonobj.getString("feature");
				else if(errCode == 1)
					ret = "last";
				else
					ret = "failed";
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			ret = "failed";
		}
		return ret;
	}
	
	public static void copyFile(final String fromPath, final String toPath, final boolean needDelOriginal){
		File fromFile = new File(fromPath);
		File toFile = new File(toPath);
		copyFile(fromFile, toFile, needDelOriginal);
	}

	
	/**
	 * Silently does nothing if the source is not a readable regular file or the target cannot be
	 * written after being created; an existing target is overwritten.
	 */
	public static void copyFile(final File fromFile, final File toFile, final boolean needDelOriginal){
		if(!fromFile.exists() || !fromFile.isFile() || !fromFile.canRead())
			return;
		if(!toFile.getParentFile().exists())
			toFile.getParentFile().mkdirs();
		try {
			toFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(!toFile.canWrite())
			return;
		FileInputStream fosfrom = null;
		FileOutputStream fosto = null;
		try {
			fosfrom = new FileInputStream(fromFile);
			fosto = new FileOutputStream(toFile);
			byte[] bt = new byte[1024];
			int c;
			// Copies in 1 KB chunks until read returns no more bytes.
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}
			fosfrom.close();
			fosto.close();
			// The source is deleted only after both streams closed without an exception, so a
			// failed copy never removes the original; closing again in finally is harmless.
			if(needDelOriginal)
				delAllFile(fromFile.getPath());
		} catch (Exception ex) {
		} finally {
			try { if(fosfrom != null) fosfrom.close(); } catch (IOException e) {}
			try { if(fosto != null) fosto.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Recursively copies a directory tree by appending each entry's name directly to toFile, so
	 * toFile needs a trailing separator: copy("/a/", "/b/") puts /a/x.txt at /b/x.txt.
	 */
	public static int copy(final String fromFile, final String toFile, final boolean needDelOriginal){
		File root = new File(fromFile);
		if (!root.exists())
			return -1;
		File[] currentFiles;
		currentFiles = root.listFiles();
		// listFiles returns null for a plain file or an unreadable directory, which gives -1 like
		// a missing source; otherwise 0 is returned even if single files failed.
		if (currentFiles == null)
			return -1;
		File targetDir = new File(toFile);
		if(!targetDir.exists())
			targetDir.mkdirs();
		for (int i = 0; i < currentFiles.length; i++) {
			if (currentFiles[i].isDirectory()) {
				// With needDelOriginal, only files are deleted by copyFile, so the source
				// directories remain afterwards, emptied.
				copy(currentFiles[i].getPath() + "/", toFile
						+ currentFiles[i].getName() + "/", needDelOriginal);
			} else {
				copyFile(currentFiles[i].getPath(), toFile
						+ currentFiles[i].getName(), needDelOriginal);
			}
		}
		return 0;
	}
	
    /**
     * Returns the external storage root with a trailing slash, or the download cache directory
     * when external storage is not writable, creating it if missing.
     */
    public static String getRootPath(){
    	String root ;
		if (externalMemoryAvailable())
			root = Environment.getExternalStorageDirectory()+"/";
		else
			root = Environment.getDownloadCacheDirectory().getPath() + "/";
		File dirFile = new File(root);
		if (!dirFile.exists())
			dirFile.mkdirs();
		return root;
    }
    
    public static String getImagePath(final String url){
    	String path = null;
    	// Images go in a folder named after the app_name string resource under getRootPath.
    	String dir = YueApplication.getAppContext().getString(R.string.app_name) + "/";
    	File dirFile = new File(getRootPath() + dir);
		if (!dirFile.exists()) {
			try{
				dirFile.mkdirs();
			}catch(Exception e){
				// The fallback folder is used only when mkdirs throws, and only for this call's
				// result path.
				dir = Config.appName + "_Pic/";
				File dirFile1 = new File(getRootPath() + dir);
				dirFile1.mkdirs();
			}
		}
		// Null urls and urls ending in "/" give null. Otherwise the last path segment is prefixed
		// with the current millisecond count, so repeated saves of the same url get different
		// names, such as root + dir + "<millis>a.jpg".
		if(url != null && url.length() > url.lastIndexOf("/") + 1){
			String name = url.substring(url.lastIndexOf("/") + 1, url.length());
				path = getRootPath() + dir + System.currentTimeMillis() + name;
		}
    	return path;
    }
    
	/**
	 * Defaults to false until setAppUninstallSurvey stores a value.
	 */
	public static boolean getAppUninstallSurvey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
		return prefs.getBoolean(APP_UNINSTALL_SURVEY, false);
	}

	public static void setAppUninstallSurvey(Context context, boolean uninstall) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
		prefs.edit().putBoolean(APP_UNINSTALL_SURVEY, uninstall).commit();
	}
    
    /**
     * Returns "" when no account is stored; isLogined treats an empty account as logged out.
     */
    public static String getAccount(final Context context){
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    	return prefs.getString(ACCOUNT, "");
    }
    
    public static void setAccount(Context context, final String account){
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    	prefs.edit().putString(ACCOUNT, account).commit();
    }
    
    /**
     * Convenience overload using the application context, so it works where no Context is at hand.
     */
    public static String getAccount(){
    	return getAccount(YueApplication.getAppContext());
    }
    
    public static void setAccount(final String account){
    	setAccount(YueApplication.getAppContext(), account);
    }
    
    /**
     * Returns 0 when no download id has been stored.
     */
    public static long getDownloadingApkId(final Context context){
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    	return prefs.getLong(DOWNLOADING_APK_ID, 0);
    }
    
    public static void setDownloadingApkId(Context context, final long id){
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    	prefs.edit().putLong(DOWNLOADING_APK_ID, id).commit();
    }
    
    public static void setOpenId(Context context, final String openid){
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    	prefs.edit().putString(OPENID, openid).commit();
    }
    
    /**
     * Returns "" when nothing is stored.
     */
    public static String getOpenId(Context context){
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    	return prefs.getString(OPENID, "");
    }
    
    
    public static void setAccessExpire(Context context, final long expipe){
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    	prefs.edit().putLong(ACCESS_TOKEN_EXPIRE, expipe).commit();
    }
    
    /**
     * Stored as a long and defaults to 0 when never set.
     */
    public static long getAccessExpire(Context context){
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    	return prefs.getLong(ACCESS_TOKEN_EXPIRE, 0);
    }
    
    public static void setAccessToken(Context context, final String access_token){
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    	prefs.edit().putString(ACCESS_TOKEN, access_token).commit();
    }
    
    /**
     * Unlike most string getters here, the default is null, so callers must check for null rather
     * than empty.
     */
    public static String getAccessToken(Context context){
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    	return prefs.getString(ACCESS_TOKEN, null);
    }
    
    public static void setSexy(Context context,final int sexy){
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    	prefs.edit().putInt(SEXY, sexy).commit();
    }
    
    /**
     * Defaults to 2 when no value has been stored.
     */
    public static int getSexy(Context context){
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    	return prefs.getInt(SEXY, 2);
    }
    
    public static void setAppID(Context context, final String appid){
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    	prefs.edit().putString(APPID, appid).commit();
    }
    
    /**
     * Defaults to null when nothing is stored.
     */
    public static String getAppID(Context context){
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    	return prefs.getString(APPID, null);
    }
    
    /**
     * A null Long throws on unboxing inside the try, and that exception is swallowed, so nothing
     * is stored.
     */
    public static void setLastCrashTime(Context context, Long time){
    	try{
	    	SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
	    	prefs.edit().putLong(LAST_CRASH_TIME, time).commit();
    	}catch (Exception e) {
		}
    }
    
    /**
     * Gives 0 when never stored and Long.MAX_VALUE only when opening the preferences throws.
     */
    public static long getLastCrashTime(Context context){
    	long time = Long.MAX_VALUE;
    	try{
	    	SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
	    	time = prefs.getLong(LAST_CRASH_TIME, 0);
    	}catch (Exception e) {
		}
    	return time;
    }
    
    public static void setLastNetExceptionTime(final Context context, final long time){
    	if(context != null){
    		SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    		prefs.edit().putLong(NET_EXCEPTION_TIP_TIME, time).commit();
    	}
    }
    
    /**
     * A null context gives Long.MAX_VALUE, while a context with no stored value gives 0.
     */
    public static long getLastNetExceptionTipTime(final Context context){
    	long time = Long.MAX_VALUE;
    	if(context != null){
    		SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    		time = prefs.getLong(NET_EXCEPTION_TIP_TIME, 0);
    	}
    	return time;
    }
    
    public static void setWebSearchUrl(final Context context, final String url){
    	if(context != null){
    		SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    		prefs.edit().putString(WEB_SEARCH_URL, url).commit();
    	}
    }
    /**
     * Falls back to Config.HOST_URL plus "websearch/" when unset or when context is null.
     */
    public static String getWebSearchUrl(final Context context){
    	String url = Config.HOST_URL + "websearch/";
    	if(context != null){
    		SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    		url = prefs.getString(WEB_SEARCH_URL, url);
    	}
    	return url;
    }
    
    public static void setWebSearchUrlSubFix(final Context context, final String url){
    	if(context != null){
    		SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    		prefs.edit().putString(WEB_SEARCH_URL_SUB_FIX, url).commit();
    	}
    }
    /**
     * The default begins with "&", so it is meant to be appended after an existing query string.
     */
    public static String getWebSearchUrlSubFix(final Context context){
    	String url = "&soft_id=1";
    	if(context != null){
    		SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
    		url = prefs.getString(WEB_SEARCH_URL_SUB_FIX, url);
    	}
    	return url;
    }
    
	/**
	 * Reads the framework's internal status_bar_height resource id through reflection and resolves
	 * it to pixels; any Exception or Error leaves 0.
	 */
	public static int getStatusBarHeight(Context context) {
		int statusBarHeight = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
		}
		return statusBarHeight;
	}
	
	public static int getScreenWidth(final Context context){
		return context.getResources().getDisplayMetrics().widthPixels;
	}
	
	public static int getScreenHeight(final Context context){
		return context.getResources().getDisplayMetrics().heightPixels;
	}
	
	
	/**
	 * getBytes uses the platform default charset, which must match what the XML parser expects.
	 */
	public static InputStream StringTOInputStream(final String in) {
		ByteArrayInputStream is = new ByteArrayInputStream(in.getBytes());
		return is;
	}
	
	/**
	 * Returns "" if parsing or decoding fails at any step; only the root element's text is used.
	 */
	public static String UnscapeXml(final String content) {
		String ret = "";
		InputStream inputStream = StringTOInputStream(content);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(inputStream);
			Element root = document.getDocumentElement();

			// element text is ROT13-rotated Base64
			String temp = root.getTextContent();
			// Base64 flag 0 is the default alphabet; the decoded bytes become a String in the
			// platform default charset.
			String content1 = new String(Base64.decode(ROT13.rot13(temp),
					0));
			content1 = content1.replaceAll("&quot;", "\"");
			// The break followed by two ideographic spaces is replaced before the bare break, so
			// those spaces are not left after the new eight-space indent.
			content1 = content1.replaceAll("<br/>　　", "\r\n        ");
			content1 = content1.replaceAll("<br/>", "\r\n        ");
			// Text that does not already start with the two-character ideographic indent gets
			// eight plain spaces, matching the indent placed after each break.
			if (!content1.startsWith("　　")) {
				content1 = "        " + content1;
			}
			ret = content1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Every id that passes isUnEncryBookId also passes this check, because "sque" begins with
	 * "sq"; callers testing both must test the longer prefix first.
	 */
	public static boolean isSqBookId(final String bookid){
		if(bookid != null && bookid.startsWith("sq"))
			return true;
		return false;
	}
	
	public static boolean isUnEncryBookId(final String bookid){
		if(bookid != null && bookid.startsWith("sque"))
			return true;
		return false;
	}
	
	/**
	 * Matches when the url contains BookReadHelper.NO_SECRET anywhere.
	 */
	public static boolean isUnEncryUrl(final String contentUrl){
		if(contentUrl != null && contentUrl.contains(BookReadHelper.NO_SECRET))
			return true;
		return false;
	}
	
	/**
	 * Returns everything after the last "/": the whole string when there is no slash (lastIndexOf
	 * gives -1), "" when it ends with a slash, and "unknow" for null.
	 */
	public static String getFileName(String url) {
		String name = "unknow";
		if(url != null){
			int pos = url.lastIndexOf("/");
			name = url.substring(pos + 1);
		}
		return name;
	}
	
	 /**
	  * Defaults to GBK for empty files, unreadable files and any other first bytes; only the first
	  * two of the three bytes read are examined.
	  */
	 public static String getCharset(final File file) {
		 String charset = "GBK";
		 
	     byte[] first3Bytes = new byte[3];
	     BufferedInputStream bis = null;
	     try {  
            bis = new BufferedInputStream(new FileInputStream(file));
            bis.mark(0);
            // If only one byte is read, the second slot stays 0, so the UTF-8 test fails and GBK
            // is kept.
            int read = bis.read(first3Bytes, 0, 3);
            if (read == -1)
                return charset;
            // a file starting with "1|" is treated as UTF-8
            if (first3Bytes[0] == 49 && first3Bytes[1] == 124){
            	charset = "UTF-8";
            }
            bis.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return charset;
    }
	
	/**
	 * Clears the first-run flag that isFirstLaunch reads; a null context stores nothing.
	 */
	public static void setAppLaunched(final Context context){
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			prefs.edit().putBoolean(IS_FIRST_RUN, false).commit();
		}
	}
	
	/**
	 * True until setAppLaunched has run, and also true for a null context.
	 */
	public static boolean isFirstLaunch(final Context context){
		boolean ret = true;
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			ret = prefs.getBoolean(IS_FIRST_RUN, true);
		}
		return ret;
	}
	
	public static void setWebDownloadUrlPrefix(final Context context, final String url){
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			prefs.edit().putString(WEB_DOWNLOAD_URL, url).commit();
		}
	}
	
	/**
	 * The loopback default applies until a prefix is stored or when context is null.
	 */
	public static String getWebDownloadUrlPrefix(final Context context){
		String ret = "http://127.0.0.1:10730/down?";
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			ret = prefs.getString(WEB_DOWNLOAD_URL, ret);
		}
		return ret;
	}
	
	public static void setLastFullAdShowTime(final Context context, final long time){
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			prefs.edit().putLong(LAST_FULL_AD_SHOW_TIME, time).commit();
		}
	}
	
	/**
	 * Returns 0 when never stored or when context is null.
	 */
	public static long getLastFullAdShowTime(final Context context){
		long ret = 0;
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			ret = prefs.getLong(LAST_FULL_AD_SHOW_TIME, 0);
		}
		
		// this account is always treated as never having seen the full ad
		if(isLogined() && getAccount(context).equals("sample_user"))
			ret = 0;
		return ret;
	}
	
	public static void setScreenOn(final Context context, final boolean on){
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			prefs.edit().putBoolean(SCREEN_ON, on).commit();
		}
	}
	
	/**
	 * Defaults to false, so the screen-on option is off until set.
	 */
	public static boolean getScreenOn(final Context context){
		boolean on = false;
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			on = prefs.getBoolean(SCREEN_ON, on);
		}
		return on;
	}
	
	public static void setVolumePageTurn(final Context context, final boolean open){
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			prefs.edit().putBoolean(VOLUM_PAGE_TURN, open).commit();
		}
	}
	
	/**
	 * Defaults to true, so volume-key page turning is on until turned off.
	 */
	public static boolean getVolumePageTurn(final Context context){
		boolean open = true;
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			open = prefs.getBoolean(VOLUM_PAGE_TURN, open);
		}
		return open;
	}
	
	/**
	 * Defaults to true until setMtaReportOn stores false.
	 */
	public static boolean isMtaReportOn(final Context context){
		boolean on = true;
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			on = prefs.getBoolean(IS_MTA_REPORT_ON, on);
		}
		
		return on;
	}
	
	public static void setMtaReportOn(final Context context, final boolean on){
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			prefs.edit().putBoolean(IS_MTA_REPORT_ON, on).commit();
		}
	}
	
	/**
	 * Returns the installed package's versionCode, 0 when the package is not installed, and -1 for
	 * any other failure.
	 */
	public static int isAppInstall(final Context context, final String pkgName) {
		int versionCode = -1;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					pkgName, PackageManager.GET_META_DATA);
			if (pInfo != null)
				versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = 0;
		} catch (Exception e) {
		}

		return versionCode;
	}
	
	/**
	 * Default selection 3 maps to 1.0f in getVoiceSpeed.
	 */
	public static int getVoiceSpeedSelect(final Context context){
		int speed = 3;
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			speed = prefs.getInt(VOICE_SPEED, speed);
		}
		return speed;
	}
	
	public static void setVoiceSpeedSelect(final Context context, final int speed){
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			prefs.edit().putInt(VOICE_SPEED, speed).commit();
		}
	}
	
	/**
	 * The stored selection indexes this seven-entry table directly, so it must lie in 0 to 6;
	 * selection 5 gives 1.2f.
	 */
	public static float getVoiceSpeed(final Context context){
		int selected = getVoiceSpeedSelect(context);
		float[] speeds = new float[] { 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f };
		return speeds[selected];
	}

	/**
	 * Stored under SHARE_BOOK_ON and defaults to true.
	 */
	public static boolean getAdChinaShareOn(final Context context){
		boolean on = true;
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			on = prefs.getBoolean(SHARE_BOOK_ON, on);
		}
		return on;
	}
	
	public static void setAdChinaShareOn(final Context context, final boolean on){
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			prefs.edit().putBoolean(SHARE_BOOK_ON, on).commit();
		}
	}
	
	public static void setLoginState(final Context context, final int state){
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			prefs.edit().putInt(LOGIN_STATE, state).commit();
		}
	}
	
	public static void setLoginState(final int state){
		setLoginState(YueApplication.getAppContext(), state);
	}
	
	public static int getLoginState(){
		return getLoginState(YueApplication.getAppContext());
	}
	
	/**
	 * Defaults to 0; isLogined counts only the value 1 as logged in.
	 */
	public static int getLoginState(final Context context){
		int state = 0;
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			state = prefs.getInt(LOGIN_STATE, state);
		}
		return state;
	}
	
	/**
	 * If the key holds a value of another type, getInt throws ClassCastException, which is
	 * swallowed and yields defaultValue, so a key must always be read with the type it was written
	 * with.
	 */
	public static int getValueFromPrefrences(final String key, final int defaultValue) {
		int result = defaultValue;

		Context appContext = YueApplication.getAppContext();
		try{
			SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_CONFIG, 0);
			result = sharedPreferences.getInt(key, defaultValue);
		}catch (Exception e) {}

		return result;
	}
	
	/**
	 * Every failure, including a missing application context, is swallowed, and nothing is
	 * written.
	 */
	public static void setValueToPrefrences(final String key, final int value){
		try{
			Context context = YueApplication.getAppContext();
			SharedPreferences mSharedPreferences = context.getSharedPreferences(
					SHARED_CONFIG, 0);
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt(key, value);
			editor.commit();
		}catch (Exception e) {}
		
	}
	
	/**
	 * The overload is picked by the default's static type; passing null needs a String-typed null
	 * (as the callers below do) or the call is ambiguous with the boolean overload.
	 */
	public static String getValueFromPrefrences(final String key,
			final String defaultValue) {
		String result = defaultValue;
		
		Context appContext = YueApplication.getAppContext();
		try{
			SharedPreferences sharedPreferences = appContext
					.getSharedPreferences(SHARED_CONFIG, 0);
			result = sharedPreferences.getString(key, defaultValue);
		}catch (Exception e) {}

		return result;
	}
	
	public static void setValueToPrefrences(final String key, final String value){
		try{
			Context context = YueApplication.getAppContext();
			SharedPreferences mSharedPreferences = context.getSharedPreferences(
					SHARED_CONFIG, 0);
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString(key, value);
			editor.commit();
		}catch (Exception e) {}
	}
	
	public static boolean getValueFromPrefrences(final String key, final boolean defaultValue) {
		boolean result = defaultValue;

		Context appContext = YueApplication.getAppContext();
		try{
			SharedPreferences sharedPreferences = appContext
					.getSharedPreferences(SHARED_CONFIG, 0);
			result = sharedPreferences.getBoolean(key, defaultValue);
		}catch (Exception e) {}
		
		return result;
	}
	
	public static void setValueToPrefrences(final String key, final boolean value){
		try{
			Context context = YueApplication.getAppContext();
			SharedPreferences mSharedPreferences = context.getSharedPreferences(
					SHARED_CONFIG, 0);
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}catch (Exception e) {}
	}
	
	/**
	 * The Context argument is ignored; the shared overload uses the application context.
	 */
	public static String getWebSearchHost(final Context paramContext) {
		return getValueFromPrefrences("web_search_host", "bookt.yisou.com");
	}
	
	public static void setWebSearchHost(final Context paramContext, final String value) {
		setValueToPrefrences("web_search_host", value);
	}

	
	/**
	 * Returns null until a splash image path has been stored.
	 */
	public static String getFlashScreenPath(){
		return getValueFromPrefrences(FLASH_PATH, null);
	}
	public static void setFlashScreenPath(final String value){
		setValueToPrefrences(FLASH_PATH, value);
	}
	
	public static String getFlashScreenMottoContent(){
		return getValueFromPrefrences(FLASH_MOTTO_CONTENT, null);
	}
	public static void setFlashScreenMottoContent(final String value){
		setValueToPrefrences(FLASH_MOTTO_CONTENT, value);
		
	}
	public static String getFlashScreenMottoColor(){
		return getValueFromPrefrences(FLASH_MOTTO_COLOR, null);
	}
	public static void setFlashScreenMottoColor(final String value){
		setValueToPrefrences(FLASH_MOTTO_COLOR, value);
	}
	
	/**
	 * Defaults to position 1 when unset.
	 */
	public static int getFlashScreenMottoPos(){
		return getValueFromPrefrences(FLASH_MOTTO_POS, 1);
	}
	public static void setFlashScreenMottoPos(final int value){
		setValueToPrefrences(FLASH_MOTTO_POS, value);
	}

	/**
	 * True until setFirstOpenHitTip stores false.
	 */
	public static boolean isFirstOpenHitTip(){
		return getValueFromPrefrences(FIRST_OPEN_HIT_TIP, true);
	}
	
	public static void setFirstOpenHitTip(boolean value){
		setValueToPrefrences(FIRST_OPEN_HIT_TIP, value);
	}
	
	public static void setNotificationID(final int id){
		setValueToPrefrences(NOTIFICATION_ID, id);
	}
	
	/**
	 * Defaults to 0 when no id has been stored.
	 */
	public static int getNotificationID(){
		return getValueFromPrefrences(NOTIFICATION_ID, 0);
	}
	
	public static boolean isFirstLaunchForReport(){
		return getValueFromPrefrences(FIRST_LAUNCH, true);
	}
	
	public static void setFirstLaunchForReport(final boolean value){
		setValueToPrefrences(FIRST_LAUNCH, value);
	}
	
	/**
	 * Defaults to 0 when no avatar type has been stored.
	 */
	public static int getAvatarType(){
		return getValueFromPrefrences(AVATAR_TYPE, 0);
	}
	
	public static void setAvatarType(final int type){
		setValueToPrefrences(AVATAR_TYPE, type);
	}
	
	public static String getAvatarUrl(){
		return getValueFromPrefrences(AVATAR_URL, "");
	}
	
	public static void setAvatarUrl(final String value){
		setValueToPrefrences(AVATAR_URL, value);
	}
	
	/**
	 * Defaults to 4 when no sound choice has been stored.
	 */
	public static int getMesSound(){
		return getValueFromPrefrences(MES_VOICE, 4);
	}
	
	public static void setMesSound(final int type){
		setValueToPrefrences(MES_VOICE, type);
	}
	
	/**
	 * Defaults to true, so the comment tip shows until turned off.
	 */
	public static boolean getCommnetTip(){
		return getValueFromPrefrences(COMMENT_TIP, true);
	}
	
	public static void setCommnetTip(final boolean state){
		setValueToPrefrences(COMMENT_TIP, state);
	}
	
	/**
	 * Defaults to true until setHealthTip stores false.
	 */
	public static boolean getHealthTip(){
		return getValueFromPrefrences(HEALTH_TIP, true);
	}
	
	public static void setHealthTip(final boolean state){
		setValueToPrefrences(HEALTH_TIP, state);
	}
	
	/**
	 * Defaults to true until setMesTip stores false.
	 */
	public static boolean getMesTip(){
		return getValueFromPrefrences(MES_TIP, true);
	}
	
	public static void setMesTip(final boolean state){
		setValueToPrefrences(MES_TIP, state);
	}
	
	public static String getNickName(){
		return getValueFromPrefrences(NICK_NAME, "");
	}
	
	public static void setNickName(final String value){
		setValueToPrefrences(NICK_NAME, value);
	}
	
	public static String getMotto(){
		return getValueFromPrefrences(MOTTO, "");
	}
	
	public static void setMotto(final String value){
		setValueToPrefrences(MOTTO, value);
	}
	
	public static String getFavAuthor(){
		return getValueFromPrefrences(FAV_AUTHOR, "");
	}
	
	public static void setFavAuthor(final String value){
		setValueToPrefrences(FAV_AUTHOR, value);
	}
	
	public static String getFavNovel(){
		return getValueFromPrefrences(FAV_NOVEL, "");
	}
	
	public static void setFavNovel(final String value){
		setValueToPrefrences(FAV_NOVEL, value);
	}
	
	/**
	 * Logged in means a non-empty stored account and a login state of exactly 1, both read through
	 * the application context.
	 */
	public static boolean isLogined(){
		boolean ret = false;
		
		if(!TextUtils.isEmpty(AppUtils.getAccount(YueApplication.getAppContext()))
				&& AppUtils.getLoginState(YueApplication.getAppContext()) == 1)
			ret = true;
		return ret;
	}
	
	public static void setOffLineCacheTip(boolean isFirst){
		setValueToPrefrences(OFF_LINE_CACHE_TIP, isFirst);
	}
	
	/**
	 * True until setOffLineCacheTip stores false.
	 */
	public static boolean isFirstOffLineCacheTip(){
		return getValueFromPrefrences(OFF_LINE_CACHE_TIP, true);
	}
	
	public static void setNewThingTipVisible(boolean visible){
		setValueToPrefrences(NEW_THING_TIP, visible);
	}
	
	/**
	 * Defaults to false, unlike the other tip flags here.
	 */
	public static boolean isNewThingTipVisible(){
		return getValueFromPrefrences(NEW_THING_TIP, false);
	}
	
	/**
	 * Always returns false, whatever is stored.
	 */
	public static boolean isJallatixReportOn() {
		return false;
	}
	
	public static void share(Activity activity, String title, String content, String shareUrl, String coverUrl,
			String sysShareContent){
		// ShareInfo takes the cover url before the share url, the reverse of this method's
		// parameter order.
		ShareInfo shareInfo = new ShareInfo(title, content, coverUrl, shareUrl);
		
		ShareDialog shareDlg = new ShareDialog(activity, shareInfo);
		shareDlg.show();
	}
	
	public static void setNewThingMaxId(String id){
		setValueToPrefrences(NEW_THINGS_MAX_ID, id);
	}
	
	/**
	 * The default is the string "0", not an empty string.
	 */
	public static String getNewThingMaxId(){
		return getValueFromPrefrences(NEW_THINGS_MAX_ID, "0");
	}
	
	public static void setShareWeiboDay(String preay){
		setValueToPrefrences(share_weibo_day,preay);
	}
	
	/**
	 * Returns "" until a day string has been stored.
	 */
	public static String getShareWeiboDay(){
		return getValueFromPrefrences(share_weibo_day,"");
	}
	
	public static void setSplashImgUrl(String url){
		setValueToPrefrences(splash_img_url,url);
	}
	
	/**
	 * Returns "" until a splash image url has been stored.
	 */
	public static String getSplashImgUrl(){
		return getValueFromPrefrences(splash_img_url,"");
	}
	
	public static void setApplicationOpened(Context context){
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			prefs.edit().putBoolean(APPLICATION_FIRST_RUN, false).commit();
		}
	}
	
	/**
	 * Uses a separate key from isFirstLaunch, so the two first-run flags are cleared
	 * independently.
	 */
	public static boolean isApplicationFirstOpen(Context context){
		boolean ret = true;
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(SHARED_CONFIG, 0);
			ret = prefs.getBoolean(APPLICATION_FIRST_RUN, true);
		}
		return ret;
	}
	
	/**
	 * Only http or https urls shorter than 100 characters pass; a 120-character https url returns
	 * false.
	 */
	public static boolean isHttpUrl(String url){
		boolean ret = false;
		if(url != null && (url.startsWith("http://") || url.startsWith("https://"))
				&& url.length() < 100)
			ret = true;
		return ret;
	}
	
	/**
	 * Returns 0 once the launch intent was started and -1 when the lookup or the start throws.
	 */
	public static int launchAPP(Context context, String appPackageName) {
		int ret = -1;
		try {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
	        context.startActivity(intent);
	        ret = 0;
	    } catch (Exception e) {
	    }
		return ret;
	}
	
	/**
	 * Does nothing for an empty path or a missing file.
	 */
	public static void installApk(final Activity activity, final String filePath){
		if(TextUtils.isEmpty(filePath))
			return;
		File file = new File(filePath);
		if(!file.exists())
			return;
		file.setExecutable(true, false);
		file.setReadable(true,false);
		// Makes the file and every ancestor directory world-readable and executable so the package
		// installer can read a file stored in app-private storage; failures of these calls are
		// ignored.
		while(file.getParentFile() != null){
			file = file.getParentFile();
			file.setExecutable(true, false);
			file.setReadable(true,false);
		}
				
		Intent i = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the installer start in its own task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse("file://" + filePath),
				"application/vnd.android.package-archive");
		activity.startActivity(i);
	}
	
	
}
