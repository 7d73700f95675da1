/*
 * Holds an error code and message, a list of NewThingsItem, a count, a more-available flag and a
 * needCacheData string, each with a plain getter and setter; nothing here checks or links the
 * values.
 */
package com.garrenor.data;

import java.util.ArrayList;

public class NewThingGroup {
	private int errCode;
	private String errMsg;
	/**
	 * Defaults to true, so a group whose setter is never called reports that more is available.
	 */
	private boolean hasMore = true;
	private int newCount;
	private ArrayList<NewThingsItem> dataList;
	private String needCacheData;


	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public int getNewCount() {
		return newCount;
	}

	public void setNewCount(int newCount) {
		this.newCount = newCount;
	}

	public ArrayList<NewThingsItem> getDataList() {
		return dataList;
	}

	public void setDataList(ArrayList<NewThingsItem> dataList) {
		this.dataList = dataList;
	}

	public String getNeedCacheData() {
		return needCacheData;
	}

	public void setNeedCacheData(String needCacheData) {
		this.needCacheData = needCacheData;
	}
}
