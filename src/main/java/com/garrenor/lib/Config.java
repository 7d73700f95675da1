/*
 * Keeps app-wide settings in public static fields that other code reads and writes directly, plus
 * resource tables for avatars, smileys and message sounds. The static initialiser sets the server
 * URLs; getRemoteConfig sets them again, loads saved values and fetches the remote config on the
 * shared pool. saveConfig and readConfig copy the SharedPreferences map to a backup file and back,
 * synchronised on the class so they never interleave.
 */
package com.garrenor.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.garrenor.yuexinba.OffCacheItem;
import com.garrenor.yuexinba.YueApplication;
import com.garrenor.yuexinba.download.DownloadBook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import cn.zalratec.main.R;

/**
 * The app's static settings and state.
 */
public class Config {
	/** Java system property that holds the server base URL, with a trailing "/". */
	public static final String SERVER_PROPERTY = "yuexinba.server";

	/**
	 * Empty until the server property is set; every URL built from it, REQUEST_URL and the share
	 * page included, then has no host.
	 */
	public static String HOST_URL = "";
	/**
	 * Derived from HOST_URL; assigning HOST_URL alone leaves this stale until setServerUrl runs
	 * again.
	 */
	public static String REQUEST_URL = "";
	/**
	 * Empty until setCgiPrefix runs; it then begins with "&", so it can only follow an existing
	 * query string.
	 */
	public static String cgifix = "";

	public static String appId = "";
	public static String appName = "yuexinba";
	public static String packageName = "com.garrenor.yuexinba";

	public static int statusBarHeight = 0;

	/** Message sound: 1-based index into mes_voice_ids, 0 = silent. */
	public static int mes_voice = 0;
	public static boolean health_tip = true;
	public static boolean downloadTip = false;

	public static DownloadBook downloadBook = null;
	public static OffCacheItem offCacheItem = null;

	/** The two service accounts; a null name means they are not known yet. */
	public static String bage_name = null;
	public static int bage_avatar = 1;
	public static String bage_avatar_url = null;
	public static String bamei_name = null;
	public static int bamei_avatar = 1;
	public static String bamei_avatar_url = null;

	/**
	 * 36 entries, so an avatar index taken from a profile must lie between 0 and 35 or the lookup
	 * throws.
	 */
	public static final int[] avatar_icon = {
			R.drawable.avatar_icon1, R.drawable.avatar_icon2, R.drawable.avatar_icon3, R.drawable.avatar_icon4, R.drawable.avatar_icon5, R.drawable.avatar_icon6,
			R.drawable.avatar_icon7, R.drawable.avatar_icon8, R.drawable.avatar_icon9, R.drawable.avatar_icon10, R.drawable.avatar_icon11, R.drawable.avatar_icon12,
			R.drawable.avatar_icon13, R.drawable.avatar_icon14, R.drawable.avatar_icon15, R.drawable.avatar_icon16, R.drawable.avatar_icon17, R.drawable.avatar_icon18,
			R.drawable.avatar_icon19, R.drawable.avatar_icon20, R.drawable.avatar_icon21, R.drawable.avatar_icon22, R.drawable.avatar_icon23, R.drawable.avatar_icon24,
			R.drawable.avatar_icon25, R.drawable.avatar_icon26, R.drawable.avatar_icon27, R.drawable.avatar_icon28, R.drawable.avatar_icon29, R.drawable.avatar_icon30,
			R.drawable.avatar_icon31, R.drawable.avatar_icon32, R.drawable.avatar_icon33, R.drawable.avatar_icon34, R.drawable.avatar_icon35, R.drawable.avatar_icon36 };

	/**
	 * 73 smileys; smile_mes_str lists their text codes in the same order, so index i in each array
	 * matches and the two must change together.
	 */
	public static final int[] smile_drawable_id = {
			R.drawable.smiley_00, R.drawable.smiley_01, R.drawable.smiley_02, R.drawable.smiley_03, R.drawable.smiley_04, R.drawable.smiley_05,
			R.drawable.smiley_06, R.drawable.smiley_07, R.drawable.smiley_08, R.drawable.smiley_09, R.drawable.smiley_10, R.drawable.smiley_11,
			R.drawable.smiley_12, R.drawable.smiley_13, R.drawable.smiley_14, R.drawable.smiley_15, R.drawable.smiley_16, R.drawable.smiley_17,
			R.drawable.smiley_18, R.drawable.smiley_19, R.drawable.smiley_20, R.drawable.smiley_21, R.drawable.smiley_22, R.drawable.smiley_23,
			R.drawable.smiley_24, R.drawable.smiley_25, R.drawable.smiley_26, R.drawable.smiley_27, R.drawable.smiley_28, R.drawable.smiley_29,
			R.drawable.smiley_30, R.drawable.smiley_31, R.drawable.smiley_32, R.drawable.smiley_33, R.drawable.smiley_34, R.drawable.smiley_35,
			R.drawable.smiley_36, R.drawable.smiley_37, R.drawable.smiley_38, R.drawable.smiley_39, R.drawable.smiley_40, R.drawable.smiley_41,
			R.drawable.smiley_42, R.drawable.smiley_43, R.drawable.smiley_44, R.drawable.smiley_45, R.drawable.smiley_46, R.drawable.smiley_47,
			R.drawable.smiley_48, R.drawable.smiley_49, R.drawable.smiley_50, R.drawable.smiley_51, R.drawable.smiley_52, R.drawable.smiley_53,
			R.drawable.smiley_54, R.drawable.smiley_55, R.drawable.smiley_56, R.drawable.smiley_57, R.drawable.smiley_58, R.drawable.smiley_59,
			R.drawable.smiley_60, R.drawable.smiley_61, R.drawable.smiley_62, R.drawable.smiley_63, R.drawable.smiley_64, R.drawable.smiley_65,
			R.drawable.smiley_66, R.drawable.smiley_67, R.drawable.smiley_68, R.drawable.smiley_69, R.drawable.smiley_70, R.drawable.smiley_71,
			R.drawable.smiley_72 };

	public static final String[] smile_mes_str = {
			"/smile00", "/smile01", "/smile02", "/smile03", "/smile04", "/smile05", "/smile06", "/smile07",
			"/smile08", "/smile09", "/smile10", "/smile11", "/smile12", "/smile13", "/smile14", "/smile15",
			"/smile16", "/smile17", "/smile18", "/smile19", "/smile20", "/smile21", "/smile22", "/smile23",
			"/smile24", "/smile25", "/smile26", "/smile27", "/smile28", "/smile29", "/smile30", "/smile31",
			"/smile32", "/smile33", "/smile34", "/smile35", "/smile36", "/smile37", "/smile38", "/smile39",
			"/smile40", "/smile41", "/smile42", "/smile43", "/smile44", "/smile45", "/smile46", "/smile47",
			"/smile48", "/smile49", "/smile50", "/smile51", "/smile52", "/smile53", "/smile54", "/smile55",
			"/smile56", "/smile57", "/smile58", "/smile59", "/smile60", "/smile61", "/smile62", "/smile63",
			"/smile64", "/smile65", "/smile66", "/smile67", "/smile68", "/smile69", "/smile70", "/smile71",
			"/smile72" };

	/**
	 * Six sounds, so mes_voice ranges from 0 to 6; e.g. 3 selects mes_voice3 at index 2.
	 */
	public static final int[] mes_voice_ids = { R.raw.mes_voice1, R.raw.mes_voice2, R.raw.mes_voice3, R.raw.mes_voice4, R.raw.mes_voice5, R.raw.mes_voice6 };

	/** Minimum time between two full-screen ads, in milliseconds. */
	private static final long FULL_AD_SHOW_INTERNAL = 60 * 60 * 1000L;

	private static final String BACKUP_FILE = "config.bak";

	/** The only classes a settings backup is made of. */
	private static final Set<String> BACKUP_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Number",
			"java.lang.Integer", "java.lang.Long", "java.lang.Boolean", "java.lang.Float"));

	private static String verName = "";
	private static int appver = 0;
	private static String deviceID = "";
	private static boolean uninstall_survey = false;

	static {
		// Runs when the class first initialises, so the URLs are set before any static method here
		// runs.
		setServerUrl();
	}

	private static void setServerUrl() {
		// Falls back to an empty string, not null, so the next line never produces
		// "nullinterface/".
		HOST_URL = System.getProperty(SERVER_PROPERTY, "");
		REQUEST_URL = HOST_URL + "interface/";
	}

	/**
	 * Called first at start, on the main thread: it reads what is set or saved locally (the
	 * server setting and the saved service-account profiles), then asks the server for the remote
	 * config on a pool thread and hands it to AppConfig on the main thread; until it comes, the
	 * saved values and the defaults stand.
	 */
	public static void getRemoteConfig(Context context) {
		// The property is read again because it may have been set after the class was loaded.
		setServerUrl();
		SharedPreferences prefs = context.getSharedPreferences(AppUtils.SHARED_CONFIG, 0);
		// These defaults match the field initialisers, so an empty preferences store leaves the
		// fields as they were.
		bage_name = prefs.getString("bage_name", null);
		bage_avatar = prefs.getInt("bage_avatar", 1);
		bage_avatar_url = prefs.getString("bage_avatar_url", null);
		bamei_name = prefs.getString("bamei_name", null);
		bamei_avatar = prefs.getInt("bamei_avatar", 1);
		bamei_avatar_url = prefs.getString("bamei_avatar_url", null);
		mes_voice = AppUtils.getMesSound();
		health_tip = AppUtils.getHealthTip();
		// Nothing waits for this task, so code running right after this call still sees the old
		// remote config.
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				// A null or non-JSON reply makes the JSONObject constructor throw, and the empty
				// catch swallows it, so a failed fetch changes nothing.
				String result = HttpRequest.getResultForHttpGet(REQUEST_URL + "get_config.php?" + UrlBuilder.getUrlsubfix(), 2, false);
				try {
					final JSONObject json = new JSONObject(result);
					// Only errCode 0 is accepted; a reply without errCode reads as -1 and is
					// dropped.
					if (json.optInt("errCode", -1) == 0) {
						// The update is handed to the main thread rather than run on the pool
						// thread that fetched it.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								AppConfig.setAppConfig(json);
							}
						});
					}
				} catch (Exception e) {
				}
			}
		});
	}

	public static void setCgiPrefix() {
		cgifix = "&app=" + appName;
	}

	private static File getBackupFile() {
		// The directory string is joined to the name by plain concatenation, so it must end with a
		// separator.
		return new File(FileUtils.getOldCommonDir() + BACKUP_FILE);
	}

	/**
	 * Backs the settings up to a file outside the app's own data, so that they survive a
	 * reinstall.
	 */
	public static synchronized void saveConfig() {
		ObjectOutputStream out = null;
		try {
			SharedPreferences prefs = YueApplication.getAppContext()
					.getSharedPreferences(AppUtils.SHARED_CONFIG, 0);
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Copies every entry into a HashMap so that the written graph uses only classes
			// readConfig accepts.
			for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
				Object v = e.getValue();
				// A stored string set is copied into a HashSet because the set getAll returns may
				// be of a class that readConfig's class check would reject.
				map.put(e.getKey(), v instanceof Set ? new HashSet<Object>((Set<?>) v) : v);
			}
			// Overwrites any earlier backup; if the directory is missing this throws, and the save
			// is only logged.
			out = new ObjectOutputStream(new FileOutputStream(getBackupFile()));
			out.writeObject(map);
		} catch (Throwable e) {
			Mlog.e("Config", "saveConfig: " + e);
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Restores the backed-up settings that the current settings lack; settings already set
	 * stay as they are.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void readConfig() {
		File file = getBackupFile();
		if (!file.exists()) {
			return;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Every class the stream names is checked before it is loaded, and any other
					// name aborts the read; java.lang.Number is listed because Integer, Long and
					// Float descriptors carry their superclass.
					if (!BACKUP_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "not a settings backup class");
					}
					return super.resolveClass(desc);
				}
			};
			// The cast is unchecked; a top-level object that is not a Map throws
			// ClassCastException, which the catch below logs.
			Map<String, Object> map = (Map<String, Object>) in.readObject();
			SharedPreferences prefs = YueApplication.getAppContext()
					.getSharedPreferences(AppUtils.SHARED_CONFIG, 0);
			SharedPreferences.Editor editor = prefs.edit();
			for (Map.Entry<String, Object> e : map.entrySet()) {
				String key = e.getKey();
				Object v = e.getValue();
				// Keys already present win, so a restore after the app has stored values only
				// fills the gaps.
				if (prefs.contains(key)) {
					continue;
				}
				// Each value goes back through the typed setter matching its class; a value of any
				// other type is skipped without error.
				if (v instanceof String) {
					editor.putString(key, (String) v);
				} else if (v instanceof Integer) {
					editor.putInt(key, (Integer) v);
				} else if (v instanceof Long) {
					editor.putLong(key, (Long) v);
				} else if (v instanceof Boolean) {
					editor.putBoolean(key, (Boolean) v);
				} else if (v instanceof Float) {
					editor.putFloat(key, (Float) v);
				} else if (v instanceof Set) {
					// SharedPreferences stores only string sets, so the elements saved from getAll
					// are strings.
					editor.putStringSet(key, (Set<String>) v);
				}
			}
			// commit writes synchronously and all restored keys land together in one write.
			editor.commit();
		} catch (Throwable e) {
			// A rejected or corrupt backup is only logged; the editor is never committed, so
			// preferences stay as they were.
			Mlog.e("Config", "readConfig: " + e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
	}

	public static void setVerName(String name) {
		verName = name;
	}

	public static String getVerName() {
		return verName;
	}

	public static void setAppver(int ver) {
		appver = ver;
	}

	public static int getAppver() {
		return appver;
	}

	public static void setDeviceID(String id) {
		deviceID = id;
	}

	public static String getDeviceID() {
		return deviceID;
	}

	public static void setUninstall_survey(boolean survey) {
		uninstall_survey = survey;
	}

	/** The user guide, a GBK text on the server. */
	public static String getInstructionUrl() {
		// Built from REQUEST_URL at call time, so it follows the latest setServerUrl.
		return REQUEST_URL + "instruction.txt";
	}

	/**
	 * Earns coins for the logged-in account when an ad is installed.
	 */
	public static void add_goldcion(Context context) {
		final String account = AppUtils.getAccount(context);
		if (Utils.isEmpty(account)) {
			return;
		}
		// Runs on the pool and ignores the reply, so the caller never learns whether the coin was
		// added.
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				String url = REQUEST_URL + "add_goldcoin.php?account=" + account
						+ "&goldcoin=1" + UrlBuilder.getUrlsubfix();
				HttpRequest.getResultForHttpGet(url, 5, false);
			}
		});
	}

	/** The Tmini ad SDK is not part of this build: nothing to set up. */
	public static void initTminiAdviewParam(Context context) {
	}

	/** The Tmini ad SDK is not part of this build: nothing to release. */
	public static void destroyTminiAdview() {
	}

	/**
	 * Returns 3,600,000 ms (60 × 60 × 1000), one hour.
	 */
	public static long getFullAdShowInternal() {
		return FULL_AD_SHOW_INTERNAL;
	}
}
