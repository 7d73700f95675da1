package com.norveza.app;

import org.xml.sax.Attributes;

import java.util.HashMap;
import java.util.Map;

/** The guest account given at start: one &lt;User userid session nickname gender/&gt; element. */
public class MainLoadingApp extends AppBase<Map<String, String>> {

	@Override
	protected Map<String, String> item(String name, Attributes a) {
		if (!"User".equals(name)) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		for (String key : new String[] { "userid", "session", "nickname", "gender" }) {
			map.put(key, a.getValue(key));
		}
		return map;
	}
}
