package com.norveza.base;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A SAX handler that collects one item per element of interest. The list is cleared at each new
 * document, so one handler can be reused and getParsedData holds the last document's items only.
 */
public class HandlerBase<T> extends DefaultHandler {
	protected List<T> list = new ArrayList<T>();

	@Override
	public void startDocument() throws SAXException {
		list = new ArrayList<T>();
	}

	public List<T> getParsedData() {
		return list;
	}
}
