/*
 * Sends HTTP GET and POST requests and returns the response body as a string, or REQUEST_FAILED
 * ("failed") when no attempt got a 200 reply. Every request method runs the same retry loop: stop
 * on success, wait 500 ms and retry while a network is available, and stop at once when none is,
 * calling NetTip. NetTip shares the static listener and lastTipTime with setNetExceptionListener,
 * so the listener fires at most once an hour across all callers. fetchFromUrl puts an FsCache
 * lookup before and after that loop.
 */
package com.garrenor.lib;

import android.content.Context;

import com.garrenor.yuexinba.YueApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequest {
	private static final String TAG = "HttpRequest";
	public static final String REQUEST_FAILED = "failed";
	/**
	 * In milliseconds; the POST uses connectTimeOut for both its connect and socket timeouts,
	 * while the GET methods use readTimeOut for reads.
	 */
	private static int connectTimeOut = 4000;
	private static int readTimeOut = 5000;
	/**
	 * Epoch milliseconds of the last shown tip; starting at zero lets the first NetTip fire.
	 */
	private static long lastTipTime=0;
	private static NetExceptionListener listener=null;

	// POST请求
	public static String sendPOSTRequestStr(String path,
			Map<String, String> params,int retryTimes){
		return sendPOSTRequestStr(path,params,retryTimes,true);
	}
	/**
	 * A retryTimes of zero or less skips the loop and returns "failed".
	 * UnsupportedEncodingException and IllegalStateException end the loop without retry, while an
	 * IOException or a non-200 status goes through the retry rules. A body that is exactly
	 * "failed" is also treated as a failure.
	 */
	public static String sendPOSTRequestStr(String path,
			Map<String, String> params,int retryTimes,boolean tip) {

		List<NameValuePair> pair = new ArrayList<NameValuePair>();
		if (params != null && !params.isEmpty()) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				pair.add(new BasicNameValuePair(entry.getKey(), entry
						.getValue()));
			}
		}
		String result = "failed";
		int i=0;
		while(i<retryTimes)
		{
			DefaultHttpClient dhc = null;
			try {
				UrlEncodedFormEntity uee = new UrlEncodedFormEntity(pair, "utf-8");
				HttpPost post = new HttpPost(path); // 请求
				post.setEntity(uee);
	
				HttpParams httpParameters = new BasicHttpParams();
				// 设置连接超时和 Socket 超时
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						connectTimeOut);
				HttpConnectionParams.setSoTimeout(httpParameters, connectTimeOut);
				dhc = new DefaultHttpClient(httpParameters);
				HttpResponse response = dhc.execute(post); // 获取响应
	
				// 如果服务器成功地返回响应
				if (response.getStatusLine().getStatusCode() == 200) {
					result = Stream2String(response.getEntity().getContent(), "UTF-8"); // 获得响应信息
				}
	
				// Shut down here and nulled so the finally block does not repeat it; when an
				// exception skips this, finally does the shutdown.
				dhc.getConnectionManager().shutdown();
				dhc = null;
	
			} catch (UnsupportedEncodingException e) {
				Mlog.e(TAG, "url:" + path + " " + e.toString());
				break;
	
			} catch (IllegalStateException e) {
				Mlog.e(TAG, "url:" + path + " " + e.toString());
				break;
	
			} catch (IOException e) {
				Mlog.e(TAG, "url:" + path + " " + e.toString());
			} finally {
				if (dhc != null) {
					dhc.getConnectionManager().shutdown();
				}
			}
			if(result.equals(REQUEST_FAILED)==false)
			{
				break;
			}else if(isNetException()==false){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				if(tip)
				{
					NetTip();
				}
				break;
			}
			i++;
		}
		return result;
	}
	public static String getResultForHttpGet(String url,int retryTimes) {
		return getResultForHttpGet(url,retryTimes,true);
	}
	/**
	 * Same retry rules as the POST. Each attempt opens a new connection; the previous one is
	 * closed before a retry and the last one after the loop.
	 */
	public static String getResultForHttpGet(String url,int retryTimes,boolean tip) {
		String result = REQUEST_FAILED;
		InputStream localInputStream = null;
		HttpURLConnection localHttpURLConnection=null;
		int i = 0;
		while (i < retryTimes) {
			// Releases the previous attempt's stream and connection; both are null on the first
			// pass.
			closeQuietly(localInputStream, localHttpURLConnection);
			try {

				URL url_path = new URL(url);
				localHttpURLConnection = (HttpURLConnection) url_path
						.openConnection();
				localHttpURLConnection.setConnectTimeout(connectTimeOut);
				localHttpURLConnection.setReadTimeout(readTimeOut);
				localHttpURLConnection.setRequestProperty("If-Modified-Since",
						"0");
				localHttpURLConnection.connect();// 连接指定地址
				localInputStream = localHttpURLConnection.getInputStream(); // 接收数据
				// HttpURLConnection throws IOException from getInputStream for error statuses, so
				// this check mostly filters other non-200 codes such as 204 or redirects.
				if (localHttpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					result = Stream2String(localInputStream, "UTF-8"); // 获得响应信息
				}
			} catch (MalformedURLException e) {
				Mlog.e(TAG, "url:" + url + " " + e.toString());
			} catch (IOException e) {
				Mlog.e(TAG, "url:" + url + " " + e.toString());
			}
			if (result.equals(REQUEST_FAILED) == false) {
				break;
			}
			 else if (isNetException() == false) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				if (tip) {
					NetTip();
				}
				break;
			}
			i++;
		}
		
		try {
			if(localInputStream!=null)
			{
				localInputStream.close();
			}
			if(localHttpURLConnection!=null)
			{
				localHttpURLConnection.disconnect();
			}
		} catch (Exception e) {
		}
		
		return result;
	}
	/**
	 * Differs from getResultForHttpGet in decoding the body as GBK, sending no If-Modified-Since
	 * header and always calling NetTip when the network is down.
	 */
	public static String getResultForHttpGet2(String url,int retryTimes) {
		String result = REQUEST_FAILED;
		InputStream localInputStream = null;
		HttpURLConnection localHttpURLConnection=null;
		for (int i = 0; i < retryTimes; i++) {
			closeQuietly(localInputStream, localHttpURLConnection);
			try {

				URL url_path = new URL(url);
				localHttpURLConnection = (HttpURLConnection) url_path
						.openConnection();
				localHttpURLConnection.setConnectTimeout(connectTimeOut);
				localHttpURLConnection.setReadTimeout(readTimeOut);
				localHttpURLConnection.connect();// 连接指定地址
				localInputStream = localHttpURLConnection.getInputStream(); // 接收数据
				if (localHttpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					result = Stream2String(localInputStream, "GBK"); // 获得响应信息
				}
			} catch (MalformedURLException e) {
				Mlog.e(TAG, "url:" + url + " " + e.toString());
			} catch (IOException e) {
				Mlog.e(TAG, "url:" + url + " " + e.toString());
			}
			if (result.equals(REQUEST_FAILED) == false) {
				break;
			}
			if (isNetException()) {
				NetTip();
				break;
			} else {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		try {
			if(localInputStream!=null)
			{
				localInputStream.close();
			}
			if(localHttpURLConnection!=null)
			{
				localHttpURLConnection.disconnect();
			}
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * An expireTime of zero bypasses the cache on both sides. Otherwise a cached entry that
	 * hasValidCache accepts for expireTime and that passes isValidString is returned with no
	 * network access. If every attempt fails, an entry accepted by the one-argument hasValidCache
	 * is returned instead of "failed". When the array is non-empty, isFromNet[0] reports whether
	 * the result came from the network.
	 */
	public static String fetchFromUrl(String url,int retryTimes,long expireTime,boolean tip,boolean []isFromNet) {
		
		// Set first so a failed fetch with no cache fallback still reports true.
		if(isFromNet!=null&&isFromNet.length>0){
			isFromNet[0]=true;
		}
		String result = REQUEST_FAILED;
		if(expireTime!=0){
			if(FsCache.getInstance().hasValidCache(url,expireTime)){
				result=FsCache.getInstance().get(url);
				if(FsCache.isValidString(result)){
					if(isFromNet!=null&&isFromNet.length>0){
						isFromNet[0]=false;
					}
					return result;
				}
			}
		}
		InputStream localInputStream = null;
		HttpURLConnection localHttpURLConnection=null;
		int i = 0;
		while (i < retryTimes) {
			closeQuietly(localInputStream, localHttpURLConnection);
			try {

				URL url_path = new URL(url);
				localHttpURLConnection = (HttpURLConnection) url_path
						.openConnection();
				localHttpURLConnection.setConnectTimeout(connectTimeOut);
				localHttpURLConnection.setReadTimeout(readTimeOut);
				localHttpURLConnection.setRequestProperty("If-Modified-Since",
						"0");
				localHttpURLConnection.connect();// 连接指定地址
				localInputStream = localHttpURLConnection.getInputStream(); // 接收数据
				if (localHttpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					result = Stream2String(localInputStream, "UTF-8"); // 获得响应信息
				}
			} catch (MalformedURLException e) {
				Mlog.e(TAG, "url:" + url + " " + e.toString());
			} catch (IOException e) {
				Mlog.e(TAG, "url:" + url + " " + e.toString());
			}
			if (result.equals(REQUEST_FAILED) == false) {
				break;
			}
			 else if (isNetException() == false) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				if (tip) {
					NetTip();
				}
				break;
			}
			i++;
		}
		
		try {
			if(localInputStream!=null)
			{
				localInputStream.close();
			}
			if(localHttpURLConnection!=null)
			{
				localHttpURLConnection.disconnect();
			}
		} catch (Exception e) {
		}
		if(result.equals(REQUEST_FAILED)&&expireTime!=0)
		{
			if(FsCache.getInstance().hasValidCache(url)){
				String temp=FsCache.getInstance().get(url);
				if(FsCache.isValidString(temp)){
					if(isFromNet!=null&&isFromNet.length>0){
						isFromNet[0]=false;
					}
					result=temp;
				}
			}
			
		}
		return result;
	}
	/**
	 * Reads line by line and appends "\n" to each line, so "a\r\nb" becomes "a\nb\n". An unknown
	 * charset returns "failed". A read error is printed and the text read so far is returned.
	 * After a full read both the reader and the given stream are closed.
	 */
	private static String Stream2String(InputStream inputStream, String charset) {
		String line;
		StringBuilder sb = new StringBuilder();
		int errCode = -1;
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(
					inputStream, charset));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			errCode = 1;
		}
		try {
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line + "\n");
			}
			bufferedReader.close();
			inputStream.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return errCode == 1 ? REQUEST_FAILED : sb.toString();
	}
	public static void NetTip()
	{
		long now=System.currentTimeMillis();
		// 60*60*1000 = 3,600,000 ms, one hour; lastTipTime is updated even when no listener is
		// set.
		if(now-lastTipTime>60*60*1000)
		{
			lastTipTime=now;
			if(listener!=null)
			{
				listener.onShow();
			}
		}
	}
	public static void setNetExceptionListener(NetExceptionListener exlistener)
	{
		listener=exlistener;
	}
	private static void closeQuietly(InputStream in, HttpURLConnection conn)
	{
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
		if (conn != null) {
			conn.disconnect();
		}
	}
	/**
	 * True only when an app context exists and AndroidNetworkUtils reports no available network; a
	 * missing context gives false, which callers treat as a reason to retry.
	 */
	public static boolean isNetException()
	{
		Context context=YueApplication.getAppContext();
		if(context==null)
		{
			return false;
		}
		if(AndroidNetworkUtils.isNetworkAvailable(context))
		{
			return false;
		}
		return true;
	}
}
