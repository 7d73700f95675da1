/*
 * Turns "yyyy-MM-dd HH:mm:ss"-style timestamp strings into shorter display labels, and computes an
 * age from a birthday. Three variants share cached year, today and yesterday strings filled by
 * checkTime. Each one relies on fixed character positions: 0-4 for the year, 0-10 for the date and
 * 11-16 for hours and minutes.
 */
package com.garrenor.lib;

import cn.zalratec.main.R;

import com.garrenor.yuexinba.YueApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeUtils {

	/**
	 * Cached values shared by the formatters below; they stay unset until checkTime runs.
	 */
	private static String gyear = null;
	private static String gtoday = null;
	private static String gyesterday = null;
	
	/**
	 * Computes the values only while any of them is null, so later calls reuse the first result.
	 */
	public static void checkTime() {
		if (gyear == null || gtoday == null || gyesterday == null) {
			Calendar cal_yesterday = Calendar.getInstance();
			cal_yesterday.add(Calendar.DATE, -1);
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			gtoday = sDateFormat.format(new java.util.Date());
			gyesterday = sDateFormat.format(cal_yesterday.getTime());
			SimpleDateFormat syDateFormat = new SimpleDateFormat("yyyy");
			gyear = syDateFormat.format(new java.util.Date());
		}
	}
	
	/**
	 * Inputs of at least 16 chars become "yyyy-MM-dd" for another year, or "MM-dd" for this year.
	 * Shorter strings are returned unchanged, and null gives "".
	 */
	public static String formatTime2(String time) {
		String result = null;
		if (time == null) {
			result = "";
		} else {
			if(time != null && time.length() >= 16)
			{
				checkTime();
				
				String year = time.substring(0, 4); //year
				String date = time.substring(0, 10); //year-month-day
				if(!year.equals(gyear))
					result = time.substring(0, 10);
				else
					result = time.substring(5, 10);
			} else {
				result = time;
			}
		}
		
		return result;
	}
	
	/**
	 * Adds relative labels for today, a yesterday resource label, "MM-dd HH:mm" for other days
	 * this year, and "yyyy-MM-dd HH:mm" for other years.
	 */
	public static String formatTime(String time) {
		String result = null;
		if (time == null) {
			result = "";
		} else {
			if(time != null && time.length() >= 16)
			{
				checkTime();
				
				String year = time.substring(0, 4); //year
				String date = time.substring(0, 10); //year-month-day
				if(!year.equals(gyear))
					result = time.substring(0, 16);
				else if (date.equals(gtoday)) { //today
					String str_hour = time.substring(11, 13);
					String str_minute = time.substring(14, 16);
					int hour = Integer.parseInt(str_hour);
					int minute = Integer.parseInt(str_minute);
	
					SimpleDateFormat sDateFormat2 = new SimpleDateFormat("HH:mm:ss");
					String current_time = sDateFormat2.format(new java.util.Date());
					
					int c_hour =Integer.parseInt(current_time.substring(0, 2));
					int c_minute = Integer.parseInt(current_time.substring(3, 5));
					
					// Minutes since the timestamp, within today: 10:20 stamped and 12:05 now gives
					// 725 - 620 = 105, shown as 105/60 = 1 hour ago. Zero or negative means "just
					// now", and above 600 minutes the clock time is shown.
					int interval_time = (c_hour * 60 + c_minute) - (hour * 60 + minute);
					if(interval_time <= 0)
						result = "刚刚";
					else if(interval_time < 60 && interval_time > 0)
						result = interval_time + "分钟前";
					else if(interval_time <= 600)
						result = interval_time / 60 + "小时前";
					else
						result = "今天" + "  " + time.substring(11, 16);
				} else if (date.equals(gyesterday)) { //yesterday
					result = YueApplication.getAppContext().getResources().getString(R.string.yestoday) + " " + time.substring(11, 16); 
				} else { //other 
					result = time.substring(5, 16);
				}
			} else {
				result = time;
			}
		}
		
		return result;
	}

	public static String getNowTime() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = sDateFormat.format(new java.util.Date());
		return time;
	}
	
	/**
	 * Whole years from "yyyy-MM-dd"; null, malformed or future input gives 0. Born month 6 day 15,
	 * 24 years back, today month 6 day 14: the birthday is not yet reached, so 23.
	 */
	public static int campurateAge(String birthday) {
		int ret = 0;
		if(birthday != null) {
			int bYear=0; 
			int bMonth=0;
			int bDay=0;
			try {
				String[] days = birthday.split("-"); 
				// If the split fails, bMonth stays 0 and the guard below leaves the result 0.
				// Non-numeric parts throw, and the exception is caught at the end.
				if(days != null && days.length == 3){
					String year = days[0]; 
					String month = days[1]; 
					String day = days[2]; 
					bYear = Integer.parseInt(year);
					bMonth = Integer.parseInt(month);
					bDay = Integer.parseInt(day);
				}
				
				int nYear = 0;
				int nMonth = 0;
				int nDay = 0;
				
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String time = sDateFormat.format(new java.util.Date());
				days = time.split("-"); 
				if(days != null && days.length == 3){
					String year = days[0]; 
					String month = days[1]; 
					String day = days[2]; 
					nYear = Integer.parseInt(year);
					nMonth = Integer.parseInt(month);
					nDay = Integer.parseInt(day);
				}
				
				// whole years, one less while this year's birthday is still ahead
				if(nYear > 0 && bMonth > 0) {
					int age = nYear - bYear;
					if(nMonth < bMonth || (nMonth == bMonth && nDay < bDay)) {
						age--;
					}
					if(age < 0) {
						age = 0;
					}
					ret = age;
				}
			} catch (Exception e) {
			} 
		}
		return ret;
	}
	
	/**
	 * Unlike the other formatters, null input returns null. For today the result keeps the leading
	 * space of substring(10, 16), " HH:mm".
	 */
	public static String FormatChatTime(String strTime) {
		String time = null;
		if (strTime != null) {
			time = strTime;
			if(time != null && time.length() >= 16)
			{
				checkTime();
				
				String year = time.substring(0, 4); //year
				if(!year.equals(gyear))
					time = time.substring(0, 16);
				else {
					String temp = time.substring(0, 10); //year-month-day
					if (temp.equals(gtoday)) { //today
						time = time.substring(10, 16);
					} else if (temp.equals(gyesterday)) { //yesterday
						time = "昨天" + time.substring(10, 16);
					} else { //other 
						time = time.substring(5, 16);
					}
				}
			}
		}
		
		return time;
	}
}
