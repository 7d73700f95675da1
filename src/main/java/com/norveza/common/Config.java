/*
 * A holder of app-wide settings. It keeps fixed constants (ids, storage paths, SQL table and
 * trigger statements, retry counts) and mutable static flags that screens read and change while
 * the app runs. The network type is cached lazily through getNetType and setNetType.
 * resetStaticVars puts the changed flags, and state in several other classes, back to their start
 * values.
 */
package com.norveza.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.norveza.beans.UserInfo;
import com.norveza.controller.Loading;
import com.norveza.service.ConnectionChangeReceiver;

public class Config {
	/**
	 * Version tag kept as a fixed six-digit string.
	 */
	public static final String VERSION_INFO = "131024"; // 版本信息
	
	public static final int APPID = 1;
	public static final String DB_NAME = "norveza.db";
	/**
	 * These four server fields are not final and have no initializer here, so they are null until
	 * something assigns them.
	 */
	public static String STANDBY_SERVER;
	public static String STANDBY_SERVER1;
	public static String STANDBY_SERVER2;
	public static String STANDBY_SERVER3;
	public static final String KEY = "YOUR_16_BYTE_KEY";// 用于decode密码

	// 用户信息类型
	public static final int LOGIN_NORVEZA = 1;
	public static final int LOGIN_OTHER = 2;

	// 分享平台类型
	public static final int TYPE_SINA = 1;
	public static final int TYPE_QQ = 2;
	public static final int TYPE_RENREN = 3;

	// 收藏夹存放路径
	public static final String BOOKMARK_PATH = Environment.getDataDirectory()
			+ "/data/com/norveza/controller/databases";

	// 默认图片保存路径
	public static final String DEFAULT_COVER_PATH = Environment
			.getExternalStorageDirectory() + "/norveza/cover/";

	
	
	// 默认自定义书籍封面图片保存路径
	public static final String DEFAULT_BOOKINDEXCOVER_PATH = Environment
			.getExternalStorageDirectory() + "/norveza/bookindexcover/";
	
	// 默认loading图片保存路径
	public static final String DEFAULT_LOADINGPIC_PATH = Environment
			.getExternalStorageDirectory() + "/norveza/loadingpic/";
	
	// 默认书包封面图片保存路径
	public static final String DEFAULT_BOOKBAGCOVER_PATH = Environment
			.getExternalStorageDirectory() + "/norveza/bookbagcover/";
	
	// 默认下载文件保存路径
	public static final String DEFAULT_APPDOWNLOAD_PATH = Environment
			.getExternalStorageDirectory() + "/norveza/download/";

	// 存放书包的目录
	public static final String BOOKBAG_PATH = Environment
			.getExternalStorageDirectory() + "/norveza/bookbag";

	// 存放从UC浏览器下载的zqyd电子书的目录
	public static final String BOOK_UC_PATH = Environment
			.getExternalStorageDirectory() + "/norveza/downfromuc";
	
	/**
	 * norveza 的根目录
	 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory() + "/norveza";

	/**
	 * The lookup runs only while the cache is null. The field is returned after that call, so the
	 * result can still be null if the call did not set it through setNetType.
	 */
	public static String getNetType(Context context){
		if(netType==null){
			ConnectionChangeReceiver.getNetType(context);
		}
		return netType;
	}
	public static void setNetType(String netType){
		Config.netType = netType;
	}

	/**
	 * Static and shared by all callers, and not volatile, unlike firstBack.
	 */
	private static String netType;
	/**
	 * 判断是否需要显示公告求救
	 */
	public static boolean isShowNotice = true;

	/**
	 * Each create statement uses "if not exists", so it can run on every database open without
	 * failing.
	 */
	public static final String TABLE_TXT_CATALOG = "create table if not exists txt_catalog"
			+ "(id integer primary key,"
			+ "path varchar,"
			+ "chapterindex integer," + "chaptername varchar)";

	// 书签表
	public static final String TABLE_DATA_SHUQIAN = "create table if not exists book_mark"
			+ "(id integer primary key,"
			+ "mark_title varchar,"
			+ "percent varchar,"
			+ "mark_content varchar,"
			+ "book_id varchar,"
			+ "chapter_id varchar,"
			+ "type varchar,"
			+ "flag varchar,"
			+ "img_url varchar,"
			+ "create_time int64,"
			+ "chapter_filename varchar,"
			+ "filename varchar,"
			+ "param1 varchar,"
			+ "param2 varchar,"
			+ "isupdated varchar,"
			+ "numchapter int," + "account varchar)";

	// 书签表添加字段imgUrl
	public static final String TABLE_DATA_SHUQIAN_ADD_FIELD_IMGURL = "alter table book_mark add img_url varchar;";

	// main_infos 本地数据库用于存放mainactivity推荐和搜索信息
	public static final String TABLE_DATA_MAIN = "create table if not exists main_infos"
			+ "(id integer primary key,"
			+ "book_id varchar,"
			+ "name varchar,"
			+ "img_url varchar," + "type varchar," // E：电子书 N：头条图文
			+ "book_type varchar," // 数据库中1代表榜单,
			+ "description varchar," + "page_count varchar,"
			+ "author varchar)";

	// 聊天记录数据库
	public static final String TABLE_DATA_ROOM_CHATS = "create table if not exists room_chats"
			+ "(id integer primary key,"
			+ "time varchar,"
			+ "info varchar,"
			+ "user_id varchar,"
			+ "owner_id varchar)";
	
	//聊天数据库添加字段state
	public static final String TABLE_DATA_ROOM_CHATS_ADD_STATE = "alter table room_chats add state int;";

	// 搜索缓存 和点击缓存数据库，搜索缓存默认存5个， 点击缓存默认存200个
	// 点击会触发点击缓存里面的触发器类型把点击缓存数里的前100条数据去掉
	public static final String TABLE_SEARCH_CACHE = "create table if not exists search_cache"
			+ "(id integer primary key,"
			+ "info varchar," // 推荐书籍 = "1" 搜索过后=2 智能查询=3 点击过后=4
			+ "cachetype int)";

	// 查询缓存当输入5条的时候会自动移除一条
	public static final String TRIGGER_SEARCH_CACHE_DELETE = "Create  Trigger if not exists search_cache_delete before insert on [search_cache] FOR EACH ROW begin  "
			+ "delete from search_cache where (select count(id) from search_cache where cachetype >= 1 and cachetype<=3) >=5  and "
			+ "id in (select id from search_cache where cachetype >= 1 and cachetype<= 3 order by id asc limit 1);" + " end; ";

	/**
	 * Dropping search_cache_delete removes the search cap. That trigger fires before every insert
	 * into search_cache, and when at least 5 rows have cachetype 1 to 3, it deletes the one of
	 * them with the lowest id. For example, with ids 1 to 5 all of type 2, the next insert first
	 * deletes id 1. The click trigger works the same way, deleting the 100 lowest-id type-4 rows
	 * once 200 exist.
	 */
	public static final String DROP_TRIGGER_SEARCH_CACHE_DELETE = "DROP Trigger IF EXISTS search_cache_delete";

	// 点击缓存当输入200条的时候会自动去掉100条
	public static final String TRIGGER_CLICK_CACHE_DELETE = "Create Trigger if not exists click_cache_delete before insert on [search_cache] FOR EACH ROW begin "
			+ " delete from search_cache where (select count(id) from search_cache where cachetype = 4) >=200  and"
			+ " id in (select id from search_cache where cachetype = 4 order by id asc limit 100);"
			+ " end; ";

	// 书电子书包数据库,书包外，包括UC下载的zqyd
	public static final String TABLE_SDCARD_SHUBAO = "create table if not exists book_bag"
			+ "(id integer primary key,"
			+ "bag_name varchar," // 书包名称
			+ "file_name varchar,"
			+ "book_name varchar,"
			+ "book_id varchar,"
			+ "author varchar,"
			+ "url varchar,"
			+ "package_id varchar,"
			+ "file_size varchar,"
			+ "flag varchar," // 标记分组
			+ "create_time int64," + "isdownloaded varchar,"
			+ "account varchar)";

	/**
	 * Same shape as book_bag minus the bag and group columns, plus downloaded_size for partial UC
	 * downloads.
	 */
	public final static String TABLE_SDCARD_UCBOOK = "create table if not exists books_uc"
			+ "(id integer primary key," + "file_name varchar,"
			+ "book_name varchar," + "book_id varchar,"
			+ "author varchar," + "url varchar," + "file_size varchar,"
			+ "downloaded_size varchar," + "create_time int64,"
			+ "isdownloaded varchar)";

	public static final String SOFT_ID = "1";
	
	/**
	 * Upper bound on retries after a failed interface request, per the original note.
	 */
	public static final int PARSE_XML_RETRY_TIMES = 3; // 如果请求接口出异常，重试次数
	
	/**
	 * Set once a switch to a standby server has happened, so the app does not switch again.
	 * resetStaticVars clears it.
	 */
	public static boolean isChangedStandbyServer = false;		//App liunch 时是否备用服务器已经切换。

	public static final String PPSEARCH_SHUQIBOOKTYPE = "160"; // 舒奇电子书类型

	// constants for weibo homepage share
	public static final String SINA_HOME = "sinaHome"; // 用于标识发微博所需要执行的动作，SINA_HOME:个人微博，SINA_ZONE:个人空间

	public static final String RENREN_HOME = "rrenHome"; // 用于标识发人人所需要执行的动作，RENREN_HOME:个人微博，RENREN_ZONE:个人空间

	public static final String MIN_SDK_VERSION = "3";

	public static boolean isFirstLoadMain = true;// 是否第一次进入首页，true是，false不是
	
	public static boolean isMyZoneOnResumeRefresh = false;
	
	public static boolean isBindResumeRefresh = false;
	
	public static boolean isBindResumeOnlineRefresh = false;

	public static final String DOWNLOAD_NEW_VERSION_APP_NAME ="norveza";
	
	/**
	 * Volatile so that a write from one thread is seen by others without locking.
	 */
	public static volatile boolean firstBack = false;  


	/**
	 * The two download counts are not final, so other code may change them at run time.
	 * resetStaticVars does not restore them.
	 */
	public static int DOWNLOAD_BOOKS_COUNT_LOGOUT = 6;

	public static int DOWNLOAD_BOOKS_COUNT_LOGIN = 10;
	
	/**
	 * 重置在程序运行过程中，曾经被改的静态变量。
	 */
	public static void resetStaticVars() {
		// isBindResumeRefresh, isBindResumeOnlineRefresh, netType, the standby servers and the
		// download counts keep their values through this reset.
		Config.isShowNotice = true;
		Config.isFirstLoadMain = true;
		Config.isMyZoneOnResumeRefresh = false;
		Config.firstBack = false;
		Config.isChangedStandbyServer = false;		//App liunch 时是否备用服务器已经切换。
		
		Log.e("Config", "退出软件时重置静态变量");
		
		// Clearing the last activity makes CrashHandler kill the process at once, with no report
		// dialog.
		CrashHandler.act = null;
		
		BookContentPageSettings.screenDirection = 0;
		Loading.isFirstStart = true;		//重启应用是第一启动。
		// Also clears the message inbox and user singletons, so the next start reloads them.
		MessageInbox.clear();
		UserInfo.clear();
	}
}
