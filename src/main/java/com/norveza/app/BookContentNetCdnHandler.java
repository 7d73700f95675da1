/*
 * Gathers the text of each Content element as one string. startElement opens a buffer, characters
 * appends to it only while it is open, and endElement adds the text to the list and closes the
 * buffer, so text outside Content is dropped.
 */
package com.norveza.app;

import android.content.Context;

import com.norveza.base.HandlerBase;

import org.xml.sax.Attributes;

/** A chapter's text from the CDN: the content of the &lt;Content&gt; element, one string. */
public class BookContentNetCdnHandler extends HandlerBase<String> {
	/**
	 * Null between elements and non-null only while inside a Content element.
	 */
	private StringBuilder text;

	public BookContentNetCdnHandler(Context context) {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes a) {
		if ("Content".equals(qName.length() > 0 ? qName : localName)) {
			text = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (text != null && "Content".equals(qName.length() > 0 ? qName : localName)) {
			list.add(text.toString());
			text = null;
		}
	}
}
