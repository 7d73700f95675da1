/*
 * Formats a timestamp as today, yesterday or month-day text, dropping its last three characters.
 */
package com.garrenor.lib;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class UiUtils {
	
	public static String ShowTime(String Str_time) {
		String Out_result = "";
		if (Str_time != null) {
			Out_result = Str_time;
			int len = Out_result.length();
			// Only strings longer than 14 chars are reformatted; shorter ones are returned as
			// given, and null gives "".
			if(len > 14)
			{
				SimpleDateFormat sDateFormat;
				Calendar cal_yesterday = Calendar.getInstance();
				cal_yesterday.add(Calendar.DATE, -1);
				sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String today = sDateFormat.format(new java.util.Date());
				String yesterday = sDateFormat.format(cal_yesterday.getTime());
				String temp = Out_result.substring(0, 10); //year-month-day
				if (temp.equals(today)) { //today
					// For a 19-char "yyyy-MM-dd HH:mm:ss", substring(10, 16) yields " HH:mm", so
					// the seconds are dropped.
					Out_result = "今天" + Out_result.substring(10, len - 3);
				} else if (temp.equals(yesterday)) { //yesterday
					Out_result = "昨天" + Out_result.substring(10, len - 3);
				} else { //other 
					Out_result = Out_result.substring(5, len - 3);
				}
			}
		}
		return Out_result;
	}
	
}
