/*
 * Stores strings as files in a dataCache folder under the common root, one file per key named from
 * the key's hash. It reads them back, optionally checking file age. A lazily created singleton
 * synchronises get, put and remove; the hasValidCache checks are not synchronised. put ignores
 * values of 15 characters or fewer.
 */
package com.garrenor.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * 用来实现文件数据缓存
 */
public class DataCache
{

	/**
	 * A value must be longer than this, so 15 characters is rejected and 16 is stored.
	 */
	public static final int CACHE_MIN_SIZE = 15;

	private static DataCache _instance = null; //单例模式 

	private String secondLevelCacheDir;
	private static final String SUFFIX = "cache";

	/**
	 * The flag is ignored. The folder is created here and again before each write.
	 */
	private DataCache(boolean useSysCache)
	{
		secondLevelCacheDir = FileUtils.getCommonRootDir() + "dataCache";
		createDirectories();
	}

	public static synchronized DataCache getInstance()
	{
		if (_instance == null)
		{
			_instance = new DataCache(false);
		}

		return _instance;
	}

	private void createDirectories()
	{
		/* Create data cache file dir */
		File secondLevelCache = new File(secondLevelCacheDir);

		if (!secondLevelCache.exists())
		{
			secondLevelCache.mkdirs();
		}
	}

	/**
	 * 是否有有效的存储数据（存储操作有长度限制）
	 * 
	 * @param requestUrl
	 *            数据标识
	 */
	public boolean hasValidCache(String requestUrl)
	{
		boolean ret = false;
		File infoFile = getInfoFile(requestUrl);
		if (infoFile.exists())
		{
			ret = true;
		}

		return ret;
	}

	/**
	 * 有有效的存储数据，存储时间小于设定值（存储操作有长度限制）
	 * 
	 * @param requestUrl
	 *            数据标识
	 * @param expireTime
	 *            （单位毫秒）
	 */
	public boolean hasValidCache(String requestUrl, long expireTime)
	{
		boolean ret = false;
		File infoFile = getInfoFile(requestUrl);
		if (infoFile.exists())
		{
			long lastModified = infoFile.lastModified();
			long lDateTime = (new Date()).getTime();
			// Age is an absolute difference, so a file stamped in the future is also fresh within
			// expireTime. With 60000, files modified 30 s ago or 30 s ahead both pass.
			if (Math.abs(lDateTime - lastModified) <= expireTime)
			{
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * @param requestUrl
	 *            数据标识
	 */
	public synchronized void remove(String requestUrl)
	{
		File infoFile = getInfoFile(requestUrl);
		if (infoFile.exists())
		{
			infoFile.delete();
		}
	}

	/**
	 * 获取缓存数据
	 * 
	 * @param requestUrl
	 *            数据标识
	 */
	public synchronized String get(String requestUrl)
	{
		String ret = null;

		InputStream instream = null;

		try
		{

			File infoFile = getInfoFile(requestUrl);
			if (infoFile.exists())
			{
				if (infoFile.canRead())
				{
					instream = new FileInputStream(infoFile);

					// Lines are rejoined with "\n", so a returned value ends with a newline. A
					// missing or unreadable file, or a read error, returns null.
					ret = convertStreamToString(instream);
				}
			}

		} catch (Exception e)
		{
			if (instream != null)
			{
				try
				{
					instream.close();
				} catch (IOException e1)
				{
				}
			}
		} finally
		{
			if (instream != null)
			{
				try
				{
					instream.close();
				} catch (IOException e)
				{
				}
			}
		}

		return ret;
	}

	/**
	 * 存储数据（存储操作有长度限制）
	 * 
	 * @param requestUrl
	 *            数据标识
	 * @param info
	 *            数据内容
	 */
	public synchronized void put(String requestUrl, String info)
	{

		if (isValidString(info))
		{
			createDirectories();

			File infoFile = getInfoFile(requestUrl);

			FileOutputStream ostream = null;

			try
			{
				infoFile.createNewFile();

				if (infoFile.canWrite())
				{
					ostream = new FileOutputStream(infoFile);
					// FileOutputStream truncates the file, so a put replaces earlier content.
					// getBytes uses the default charset, as does the reader in
					// convertStreamToString.
					ostream.write(info.getBytes());
				}
			} catch (Exception e)
			{
				if (ostream != null)
				{
					try
					{
						ostream.close();
					} catch (IOException e1)
					{

					}
				}

			} finally
			{
				if (ostream != null)
				{
					try
					{
						ostream.close();
					} catch (IOException e)
					{

					}
				}
			}

		}
	}

	private File getInfoFile(String requestUrl)
	{
		// The name is the hex of String.hashCode, so a key hashing to 255 maps to "ff.cache". Keys
		// with equal hashes map to the same file.
		String file = Integer.toHexString(requestUrl.hashCode()) + "." + SUFFIX;
		return new File(secondLevelCacheDir + "/" + file);

	}

	private String convertStreamToString(InputStream is) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null)
		{
			sb.append(line + "\n");
		}
		return sb.toString();
	}

	public static boolean isValidString(String data)
	{
		return (data != null && data.length() > CACHE_MIN_SIZE);
	}

}
