/*
 * Holds the 1xxx error codes for network, local IO and data failures.
 */
package com.garrenor.lib;

public class ErrorCode
{
	/**
	 * 1xxx
	 * 
	 * 网络、本地IO、数据[1001 1002 1003]
	 */
	public static int NET_ERROR = 1001;
	public static int LOCAL_IO_ERROR = 1002;
	public static int DATA_ERROR = 1003;

}
