/* Stand-in for the WeChat Android SDK (old package com.tencent.mm.sdk): no network, nothing is sent to WeChat. */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
	public String webpageUrl;
}
