package com.norveza.refactoring.http;

/**
 * Fallback hosts for the retries: SERVER_IPS[0][try][server], try 1 and 2, server 0 api, 1 api2,
 * 2 account, 3 api3 (the order of XMLHelper.getUrlStr). The stored "standby_server*" preferences
 * take precedence.
 */
public class UrlManager {
	public static String[][][] SERVER_IPS = {
			{
					{ "api.bookhost.example", "api2.bookhost.example", "account.bookhost.example", "api3.bookhost.example" },
					{ "api-b1.bookhost.example", "api2-b1.bookhost.example", "account-b1.bookhost.example", "api3-b1.bookhost.example" },
					{ "api-b2.bookhost.example", "api2-b2.bookhost.example", "account-b2.bookhost.example", "api3-b2.bookhost.example" } } };
}
