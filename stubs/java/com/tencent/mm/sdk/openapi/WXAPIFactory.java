/* Stand-in for the WeChat Android SDK (old package com.tencent.mm.sdk): no network, nothing is sent to WeChat. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/** The API reports WeChat as installed with timeline support and accepts every request, keeping it in {@link #sent}. */
public class WXAPIFactory {
	/** The requests sent, in order. */
	public static final java.util.List<SendMessageToWX.Req> sent = new java.util.ArrayList<SendMessageToWX.Req>();
	private static final int SUPPORT_API = 553779201;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public int getWXAppSupportAPI() {
				return SUPPORT_API;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				if (req != null && req.message != null) {
					sent.add(req);
					return true;
				}
				return false;
			}
		};
	}
}
