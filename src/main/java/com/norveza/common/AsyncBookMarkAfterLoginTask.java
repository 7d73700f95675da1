/*
 * Fetches the logged-in user's bookmarks after login, then closes the calling screen.
 * doInBackground signs the request with an MD5 of uid, key, sn, appid and a seconds timestamp, and
 * passes the parameters to SynMarkBagApp.synBookMark. When that succeeds, it starts
 * CheckMarksUpdateService with forceUpdate. onPostExecute then sets the refresh flag, returns
 * result 1 to the caller and dismisses the dialog.
 */
package com.norveza.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.norveza.app.SynMarkBagApp;
import com.norveza.base.ActivityBase;
import com.norveza.beans.UserInfo;
import com.norveza.refactoring.http.MyTask;
import com.norveza.service.CheckMarksUpdateService;
import com.sq.sdk.version.ConfigVersion;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AsyncBookMarkAfterLoginTask extends MyTask {
	private ActivityBase context;
	private ProgressDialog progressDialog;
	
	public AsyncBookMarkAfterLoginTask(Context context,
			ProgressDialog progressDialog) {
		super();
		// The cast requires an ActivityBase, because setResult and finish are called on it; any
		// other Context throws ClassCastException here.
		this.context = (ActivityBase)context;
		this.progressDialog = progressDialog;
	}
	
	// 后台执行
	protected void doInBackground() {
		// 下载书签
    	SynMarkBagApp app = new SynMarkBagApp(context);
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	// Whole seconds; the same string is both hashed and sent as timestamp, so the two values
    	// always agree.
    	long timestamp = System.currentTimeMillis() / 1000;
    	// md5_key = MD5(user_id + key + sn + appid + timestamp)
    	String uid = UserInfo.getInstance(context).getUid();
    	String norveza_chaping_key = "YOUR_CHAPING_KEY";
    	String sn = ConfigVersion.SN;
    	String appid = "1";
    	String times = timestamp + "";
		String md5_key = Util.MD5(uid + norveza_chaping_key + sn + appid
				+ times);
		
    	params.add(new BasicNameValuePair("act", "get"));
    	params.add(new BasicNameValuePair("sn", ConfigVersion.SN));
    	params.add(new BasicNameValuePair("user_id",uid ));
    	params.add(new BasicNameValuePair("timestamp",times));
    	params.add(new BasicNameValuePair("md5_key",md5_key));
    	params.add(new BasicNameValuePair("appid", appid));
    	try
    	{
    		app.synBookMark(params,UserInfo.getInstance(context).getUid());
    		// Reached only when synBookMark returns without throwing; a failure is printed and
    		// swallowed, and no service is started.
    		Intent service = new Intent(context,CheckMarksUpdateService.class);
    		service.putExtra("forceUpdate",true);
    		context.startService(service);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
	}
	
	protected void onPostExecute() {
		Config.isBindResumeRefresh = true;
		// Set before finish() so the result code reaches the calling activity.
		context.setResult(1);
		context.finish();
		try
		{
			// Any failure to dismiss, including a null dialog, is ignored.
			progressDialog.dismiss();
		}
		catch(Exception e)
		{
		}
	}

	protected void onPreExecute() {
	}

}
