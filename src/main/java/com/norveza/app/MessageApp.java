/*
 * Each Message element becomes a MessageInfo with its code, text and mobile number. The subclasses
 * add nothing and reuse this mapping.
 */
package com.norveza.app;

import com.norveza.beans.MessageInfo;

import org.xml.sax.Attributes;

/** A reply of &lt;Message code="" message="" mobile=""/&gt; items. */
abstract class MessageApp extends AppBase<MessageInfo> {

	@Override
	protected MessageInfo item(String name, Attributes a) {
		if (!"Message".equals(name)) {
			return null;
		}
		MessageInfo info = new MessageInfo();
		info.setCode(a.getValue("code"));
		info.setMessage(a.getValue("message"));
		info.setMobile(a.getValue("mobile"));
		return info;
	}
}
