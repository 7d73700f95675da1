package com.norveza.app;

import android.content.Context;

import com.norveza.base.HandlerBase;
import com.norveza.common.XMLHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches one server reply and returns its items. Replies are XML; each item is one element whose
 * attributes carry its fields (the element name is given by the subclass).
 */
public abstract class AppBase<T> {
	private HandlerBase<T> handler;

	/** The item of one element, or null when the element is not an item. */
	protected abstract T item(String name, Attributes attributes);

	public HandlerBase<T> getHandler() {
		if (handler == null) {
			handler = new HandlerBase<T>() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					T t = item(qName.length() > 0 ? qName : localName, attributes);
					if (t != null) {
						list.add(t);
					}
				}
			};
		}
		return handler;
	}

	/** GET url and parse it with handler. */
	public List<T> getInfos(Context context, String url, HandlerBase<T> handler) throws IOException, SAXException {
		XMLHelper.doParse(context, handler, url);
		return handler.getParsedData();
	}

	/** POST params to url and parse the reply with handler. */
	public List<T> getInfos(Context context, String url, HandlerBase<T> handler,
			List<? extends NameValuePair> params) throws IOException, SAXException {
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		for (NameValuePair p : params) {
			pairs.add(new BasicNameValuePair(p.getName(), p.getValue()));
		}
		XMLHelper.doParse(context, handler, url, pairs);
		return handler.getParsedData();
	}
}
