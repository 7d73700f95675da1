/*
 * Maps the login reply's User element onto a LoginInfo, taking each field from the attribute of
 * the same name. Other elements give null, and AppBase's handler skips them.
 */
package com.norveza.app;

import com.norveza.beans.LoginInfo;

import org.xml.sax.Attributes;

/** The login reply: one &lt;User .../&gt; element whose attributes are LoginInfo's fields. */
public class LoginApp extends AppBase<LoginInfo> {

	@Override
	protected LoginInfo item(String name, Attributes a) {
		if (!"User".equals(name)) {
			return null;
		}
		LoginInfo info = new LoginInfo();
		// Each value is copied as a raw string, and an absent attribute leaves its field null, so
		// callers must check status before relying on the rest.
		info.setStatus(a.getValue("status"));
		info.setLastimei(a.getValue("lastimei"));
		info.setMessage(a.getValue("message"));
		info.setUid(a.getValue("uid"));
		info.setNickname(a.getValue("nickname"));
		info.setSession(a.getValue("session"));
		info.setMobile(a.getValue("mobile"));
		info.setEmail(a.getValue("email"));
		info.setNickname_qq(a.getValue("nickname_qq"));
		info.setNickname_sina(a.getValue("nickname_sina"));
		info.setNickname_renren(a.getValue("nickname_renren"));
		info.setTposid_qq(a.getValue("tposid_qq"));
		info.setTposid_sina(a.getValue("tposid_sina"));
		info.setTposid_renren(a.getValue("tposid_renren"));
		return info;
	}
}
