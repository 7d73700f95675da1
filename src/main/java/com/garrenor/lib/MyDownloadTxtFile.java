/*
 * Worker thread that downloads one text file to the path FileUtils.getTxtPath derives from its
 * URL, then reports the outcome to an optional RetListener on this thread. Any result other than
 * -1, including an already existing file, is reported as downloaded with the file size in bytes
 * cast to int.
 */
package com.garrenor.lib;

import java.io.File;

public class MyDownloadTxtFile extends Thread{
	private String bookid;
	private int txt_order;
	private String txt_url;
	private RetListener listener=null;
	
	public MyDownloadTxtFile(String bookid,int txt_order,String txt_url)
	{
		this.bookid=bookid;
		this.txt_order=txt_order;
		this.txt_url=txt_url;
	}
	
	/**
	 * Call before start(); without a listener the download still runs but its outcome goes
	 * unreported.
	 */
	public void setRetListener(RetListener listener)
	{
		this.listener=listener;
	}
	
	public interface RetListener
	{
		void downloaded(String bookid,int txt_order,int length);
		void downloadError();
	}
	
	@Override
	public void run() {
		super.run();
		HttpDownloader mDownloader = new HttpDownloader();
		int error = mDownloader.downTextFile(txt_url,
				FileUtils.getTxtPath(txt_url));

		if (error == -1) {
			if(listener!=null)
			{
				listener.downloadError();
			}
		} else {
			if(listener!=null)
			{
				File f = new File(FileUtils.getTxtPath(txt_url));
				long size=f.length();
				listener.downloaded(bookid, txt_order, (int) size);
			}
		}
	}
	
}
