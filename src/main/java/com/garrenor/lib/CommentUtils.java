/*
 * Keeps a local per-account, per-comment flag in a private SharedPreferences file marking that a
 * comment was upvoted. Separately, it sends the upvote request on a pool thread. commentUp does
 * not set the local flag; setHasUp is a separate call.
 */
package com.garrenor.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrenor.yuexinba.YueApplication;

/**
 * 点评工具类
 */
public class CommentUtils
{

	//客户端本地点评存储文件名称
	private final static String COMMENT_LIST = "comment_up_list";

	/**
	 * 记录点评顶成功
	 * 
	 * @param account 帐号
	 * @param cId 点评ID
	 */
	public static void setHasUp(String account, String cId)
	{
		// The key joins account and comment ID with "_", so account "u1" and comment "123" give
		// "u1_123".
		setValueToPrefrences(account + "_" + cId, true);
	}

	/**
	 * 点评是否已经顶过
	 * 
	 * @param account 帐号
	 * @param cId 点评ID
	 * @return true:已经顶过,false:尚未顶过
	 */
	public static boolean isHasUp(String account, String cId)
	{
		return getValueFromPrefrences(account + "_" + cId, false);
	}

	private static boolean getValueFromPrefrences(String key, boolean defaultValue)
	{
		// Any failure while reading falls back to the default, so an unknown pair reads as not yet
		// upvoted.
		boolean result = defaultValue;
		Context context = YueApplication.getAppContext();
		try
		{
			SharedPreferences sharedPreferences = context.getSharedPreferences(COMMENT_LIST, Context.MODE_PRIVATE);
			result = sharedPreferences.getBoolean(key, defaultValue);
		} catch (Exception e)
		{
			result = defaultValue;
		}
		return result;
	}

	private static void setValueToPrefrences(String key, boolean value)
	{
		try
		{
			SharedPreferences.Editor localEditor = YueApplication.getAppContext().getSharedPreferences(COMMENT_LIST, Context.MODE_PRIVATE).edit();
			localEditor.putBoolean(key, value);
			// commit() writes synchronously. Any exception is dropped, leaving the flag unset.
			localEditor.commit();
		} catch (Exception e)
		{
		}
	}

	public static void commentUp(final String cId, final String bookId)
	{
		if (TextUtils.isEmpty(cId))
		{
			return;
		}

		ThreadPoolUtils.execute(new Runnable()
		{
			@Override
			public void run()
			{
				String url = UrlBuilder.getCommentUpUrl(cId, bookId);
				// An empty cId never reaches here. The response is only printed and does not
				// update the local flag.
				String result = HttpRequest.getResultForHttpGet(url, 3);
				System.out.println(result);
			}
		});
	}
}
