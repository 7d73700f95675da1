/* Stand-in for the WeChat Android SDK (old package com.tencent.mm.sdk): no network, nothing is sent to WeChat. */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	int getWXAppSupportAPI();

	boolean sendReq(SendMessageToWX.Req req);
}
