/*
 * Keeps a disk cache of strings keyed by request URL, with one file per key under the info folder
 * of the common root directory. A single lazily created instance is shared, and the reading,
 * writing and deleting methods are synchronized on it. Freshness is judged by comparing the file's
 * modification time with a window the caller gives. hasValidCacheData combines that check, the
 * read and the minimum-length test into one call. putSearchKey reuses a key's file as a
 * newest-first list of search terms.
 */
package com.garrenor.lib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;

public class FsCache {
	private static final String TAG = FsCache.class.getSimpleName();

	private static FsCache instance = null;

	/**
	 * With this window, any existing entry counts as fresh, since no time difference can exceed
	 * Long.MAX_VALUE.
	 */
	public static final long CACHE_NEVER_EXPIRE = Long.MAX_VALUE;
	public static final long CACHE_EXPIRE_TIME_30SED = 30 * 1000;// 30秒
	public static final long CACHE_EXPIRE_TIME_1MINUTE = 60 * 1000;// 1分钟
	public static final long CACHE_EXPIRE_TIME_10MINUTE = 10 * 60 * 1000;// 10分钟
	public static final long CACHE_EXPIRE_TIME_15MINUTE = 15 * 60 * 1000;// 15分钟
	public static final long CACHE_EXPIRE_TIME_30MINUTE = 30 * 60 * 1000;// 30分钟
	public static final long CACHE_EXPIRE_TIME_3HOURS = 76 * 100000;
	public static final long CACHE_EXPIRE_TIME_NONE = 0;

	private static final String SUFFIX = "cache";

	/**
	 * Limits how many older terms putSearchKey keeps below a new one, so a list holds at most
	 * seven lines.
	 */
	private static final int MAX_LENGTH = 6;

	private String secondLevelCacheDir;

	/**
	 * Strings of 15 characters or fewer are neither stored by put nor accepted by
	 * hasValidCacheData.
	 */
	public static final int CACHE_MIN_SIZE = 15;

	/**
	 * Synchronized so two threads cannot each build an instance on first use.
	 */
	public static synchronized FsCache getInstance() {
		if (instance == null) {
			instance = new FsCache(false);
		}
		return instance;
	}

	private FsCache(boolean useSystemCacheDirectory) {
		secondLevelCacheDir = FileUtils.getCommonRootDir() + "info";
		createDirectories();
	}

	private void createDirectories() {
		new File(secondLevelCacheDir).mkdirs();

	}// 创建文件夹

	/**
	 * Only checks that the file exists, whatever its age.
	 */
	public boolean hasValidCache(String requestUrl) {
		boolean ret = false;
		File infoFile = getInfoFile(requestUrl);
		if (infoFile.exists()) {
			ret = true;
		}
		return ret;
	}

	public boolean hasValidCache(String requestUrl, long expireTime) {
		boolean ret = false;
		File infoFile = getInfoFile(requestUrl);
		if (infoFile.exists()) {
			long lastModified = infoFile.lastModified();
			Date date = new Date();
			long lDateTime = date.getTime();
			// Math.abs also accepts a modification time in the future. With a zero window, the
			// entry is valid only if it was written at the current millisecond.
			if (Math.abs(lDateTime - lastModified) <= expireTime) {
				ret = true;
			}
		}
		return ret;
	}

	public synchronized void remove(String requestUrl) {
		File infoFile = getInfoFile(requestUrl);
		if (infoFile.exists()) {
			infoFile.delete();
		}
	}

	/**
	 * Returns null when the file is missing, unreadable or fails to read. Each stored line comes
	 * back with "\n" appended, so a stored "abc" reads as "abc\n".
	 */
	public synchronized String get(String requestUrl) {
		String ret = null;
		InputStream instream = null;
		try {
			File infoFile = getInfoFile(requestUrl);
			if (infoFile.exists() && infoFile.canRead()) {
				instream = new FileInputStream(infoFile);
				ret = convertStreamToString(instream);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (instream != null) {
					instream.close();
				}
			} catch (IOException e) {
			}
		}
		return ret;
	}

	public static boolean isValidString(String data) {
		boolean ret = false;
		if (data != null && data.length() > CACHE_MIN_SIZE) {
			ret = true;
		}
		return ret;
	}

	public synchronized void put(String requestUrl, String info) {
		if (isValidString(info)) {
			createDirectories();
			File infoFile = getInfoFile(requestUrl);
			FileOutputStream ostream = null;
			try {
				infoFile.createNewFile();
				if (infoFile.canWrite()) {
					ostream = new FileOutputStream(infoFile);
					// getBytes uses the platform charset, which matches the default charset that
					// convertStreamToString reads with.
					ostream.write(info.getBytes());
				}
			} catch (Exception e) {
			} finally {
				try {
					if (ostream != null) {
						ostream.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The returned count is the number of entries listed, not the number that were actually
	 * deleted.
	 */
	public int clearInfoCache() {
		int ret = 0;
		File directory = new File(secondLevelCacheDir);
		File[] files = directory.listFiles();
		ret = files == null ? 0 : files.length;
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		return ret;
	}

	private File getInfoFile(String requestUrl) {
		// The key is the hex of String.hashCode, so a hash of -1 gives "ffffffff.cache". Two URLs
		// with equal hashes share one file and overwrite each other.
		String fileName = Integer.toHexString(requestUrl.hashCode()) + "."
				+ SUFFIX;
		return new File(secondLevelCacheDir + "/" + fileName);
	}// 获取缓存文件名

	public synchronized void deleteFile(String requestUrl) {
		try {
			File delFile = getInfoFile(requestUrl);
			if (delFile.exists()) {
				delFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void putSearchKey(String requestUrl, String info) {
		createDirectories();
		File infoFile = getInfoFile(requestUrl);
		FileWriter fw = null;
		BufferedWriter bw = null;
		try {
			if (!infoFile.exists()) {
				infoFile.createNewFile();
			}
			// This writer is opened in append mode before the file is emptied below, so its output
			// lands at the new end, which is the start of the file.
			fw = new FileWriter(infoFile, true);
			bw = new BufferedWriter(fw);

			// get is synchronized on the same instance, which this thread already holds, so the
			// nested call does not block.
			String mHistory = get(requestUrl);
			if (mHistory != null) {
				StringBuffer mFilterBuffer = new StringBuffer();
				String[] mArrayStrs = mHistory.split("\n");
				int mLen = mArrayStrs.length;
				// Truncates the file after its old contents have been read into mHistory.
				FileOutputStream mFileOutputStream = new FileOutputStream(
						infoFile);
				mFileOutputStream.write(new String("").getBytes());
				mFileOutputStream.close();

				if (Arrays.asList(mArrayStrs).contains(info)) {
					// drop the existing entry so it moves to the top
					for (int k = 0; k < mLen; k++) {
						String mFilter = mArrayStrs[k];
						if (!mFilter.equals(info)) {
							mFilterBuffer.append(mFilter).append("\n");
						}
					}
				} else {
					// keep at most MAX_LENGTH older entries
					if (mArrayStrs.length >= MAX_LENGTH)
						mLen = MAX_LENGTH;
					// For example, with seven stored terms and a new one, the first six are kept
					// and the seventh is dropped.
					for (int k = 0; k < mLen; k++) {
						String mFilter = mArrayStrs[k];
						mFilterBuffer.append(mFilter).append("\n");
					}
				}

				StringBuffer mBuffer = new StringBuffer();
				// The new term goes first, so the list stays ordered from newest to oldest.
				mBuffer.append(info).append("\n");
				mBuffer.append(mFilterBuffer.toString());
				bw.append(mBuffer);
				bw.flush();
				mBuffer.delete(0, mBuffer.length());
				mFilterBuffer.delete(0, mFilterBuffer.length());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (fw != null) {
				try {
					fw.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Counts only regular files directly inside the folder.
	 */
	public long calculateCacheDirectorySize() {
		long directorySize = 0;
		File dir = new File(secondLevelCacheDir);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					directorySize += file.length();
				}
			}
		}
		return directorySize;
	}

	private String convertStreamToString(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		String line = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		while ((line = reader.readLine()) != null) {
			sb.append(line + "\n");
		}
		return sb.toString();
	}

	public static String hasValidCacheData(String url, long expireTime) {
		// A zero window always misses. The string "failed" is returned as the miss marker instead
		// of null, for stale, missing or too-short data.
		if (expireTime != FsCache.CACHE_EXPIRE_TIME_NONE
				&& FsCache.getInstance().hasValidCache(url, expireTime)) {
			String temp = FsCache.getInstance().get(url);
			if (FsCache.isValidString(temp)) {
				return temp;
			}
		}
		return "failed";
	}
}
