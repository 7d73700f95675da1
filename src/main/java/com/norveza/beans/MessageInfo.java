package com.norveza.beans;

/** One server message: a code, its text and, for activation, the mobile number. */
public class MessageInfo {
	private String code;
	private String message;
	private String mobile;

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMobile() {
		return mobile;
	}

}
