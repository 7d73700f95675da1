/*
 * Shows a browsable list of folders and of files whose lower-cased extension, dot included, equals
 * the given suffix, and can also search a folder tree for such files. Browsing fills list_temp2
 * and searching fills list_temp; each then posts a Handler message that copies the staged items
 * into list, the list the adapter shows. Tapping a parent or folder entry changes path and relists
 * it. Tapping a matching file flips its state and reports it to the listener.
 */
package com.garrenor.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.yuexinba.DBHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileSelectView2 extends ListView implements // 文件选择类
		AdapterView.OnItemClickListener {

	public static final String sFolder = ".";
	public static final String sParent = "..";
	public static final String sEmpty = "";
	private static final String sOnErrorMsg = "禁止进入该目录";
	/**
	 * While path equals sRoot no parent entry is added, so the list offers nothing above this
	 * directory.
	 */
	private String sRoot = "/"; // 根目录
	private String path = "/"; // 当前目录
	/**
	 * Compared with getSuffix output, which keeps the dot, so a value like ".txt" is expected; the
	 * constructor turns null into the empty string.
	 */
	private String suffix = null; // 文件后缀名
	private ArrayList<FileSelectItem> list = null; // 文件列表
	/**
	 * Holds search hits. The worker thread writes it and the UI thread drains it, both under
	 * lock2.
	 */
	private ArrayList<FileSelectItem> list_temp = null; // 文件列表
	/**
	 * Holds one directory listing; handler_update_ui replaces the contents of list with it and
	 * then empties it.
	 */
	private ArrayList<FileSelectItem> list_temp2 = null; // 文件列表
	private Context context = null;
	private FileSelectView.FileSelectListener listener = null;
	private ProgressDialog progressDialog = null;
	private FileSelectAdapter adapter = null;
	private Object lock=null;
	private Object lock2=null;
	private DBHelper helper=null;
	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the view.
	 */
	private Handler handler_update_ui=new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			synchronized(lock)
			{
				 list.clear();
		         list.addAll(list_temp2);
		         list_temp2.clear();
		         // The first update creates the adapter over list itself; later updates change
		         // that same list and only notify.
		         if(adapter==null)
		         {
		        	 adapter = new FileSelectAdapter (list, context);
		        	 setAdapter(adapter);
		        	 
		         }
		         else
		         {
		        	 FileSelectView2.this.setVisibility(View.INVISIBLE);
		        	 adapter.notifyDataSetChanged();
		        	 FileSelectView2.this.setVisibility(View.VISIBLE); 
		         }
			}
			
		}
	};
	private Handler handler_update_ui2=new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			synchronized(lock2)
			{
				// Appends rather than replaces, so each searched folder's hits build up as
				// separate sorted batches.
				list.addAll(list_temp); 
		        
				list_temp.clear();
			 
				if(adapter==null)
		         {
		        	 adapter = new FileSelectAdapter (list, context);
		        	 setAdapter(adapter);
		        	 
		         }
		         else
		         {
		        	 FileSelectView2.this.setVisibility(View.INVISIBLE);
		        	 adapter.notifyDataSetChanged();
		        	 FileSelectView2.this.setVisibility(View.VISIBLE); 
		         }
			}
		}
	};
	/**
	 * Lets the search worker close the progress dialog on the handler's thread.
	 */
	private Handler Handler_dismiss_dialog=new Handler()
	{
		public void handleMessage(Message msg)
		{
			super .handleMessage(msg);
			if(progressDialog!=null)
			{
				progressDialog.dismiss();
			}
		}
	};
	public FileSelectView2(Context context, String root,    // 文件选择界面
			String suffix) {
		super(context);
		this.context = context;
		this.sRoot = root;
		this.path = sRoot;
		// Both lookups check for a null helper; with no helper every file keeps state 0.
		helper=DBHelper.getInstance();
		list_temp=new ArrayList<FileSelectItem>();
		list_temp2=new ArrayList<FileSelectItem>();
		lock=new Object();
		lock2=new Object();
		setOnItemClickListener(this);
		// Lower-cased once here because each comparison also lower-cases the file's extension,
		// e.g. ".TXT" becomes ".txt" and matches "Book.TxT".
		this.suffix = (suffix == null ? sEmpty : suffix.toLowerCase());
		list = new ArrayList<FileSelectItem>();
		// Runs before a listener can be set, so the first listing never calls refreshPath.
		refreshFileList();
	}

	/**
	 * Returns how many entries the directory held before filtering. Returns -1 after a toast when
	 * listFiles gives null, as for a path that is not a readable directory.
	 */
	private int refreshFileList() {//遍历文件并显示到视图
		File[] files = null;
		try {
			files = new File(path).listFiles();
		} catch (Exception ex) {
		}
		if (files != null) {
			list_temp2.clear();
			if (listener !=null) {
				listener.refreshPath (path);
			}
			// Folders and files are gathered apart from list_temp2, so sorting them cannot move
			// the parent entry, which is added first.
			ArrayList<FileSelectItem> lfiles = new ArrayList<FileSelectItem>();
			// item types: 1 = parent, 2 = folder, 3 = file
			if (!path.equals(sRoot)) {
				FileSelectItem item = new FileSelectItem (path, 1,
						sParent, "返回上一级", 0);
				list_temp2.add(item);
			}
			for (File file : files) {
				// A folder whose own listing is null is left out, so it cannot be entered and
				// fail.
				if (file.isDirectory() && file.listFiles()!=null) {
					FileSelectItem item = new FileSelectItem(file.getPath(),
							2, file.getName(), "文件夹", 0);
					lfiles.add(item);
				} else if (file.isFile()) {
					// With an empty suffix only names without any dot match, since getSuffix
					// returns sEmpty for those.
					String sf = getSuffix(file.getName()).toLowerCase();
					if (sf.equals(suffix)) {
						// This local path shadows the field, so the current directory is
						// unchanged.
						String path=file.getPath();
						int state=0;
						if(helper!=null)
						{
							if(helper.isExistLocalBook(path))
							{
								state=1;
							}
						}
						FileSelectItem item = new FileSelectItem(path,
								3, getFileName(file.getName()), "txt", state);
						lfiles.add(item);
						
					}
				}
			}
			// Folders and files are sorted together by name, ignoring case.
			Collections.sort(lfiles, comparator);
			list_temp2.addAll(lfiles);
			handler_update_ui.sendEmptyMessage(0);
			return files.length;
		} else {
			Toast.makeText(context, sOnErrorMsg, Toast.LENGTH_LONG).show();
			return -1;
		}
	}
	/**
	 * The posted empty copy clears the shown list and is queued before any search batch. The walk
	 * then runs on the thread pool.
	 */
	public void searchFile(final String root)
	{
		list_temp2.clear();
		handler_update_ui.sendEmptyMessage(0);
		progressDialog=ProgressDialog.show(context,"请稍等...","正在搜索中...",true,true);
		ThreadPoolUtils.execute(new Runnable(){

			@Override
			public void run() {
				listFile(root);
				Handler_dismiss_dialog.sendEmptyMessage(0);
			}
			
		});
		
		
	}
	/**
	 * Depth-first walk on a worker thread, with each readable subfolder searched when it is met. A
	 * folder with at least one hit sorts all pending hits and posts them, so results appear folder
	 * by folder.
	 */
	public void listFile(String path)
	{
		File[] files = null;
		boolean finded=false;
		try {
			files = new File(path).listFiles();
		} catch (Exception ex) {
		}
		if(files!=null)
		{
			for (File file : files) 
			{
				if (file.isDirectory() && file.listFiles()!=null) 
				{
					listFile(file.getPath());
				}
				else if (file.isFile()) 
				{
					String sf = getSuffix(file.getName()).toLowerCase();
					if (sf.equals(suffix)) {

						String path2=file.getPath();
						int state=0;
						if(helper!=null)
						{
							if(helper.isExistLocalBook(path2))
							{
								state=1;
							}
						}
						FileSelectItem item = new FileSelectItem(path2,
								3, getFileName(file.getName()), "txt", state);
						// Locked per item because handler_update_ui2 may drain list_temp on the UI
						// thread at the same time.
						synchronized(lock2)
						{
							list_temp.add(item);
							finded=true;
						}
					}
				}
			}
			if(finded)
			{
				synchronized(lock2)
				{
					// Sorting under the lock keeps the handler from draining a half-sorted list.
					Collections.sort(list_temp, comparator);
					handler_update_ui2.sendEmptyMessage(0);
				}
				
			}
			
		}

	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String pt = list.get(position).getPath();
		String fn=list.get(position).getName();
		int state=list.get(position).getState();		
		
		// The parent entry stores the current directory as its path, so getParent() gives the
		// folder one level up. A null parent falls back to sRoot.
		if (fn.equals(sRoot) || fn.equals(sParent)) {
			File fl = new File(pt);
			String ppt = fl.getParent();
			if (ppt != null) {
				path = ppt;
			} else {
				path = sRoot;
			}
		} else {
			File fl = new File(pt);
			if(fl.isFile())
			{
				// Tests the full path, because the item's name has its extension stripped.
				if(getSuffix(pt).toLowerCase().equals(suffix) )
				{
					// Without a listener the tap returns without toggling or relisting.
					if(listener!=null)
					{
							FileSelectItem item=list.get(position);
							// toggle the selection state and report it
							if(state==0)
							{
								
								item.setState(1);
								Bundle b=new Bundle();
								b.putString("path", item.getPath()); 
								b.putString("name", item.getName());
								b.putInt("state", 1);
								listener.clickFile(b);
							}
							else
							{
								item.setState(0);
								Bundle b=new Bundle();
								b.putString("path", item.getPath()); 
								b.putString("name", item.getName());
								b.putInt("state", 0);
								listener.clickFile(b);
							}
							// The item was changed in place, and notifying redraws its row.
							// adapter is set here because list only gains items through the
							// handlers that create it.
							list.set(position, item);  
							adapter.notifyDataSetChanged(); 
					}
					return;
				}
			}
			// A tapped file that does not match leaves path unchanged, so the tap just relists the
			// current directory.
			if(fl.isDirectory())
			{
				path = pt;
			}
		}
		
		
		refreshFileList();
	}

	

	public void setFileSelectListener(FileSelectView.FileSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * Keeps the dot, e.g. "Book.TXT" gives ".TXT".
	 */
	private String getSuffix(String filename) {
		int dix = filename.lastIndexOf('.');
		if (dix < 0) {
			return sEmpty;
		} else {
			return filename.substring(dix);
		}
	}
	/**
	 * Cuts at the last dot, so ".hidden" gives "" and "notes" stays "notes".
	 */
	private  String getFileName(String filename)
	{
		int dix = filename.lastIndexOf('.');
		if (dix < 0) {
			return filename;
		} else {
			return filename.substring(0, dix);
		}
	}
	 Comparator<FileSelectItem> comparator=new Comparator<FileSelectItem>(){

		@Override
		public int compare(FileSelectItem item1, FileSelectItem item2) {
			// Stays 1 if a null name makes compareToIgnoreCase throw, so that item sorts as
			// greater.
			int result=1;
			try
			{
				String name1=item1.getName();
				String name2=item2.getName();
				result=name1.compareToIgnoreCase(name2);
			}catch(Exception ex)
			{
				
			}
			return result;
		}
		 
	 };
	
}
