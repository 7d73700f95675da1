/* Stand-in for the Adwo ad SDK: no network, no real ads; it shows a plain ad of its own (a title and a blank image) and calls its listeners back. */
package com.sixth.adwoad;

public class ErrorCode {
	private final int errorCode;
	private final String errorString;

	public ErrorCode(int errorCode, String errorString) {
		this.errorCode = errorCode;
		this.errorString = errorString;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorString() {
		return errorString;
	}
}
