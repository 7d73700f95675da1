/* Stand-in for the WeChat Android SDK (old package com.tencent.mm.sdk): no network, nothing is sent to WeChat. */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	public WXWebpageObject mediaObject;

	public WXMediaMessage(WXWebpageObject object) {
		this.mediaObject = object;
	}
}
