package com.norveza.exception;

import org.xml.sax.SAXException;

/** A reply that could not be parsed, with its URL, its text and an error code (606: not XML). */
public class ErrSAXException extends SAXException {
	private static final long serialVersionUID = 1L;
	private String errUrl;
	private String content;
	private String code;

	public ErrSAXException() {
		super();
	}

	public String getErrUrl() {
		return errUrl;
	}

	public void setErrUrl(String errUrl) {
		this.errUrl = errUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
