/*
 * Maps the 601 to 611 XML parse error codes to user-facing strings, and reports each one through
 * NetErrorHandle. A single instance is created on first use and keeps the context it was given
 * then. getError takes the URL, content and server code from an ErrSAXException when one is
 * passed. It then sends a report tagged with the error code and returns the localized text for
 * that code.
 */
package com.norveza.common;

import android.content.Context;

import cn.zalratec.main.R;

import com.norveza.exception.ErrSAXException;
import com.norveza.tool.Utils;

import org.xml.sax.SAXException;

public class ErrorInfo {
	public static final int Error_Code_601 = 601;
	public static final int Error_Code_602 = 602;
	public static final int Error_Code_603 = 603;
	public static final int Error_Code_604 = 604;
	public static final int Error_Code_605 = 605;
	public static final int Error_Code_606 = 606;
	public static final int Error_Code_607 = 607;
	public static final int Error_Code_608 = 608;
	public static final int Error_Code_609 = 609;
	public static final int Error_Code_610 = 610;
	public static final int Error_Code_611 = 611;
	/**
	 * Lazy, unsynchronized singleton. The first caller's context is kept, and contexts passed
	 * later are ignored.
	 */
	private static ErrorInfo error = null;
	private Context context = null;

	private ErrorInfo(Context context) {
		this.context = context;
	}

	public static ErrorInfo getInstance(Context context) {
		if (error == null) {
			error = new ErrorInfo(context);
		}
		return error;
	}

	/**
	 * The message has the form "Exception 604:<content>" when code is "604". The url, the fixed
	 * category "saxxmlcount" and the code go along with it.
	 */
	private void sendErrorMsg(String url, String content, String code) {
		NetErrorHandle.sendXML(context, "Exception " + code + ":" + content,
				url, "saxxmlcount", code);
	}

	public String getError(int errorCode, SAXException e) {
		String url = "";
		String content = "";
		String code = "";
		// Any other exception type, or null, leaves url, content and code as empty strings in the
		// report.
		if (e != null && e instanceof ErrSAXException) {
			ErrSAXException exception = (ErrSAXException) e;
			url = Utils.isNull(exception.getErrUrl());
			content = Utils.isNull(exception.getContent());
			code = Utils.isNull(exception.getCode());
		}
		String error = "";
		switch (errorCode) {
		case Error_Code_601:
			sendErrorMsg(url, content, "601");
			error = context
					.getString(R.string.xml_parse_error_601);
			break;
		case Error_Code_602:
			sendErrorMsg(url, content, "602");
			error = context.getString(R.string.xml_parse_error_602);
			break;
		case Error_Code_603:
			sendErrorMsg(url, content, "603");
			error = context.getString(R.string.xml_parse_error_603);
			break;
		case Error_Code_604:
			sendErrorMsg(url, content, "604");

			// Code 604 shows the 606 text when the exception carried a non-empty server code, and
			// its own text otherwise.
			error = code.equals("") ? context
					.getString(R.string.xml_parse_error_604) : context
					.getString(R.string.xml_parse_error_606);
			break;
		case Error_Code_605:
			sendErrorMsg(url, content, "605");
			error = context.getString(R.string.xml_parse_error_605);
			break;
		case Error_Code_606:
			sendErrorMsg(url, content, "606");
			error = context.getString(R.string.xml_parse_error_606);
			break;
		case Error_Code_607:
			sendErrorMsg(url, content, "607");
			error = context.getString(R.string.xml_parse_error_607);
			break;
		case Error_Code_608:
			sendErrorMsg(url, content, "608");
			error = context.getString(R.string.xml_parse_error_608);
			break;
		case Error_Code_609:
			sendErrorMsg(url, content, "609");
			error = context.getString(R.string.xml_parse_error_609);
			break;
		case Error_Code_610:
			sendErrorMsg(url, content, "610");
			error = context.getString(R.string.xml_parse_error_610);
			break;
		case Error_Code_611:
			sendErrorMsg(url, content, "611");
			error = context.getString(R.string.xml_parse_error_611);
			break;
		// An unknown code sends no report and returns an empty string.
		default:
			break;
		}

		return error;
	}

}
