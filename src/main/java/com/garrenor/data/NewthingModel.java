/*
 * Sends feed actions to the server: like, unlike, comment, fetch and delete. Liking and deleting
 * each start a thread and ignore the response. Commenting also runs on a thread but reports its
 * outcome on the main thread. Fetching a single entry runs the request on the calling thread and
 * returns the parsed item or null.
 */
package com.garrenor.data;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.UrlBuilder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NewthingModel
{
	public static interface OnCommentReplyListener{
		public void onSuc();
		public void onFail();
	}
	
    public static void addLike(final String cId)
    {
    	newThingLike(cId, "add");
	}

    public static void calcelLike(final String cId)
    {
    	newThingLike(cId, "cancel");
	}
    
	/**
	 * mode is "add" or "cancel", passed into the URL builder; the response is discarded.
	 */
	private static void newThingLike(final String cid,final String mode) {
		new Thread()
		{
		    public void run()
		    {
		    	super.run();
		    	HttpRequest.getResultForHttpGet(UrlBuilder.getNewThingLikeUrl(cid,mode), 2);
		    }
		    
		}.start();
	}

	/**
	 * The account is read on the caller's thread; to_account is sent only when toAccount is
	 * non-empty.
	 */
	public static void postComment(final String id,final String toAccount,final String content,final OnCommentReplyListener listener)
	{
		final HashMap<String, String> map=new HashMap<String, String>();
		map.put("account", AppUtils.getAccount());
		map.put("id", id);
		map.put("content", content);
		
		if(!TextUtils.isEmpty(toAccount))
		{
			map.put("to_account", toAccount);
		}
		// Bound to the main looper, so the listener always runs on the UI thread even though the
		// request runs on a worker.
		final Handler handler=new Handler(Looper.getMainLooper());
		
		new Thread(){
			public void run()
			{
				super.run();
				String url=UrlBuilder.getPostNewThingComment();
				boolean success=false;
				String result=HttpRequest.sendPOSTRequestStr(url, map, 2);
				
				// Success requires a non-"failed" result that parses with errCode 0; since optInt
				// yields 0 for a missing key, a reply without errCode also counts as success.
				if(!"failed".equals(result))
				{
					try
					{
						JSONObject jsonobj=new JSONObject(result);
						int errCode=jsonobj.optInt("errCode");
						if(errCode==0)
						{
							success=true;
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				
				if(success){
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(listener!=null){
								listener.onSuc();
							}
						}
					});
				}else{
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(listener!=null){
								listener.onFail();
							}
						}
					});
				}
				
		    	
			}
		}.start();
	}
	
	/**
	 * Returns null for an empty id, a "failed" result, unparsable JSON or a nonzero errCode.
	 */
	public static NewThingsItem getFeedInfo(String id)
	{
		
		NewThingsItem mNewThingsItem=null;
		if(!TextUtils.isEmpty(id))
		{
			
			String url=UrlBuilder.getFeedInfoUrl(id);
			String result=HttpRequest.getResultForHttpGet(url, 3);
			
			if(!"failed".equals(result)){
				try
				{
					JSONObject jsonObj=new JSONObject(result);
					int errCode=jsonObj.optInt("errCode");
					
					if(errCode==0)
					{
						JSONObject jsonData=jsonObj.optJSONObject("data");
						mNewThingsItem=DataManager.parseFeedItem(jsonData);
					}
					
				} catch (JSONException e)
				{
					
					e.printStackTrace();
				}
			}
		}
		
		return mNewThingsItem;
	}

	
	/**
	 * Empty ids are ignored; otherwise the delete request runs on its own thread and its result is
	 * dropped.
	 */
	public static void delFeed(final String id) 
	{
		
		if(!TextUtils.isEmpty(id))
		{
			new Thread(){
				public void run()
				{
					super.run();
					
			    	HttpRequest.getResultForHttpGet(UrlBuilder.makeDelFeedUrl(id), 3);
				}
			}.start();
		}
	}
	
	
}
