/*
 * Records failed server exchanges and sends them to the server in batches, gated by switches and
 * limits read from the "config" preferences. saveNetErrorInfo stores each network error in the
 * "neterror" preferences and counts it in "config"; once the count reaches the limit it joins all
 * stored records and hands them to sendInfos, which posts them through doParse on a background
 * task. sendXML keeps a per-key counter of bad XML replies and posts the XML content through
 * doParse when its own limit is reached. The static isExecuting flag lets only one network-error
 * save or upload run at a time.
 */
package com.norveza.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.norveza.refactoring.http.HttpManager;
import com.norveza.refactoring.http.MyTask;
import com.sq.sdk.log.Log4an;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 记录和保存服务器通信错误，当错误数达到限制，去提交错误到服务器
 * 正常的话，在提交成功后，再清空错误SharedPreferences
 * 记录开关和上限读取自config配置
 */
public class NetErrorHandle {

	/**
	 * Returns true as soon as execute returns, whatever the status code; it is false only when
	 * building or sending the request throws.
	 */
	public static boolean doParse(Context context,String url,List<BasicNameValuePair> params){
		boolean flag=false;
	      String urlStr= XMLHelper.getUrlStr(url, 0,context);
	    	Log4an.i("sendXML__doParse","send url="+urlStr);
	    	DefaultHttpClient httpClient = new DefaultHttpClient();
	    	try {
	            HttpPost httpPost = HttpManager.getHttpPostFromUrlStr(urlStr,context);
	            UrlEncodedFormEntity httpEntity = new UrlEncodedFormEntity(params,"UTF-8");
	            httpPost.setEntity(httpEntity);
	            HttpResponse httpResponse = httpClient.execute(httpPost);
	            StatusLine statusLine = httpResponse.getStatusLine();
	
	            int statusCode = statusLine.getStatusCode();
	            Log4an.i("======","send ok："+"code="+statusCode);
	            flag=true;
	    	} catch (Exception e) {
	    		Log4an.e("======","send failed");
	            e.printStackTrace();
	        } finally {
	            // Runs on both paths so each call's client releases its connections.
	            httpClient.getConnectionManager().shutdown();
	        }
	    	return flag;
	}
	
	
	/**标记，防止多个地方同时操作*/
	private static volatile boolean isExecuting=false;
	
	/**
	 * 保存连网错误信息，该方法判断SharedPreferences中的连网错误数据是否达到上传上限，然后决定是否上传。
	 * @param appContext ApplicationContext
	 * @param count 错误记录的键
	 * @param url 错误连接地址
	 * @param errorCode 错误代码，为空时记为"null"
	 */
	public static void saveNetErrorInfo(Context appContext, final String count,final String url,final String errorCode) {
		// The class lock plus isExecuting serialise callers; a call made while isExecuting is true
		// falls into the final else and only logs, so its error is dropped. Every path that sets
		// the flag clears it here, except the upload path, where sendInfos clears it after the
		// background post.
		synchronized (NetErrorHandle.class) {
			if(!isExecuting && appContext!=null &&!TextUtils.isEmpty(count) && !TextUtils.isEmpty(url)){
				isExecuting=true;
				final String errorcode=TextUtils.isEmpty(errorCode)?"null":errorCode;
				int isupload=0,upperlimit=10;
				ConnectivityManager cManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE); 
				NetworkInfo info = null;
				if (cManager != null) {
					info = cManager.getActiveNetworkInfo();
				}
				if (info != null && info.isAvailable()) {// 网络可用
					SharedPreferences sp = appContext.getApplicationContext().getSharedPreferences("neterror", Context.MODE_PRIVATE);
					final Editor editor = sp.edit();
					final SharedPreferences spf = appContext.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
					final Editor editorf = spf.edit();
					try{
						// If parsing fails, the defaults stay in place (0 and 10 if the first
						// parse fails, 10 if only the second does).
						isupload=Integer.parseInt(spf.getString("isupload", "0"));
						upperlimit=Integer.parseInt(spf.getString("upperlimit", "10"));
					}catch (NumberFormatException e) {
						e.printStackTrace();
					}
						// With uploading switched off, stored records and the counter are wiped
						// instead of kept, so nothing builds up.
						if(isupload==0){
							editor.clear().commit();
							editorf.putInt("neterror_times", 0).commit();
							isExecuting=false;
						}else{
						// Value format is seconds_errorcode_url; reusing a key overwrites its
						// earlier record, yet the counter below still grows.
						editor.putString(count, new StringBuilder(String.valueOf(System.currentTimeMillis()/1000)).toString()+"_"+errorcode+"_"+url).commit();	
						int times = spf.getInt("neterror_times", 0)+1;
						editorf.putInt("neterror_times", times).commit();
						Log4an.i("yhw_NetErrorHandle_saveNetInfo","error_net_info="+count+",error_num="+times+",upperlimit="+upperlimit);
							// Example: with upperlimit 3, the third saved error gives times=3 and
							// triggers the batch; earlier calls clear the flag and return.
							if(times>=upperlimit){
								final StringBuffer infos =new StringBuffer();
								final StringBuffer times_s =new StringBuffer();
								final StringBuffer urls =new StringBuffer();
								// Entries are joined with "_" and no trailing separator, since the
								// last entry takes the else branch. Two records k1="1200_404_u1"
								// and k2="1300_500_u2" give infos "k1:404_k2:500", times
								// "1200_1300" and urls "{u1}_{u2}".
								Iterator<? extends Entry<String, ?>> it = sp.getAll().entrySet().iterator();
								while(it.hasNext()){
									Entry<String, ?> entry = it.next();
									if(it.hasNext()){
										String[] temp=((String) entry.getValue()).split("_",3);
										infos.append(entry.getKey()+":"+temp[1]+"_");
										times_s.append(temp[0]+"_");
										urls.append("{"+temp[2]+"}"+"_");
									}else{
										String[] temp=((String) entry.getValue()).split("_",3);
										infos.append(entry.getKey()+":"+temp[1]);
										times_s.append(temp[0]);
										urls.append("{"+temp[2]+"}");
									}
								}
								sendInfos(appContext, infos.toString(),times_s.toString(),urls.toString(),editorf,editor);
								Log.e("infos", infos.toString());
							}else{
								isExecuting=false;
							}
						}
				} else {// 网络不可用
					Log4an.i("yhw_NetErrorHandle_saveNetErrorInfo", "net not isAvailable");
					isExecuting=false;
				}
			}else {
				Log4an.i("yhw_NetErrorHandle_saveNetErrorInfo", "包含空数据，不保存");
			}
		}
	}

	/**
	 * The editors come from the caller and are used on the background thread only after the post.
	 */
	private static void sendInfos(final Context context, final String infos,final String times,final String urls,final Editor editorf,final Editor editor) {
		Log4an.i("yhw_NetErrorHandle_sendInfos", "infos_length="+infos.length()+",times_length="+times.length()+",urls_length="+urls.length());
		Log4an.i("yhw_NetErrorHandle_sendInfos", "infos="+infos+",times="+times+",urls="+urls);
		MyTask.runInBackground(new Runnable() {
			public void run() {
				try {
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("error_net_info",infos));
					params.add(new BasicNameValuePair("error_net_time",times));
					params.add(new BasicNameValuePair("error_net_url",urls));
					// On success the records and counter are cleared. On failure they stay, so the
					// next saved error, whose count is still over the limit, starts another upload
					// with the full set.
					if(NetErrorHandle.doParse(context, Urls.getNetErroeSubmit(null),params)){
						editor.clear().commit();
						editorf.putInt("neterror_times", 0).commit();
						Log4an.i("yhw_NetErrorHandle_sendInfos", "连网错误信息发送：成功");
					}else{
						Log4an.i("yhw_NetErrorHandle_sendInfos", "连网错误信息发送：失败_失败");
					}
				} catch (Exception e) {
					Log4an.i("yhw_NetErrorHandle_sendInfos", "连网错误信息发送：失败_异常");
					e.printStackTrace();
				}finally{
					// Runs after success, failure or exception, reopening saveNetErrorInfo to
					// later calls.
					isExecuting=false;
				}
			}
		},true);
	}

	/**
	 * 保存以及上传xml错误信息，该方法判断SharedPreferences中的xml错误次数是否达到上限，然后决定是否上传。
	 * 达到上限时开始上传，并把CONFIG中的计数归0
	 * @param context 上下文
	 * @param xmlcontent 错误的xml数据
	 * @param urlStr 错误的地址
	 * @param saveKey 错误计数保存的键值
	 * @param errorcode 错误代码
	 */
	public static void sendXML(final Context context,final String xmlcontent,final String urlStr,String saveKey,final String errorcode) {
		SharedPreferences spf = context.getApplicationContext().getSharedPreferences("config",Context.MODE_PRIVATE);
		// The counter is raised and saved before the URL check, so calls with an empty URL still
		// count.
		int count = spf.getInt(saveKey,0);
		Editor editor = spf.edit();
		
		editor.putInt(saveKey, ++count);
		editor.commit();

		if (!TextUtils.isEmpty(urlStr)) {
			boolean isxmlupload=false;
			int xmlupperlimit=5;
			isxmlupload="1".equals(spf.getString("isxmlupload", "0"));
			if(isxmlupload){//如果需要上传
				try{
					// The "0" default makes a missing setting parse to 0, which the check below
					// treats as never upload; the initial 5 survives only if parsing throws.
					xmlupperlimit=Integer.parseInt(spf.getString("xmlupperlimit", "0"));//如果没获取到，默认是0，就不需要上传
				}catch (Exception e) {
					e.printStackTrace();
				}
				Log4an.i("yhw_NetErrorHandle_sendXML", "xmlupperlimit= "+xmlupperlimit);
				// Example: with xmlupperlimit 3, the third counted error schedules the upload and
				// the counter drops back to 0.
				if(xmlupperlimit>0 && count>=xmlupperlimit){
					//如果达到上传上限，开始上传数据
					MyTask.runInBackground(new Runnable() {
						public void run() {
							try {
								String currentTime = new StringBuilder(String.valueOf(System.currentTimeMillis()/1000)).toString();
								
								List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								params.add(new BasicNameValuePair("error_xml_url",urlStr));
								params.add(new BasicNameValuePair("error_xml_time",currentTime));
								params.add(new BasicNameValuePair("error_xml_info",xmlcontent));
								
								Log4an.e("sendXML__errorinfo", "time = "+currentTime+"__length = "+xmlcontent.length()+"__errorURL: "+urlStr);
								NetErrorHandle.doParse(context, Urls.getNetErroeSubmit(errorcode), params);
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					},true);
					
					// Runs on the calling thread right after scheduling, so the counter resets
					// whether or not the background post succeeds.
					editor.putInt(saveKey,0).commit();
				}
			}
		}
	}

}
