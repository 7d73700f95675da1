/*
 * Shares a web page link, with title, summary and thumbnail, to WeChat, either to a chat session
 * or to the timeline. share records the scene and listener, shows a wait indicator when an image
 * URL is set, and posts a prepare message to the handler. The handler starts prepareThumb, which
 * builds the thumbnail on a pool thread and calls shareWebPage from that thread. The worker
 * reports back through handler messages, which hide the wait indicator and, on failure, notify the
 * static listener. isInstallWeixin can be called on its own to check that WeChat is present and
 * new enough.
 */
package com.garrenor.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.zalratec.main.R;

import com.garrenor.lib.BitmapUtils;
import com.garrenor.lib.HttpDownloader;
import com.garrenor.lib.ThreadPoolUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXShareAPI extends ShareAPI {
	
    private static final String APP_ID = "YOUR_WX_APP_ID";
    /**
     * Static, so it is shared by every instance: each share call replaces it, and the handler
     * reads it when a thumbnail fails.
     */
    public static OnShareListener onShareListener = null;
    
    /**
     * 4 selects the chat-session scene; any other value selects the timeline (see shareWebPage).
     */
    private int shareType = 4;
    
    private static final int IMG_DATA_FINISH = 1;
    private static final int IMG_DATA_PREPARE = 2;
    private static final int IMG_DATA_FAILED = 3;
    /**
     * Written on the pool thread by prepareThumb and then read there; null after compression means
     * failure.
     */
    private byte[] imgData;
    private static final int TIMELINE_SUPPORTED_VERSION = 553779201;
    
    /**
     * Created with no explicit looper, so messages are handled on the thread that constructed this
     * object, which keeps showWait/hideWait off the pool thread.
     */
    private Handler handler = new Handler() {
    	
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);           
            switch (msg.what) {
            case IMG_DATA_PREPARE:
            	prepareThumb();
                break;
            case IMG_DATA_FINISH:
            	hideWait();
    			break;
    		case IMG_DATA_FAILED:
    			hideWait();
    			if (onShareListener != null) {
    				onShareListener.onShareFailed();
    			}
    			break;
    		default:
    			break;
            }
        }
        
    };

	public WXShareAPI(Activity activity) {
		super(activity);
	}
	
    public void share(int shareType, OnShareListener onShareListener) {
    	this.shareType = shareType;
    	WXShareAPI.onShareListener = onShareListener;
    	if (!TextUtils.isEmpty(imgUrl)) {
    		showWait();
    	}
    	// Sent even with an empty image URL; a null download then falls back to the app icon.
    	handler.sendEmptyMessage(IMG_DATA_PREPARE);
    }
    
    private void prepareThumb() {
    	ThreadPoolUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				// A null result switches to the bundled icon, and isPNG marks that fallback for
				// the byte conversion.
				Bitmap bmp = HttpDownloader.loadImageFromUrl(imgUrl);
				boolean isPNG = false;
				if (bmp == null) {
					bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon);
					isPNG = true;
				}
		    	if (bmp != null) {    		
		    		bmp = BitmapUtils.zoomOutBitmap(bmp, 32768);
		    		imgData = BitmapUtils.bmpToByteArray(bmp, true, isPNG);
		    	}
		    	if (imgData == null) {
		    		handler.sendEmptyMessage(IMG_DATA_FAILED);
		    	} else {
		    		// Runs on the pool thread, so FINISH is posted only after sendReq has
		    		// returned.
		    		shareWebPage(title, summary, jumpUrl, imgData);    
		    		handler.sendEmptyMessage(IMG_DATA_FINISH);
		    	}
			}
		});
    } 
    
    private void shareWebPage(String title, String summary, String jumpUrl, byte[] imgData) {

		// A new API object is created and registered for every share.
		IWXAPI mIWXApi = WXAPIFactory.createWXAPI(activity, APP_ID);
		mIWXApi.registerApp(APP_ID);

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = jumpUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = summary;
		msg.thumbData = imgData;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Tag is "webpage" followed by the current milliseconds, so two shares in different
		// milliseconds get distinct transactions.
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// Scene follows shareType: 4 gives a chat session, for example 5 gives the timeline.
		if (shareType == 4) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		mIWXApi.sendReq(req);
	}
    
    private String buildTransaction(final String type) {
        // With a null type the tag is the bare millisecond count.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

 	public static boolean isInstallWeixin(Context activity) {
 		IWXAPI mIWXApi = WXAPIFactory.createWXAPI(activity, APP_ID);
 		mIWXApi.registerApp(APP_ID);
 		// True only when WeChat is installed and reports a supported API level at least
 		// TIMELINE_SUPPORTED_VERSION.
 		return mIWXApi != null && mIWXApi.isWXAppInstalled() && mIWXApi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
 	}

}
