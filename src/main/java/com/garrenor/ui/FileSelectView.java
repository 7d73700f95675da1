/*
 * Shows a browsable directory listing as a ListView, starting at a root path. It keeps readable
 * subfolders, files whose extension matches the suffix, and, when showOther is set, other files
 * with an icon chosen by extension. refreshFileList reads the current path into list_temp2 and
 * posts handler_update_ui, which replaces list, the data behind one shared SimpleAdapter.
 * searchFile instead walks the tree on a pool thread through listFile, which fills list_temp and
 * posts handler_update_ui2 to append matches. Clicking the parent entry or a folder changes path
 * and reloads, while clicking a file hands its path and name to the FileSelectListener.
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
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.zalratec.main.R;

import com.garrenor.lib.ThreadPoolUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件选择控件
 */
public class FileSelectView extends ListView implements AdapterView.OnItemClickListener {
	
	public interface FileSelectListener{
		public void clickFile(Bundle bundle);
		public void refreshPath(String path);
	}
	
	public final static String sFolder		=".";
	public final static String sParent		="..";
	public final static String sEmpty		="";
	
	public final static String PATH			="path";
	public final static String NAME		="name";
	private final static String sOnErrorMsg	="禁止进入该目录";
	
	private String sRoot					= "/";
	private String path					= "/";
	private String suffix					= null;
	private List<Map<String, Object>> list = null;
	private List<Map<String, Object>> list_temp = null;
	private List<Map<String, Object>> list_temp2 = null;
	private Context context				= null;
	private FileSelectListener listener	= null;
	private ProgressDialog progressDialog = null;
	
	private SimpleAdapter adapter = null;
	private Object lock = null;
	private Object lock2 = null;
	private boolean mShowOther = false;
	
	/**
	 * The no-argument Handler uses the Looper of the thread that built the view, so list and the
	 * adapter are only touched on that thread even when the message is sent from elsewhere. The
	 * adapter is created on the first message and only notified afterwards.
	 */
	private Handler handler_update_ui=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 刷新ListView
			synchronized (lock) {
				list.clear();
				list.addAll(list_temp2);
				list_temp2.clear();
				if (adapter == null) {
					adapter = new SimpleAdapter(getContext(),
							list,
							R.layout.list_item_filedialog,
							new String[]{"img","name","type"},
							new int[]{R.id.filedialogitem_img,R.id.filedialogitem_name,R.id.filedialogitem_type});
					setAdapter(adapter);
				} else {
					setVisibility(INVISIBLE);
					adapter.notifyDataSetChanged();
					setVisibility(VISIBLE);
				}
			}
		}
	};
	
	/**
	 * Appends rather than replaces, so search results from successive directories accumulate in
	 * list; list_temp is drained under lock2, the same lock listFile holds while adding to it.
	 */
	private Handler handler_update_ui2=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			synchronized (lock2) {
				list.addAll(list_temp);
				list_temp.clear();
				if (adapter == null) {
					adapter = new SimpleAdapter(
							getContext(),
							list,
							R.layout.list_item_filedialog,
							new String[] { "img", "name", "type" },
							new int[] {
								R.id.filedialogitem_img,
								R.id.filedialogitem_name,
								R.id.filedialogitem_type });
					setAdapter(adapter);
				} else {
					setVisibility(INVISIBLE);
					adapter.notifyDataSetChanged();
					setVisibility(VISIBLE);
				}
			}
		}
	};

	/**
	 * Posted by the search task only after the whole recursive walk has returned.
	 */
	private Handler Handler_dismiss_dialog=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 关闭Dialog
			if (progressDialog != null) progressDialog.dismiss();
			
		}
	};
	
	/**
	 * Orders entries by name ignoring case, e.g. "apple" before "Banana"; if a name is missing or
	 * not a String, the exception is swallowed and the pair compares as 1.
	 */
	Comparator<Map<String, Object>>  comparator = new Comparator<Map<String, Object>>()
    {
        @Override
        public int compare(Map<String, Object> object1, Map<String, Object> object2)
        {
        	int i=1;
        	try {
        		String s1 = (String) object1.get("name");
        		String s2 = (String) object2.get("name");
        		i = s1.compareToIgnoreCase(s2);
			} catch (Exception e) {
			}
            return i;
        }
    };
	
    /**
     * Keys are lowercase extensions with their dot, matching getSuffix output after toLowerCase;
     * filled only when showOther is set.
     */
    private HashMap<String, Integer> hashMapIcon = new HashMap<String, Integer>();
    
	/**
	 * A null suffix becomes "", which matches only files without a dot, e.g. README; a given
	 * suffix must include its dot, as in ".txt", because getSuffix keeps it. With showOther the
	 * root is reset to "/" while path stays at the given root, so a parent entry appears and
	 * browsing can go above it. The first listing runs here, before any listener can be set, so
	 * that refreshPath call reaches no listener.
	 */
	public FileSelectView(Context context,String root,String suffix,boolean showOther) {
		super(context);
		this.context = context;
		this.path=this.sRoot=root;
		this.list_temp = new ArrayList<Map<String, Object>>();
		this.list_temp2 = new ArrayList<Map<String, Object>>();
		this.list = new ArrayList<Map<String, Object>>();
		this.lock=new Object();
		this.lock2=new Object();
		setOnItemClickListener(this);
		this.suffix=(suffix==null)?"":suffix.toLowerCase();
		mShowOther = showOther;
		if (mShowOther) {
			sRoot = "/";
			initHashMapIcon();
		}
		refreshFileList();
	}
	
	public void setFileSelectListener(FileSelectListener listener){
		this.listener=listener;
	}
	
	// 刷新文件列表
	private int refreshFileList() {
		// Returns the count of all entries the directory yielded, including ones filtered out.
		// When path cannot be listed it returns -1 after a toast and leaves the shown list
		// unchanged.
		File[] files=null;
		try {
			files = new File(path).listFiles();
		} catch (Exception e) {
		}
		if (files != null)
		{
			list_temp2.clear();
			// 打开成功，通知当前路径

			if (listener != null) {
				listener.refreshPath(path);
			}
			//填充数据集
			ArrayList<Map<String, Object>> lfiles = new ArrayList<Map<String, Object>>();
			// The parent entry's PATH is the current directory itself; onItemClick takes its
			// parent to go up. It is added before sorting, so it stays first.
			if (!path.equals(sRoot)) {
				Map<String, Object> map=new HashMap<String, Object>();
				map.put(NAME, sParent);
				map.put("type", "返回上一级");
				map.put(PATH, path);
				map.put("img", R.drawable.icon_back);
				list_temp2.add(map);
			}

			String sf=null;
			// Folders that cannot be listed are left out; files are kept when their lowercase
			// extension equals suffix, or under showOther when they have a non-empty extension.
			for (File file : files)
				if (file.isDirectory() && file.listFiles() != null) {
					// 添加文件夹
					Map<String, Object> map = new HashMap<String, Object>();
					map.put(NAME, file.getName());
					map.put("type", "文件夹");
					map.put(PATH, file.getPath());
					map.put("img", R.drawable.icon_folder);
					lfiles.add(map);
				} else if (file.isFile()) {
					// 添加文件
					sf=getSuffix(file.getName()).toLowerCase();
					Map<String, Object> map = new HashMap<String, Object>();
					// The stored name drops the extension, e.g. "notes.txt" becomes "notes"; this
					// is the NAME a click passes on.
					map.put(NAME, getFileName(file.getName()));
					map.put(PATH, file.getPath());
					if (sf.equals(suffix)) {
						map.put("type", "txt");
						map.put("img", R.drawable.icon_txt);
						lfiles.add(map);
					} else if (mShowOther) {
						// An extension needs at least one character after the dot; type drops the
						// dot, e.g. ".pdf" gives "pdf".
						if (sf.length() > 1) {
							map.put("type", sf.substring(1));
							// 显示图标
							Integer id = hashMapIcon.get(sf);
							// 是否能找到文件类型对应的图标
							if (id != null) {
								map.put("img", id);
								lfiles.add(map);
							} else {
								// Extensions missing from hashMapIcon are still listed, with the
								// generic icon.
								map.put("img", R.drawable.unknown);
								lfiles.add(map);
							}
						}
					}
				}
			Collections.sort(lfiles, comparator);
			list_temp2.addAll(lfiles);
			// 发消息刷新ListView
			handler_update_ui.sendEmptyMessage(0);
			// 返回文件数量
			return files.length;
		}else
		{
			//不能打开规定目录输出提示文字
			Toast.makeText(context, sOnErrorMsg, Toast.LENGTH_LONG).show();
			//返回错误值
			return -1;
		}
	}
	
	//搜索文件
	public void searchFile(final String root) {
		// Empties the visible list before searching. The dialog can be cancelled, but that only
		// dismisses it; the walk keeps running.
		list_temp2.clear();
		handler_update_ui.sendEmptyMessage(0);
		progressDialog=ProgressDialog.show(context, "请稍等...", "正在搜索中...", true, true);
		
		ThreadPoolUtils.execute(new Runnable(){
			@Override
			public void run() {
				listFile(root);
				// 发消息，消失dialog
				Handler_dismiss_dialog.sendEmptyMessage(0);
			}
		});
	}
	
	public void listFile(final String path) {
		// Walks depth-first, recursing into each readable subfolder as it is met, and collects
		// files whose lowercase extension equals suffix; every result is labelled "txt". A
		// directory posts one update only when it directly holds a match, sorting list_temp first,
		// so ordering holds within each flushed batch but not across the whole result.
		File[] files = null;
		try {
			files = new File(path).listFiles();
		} catch (Exception e) {
		}
		String sf = null;
		boolean finded = false;
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory() && file.listFiles() != null) {
					// 遍历下一级目录文件
					listFile(file.getPath());
				} else if (file.isFile()) {
					// 添加文件
					sf = getSuffix(file.getName()).toLowerCase();
					Map<String, Object> map = new HashMap<String, Object>();
					map.put(NAME, getFileName(file.getName()));
					map.put("type", "txt");
					map.put(PATH, file.getPath());
					if (sf.equals(suffix)) {
						map.put("img", R.drawable.icon_txt);
						synchronized (lock2) {
							list_temp.add(map);
							finded = true;
						}
					}
				}
			}
			if (finded) {
				synchronized (lock2) {
					Collections.sort(list_temp, comparator);
					// 发消息刷新ListView
					handler_update_ui2.sendEmptyMessage(0);
				}
			} else {
				return;
			}
		}
	}

	// 从文件名a.b中获取(.b)扩展名
	private String getSuffix(String filename) {
		// Returns the last dot and what follows, e.g. "a.tar.gz" gives ".gz", ".bashrc" gives the
		// whole name, and a name without a dot gives sEmpty.
		int dix = filename.lastIndexOf('.');
		if (dix < 0) {
			return sEmpty;
		} else {
			return filename.substring(dix);
		}
	}
	
	// 从文件名a.b中获取(a)文件名
	private String getFileName(String filename) {
		// Cuts at the last dot, e.g. "a.b.txt" gives "a.b" and ".bashrc" gives an empty name.
		int dix = filename.lastIndexOf('.');
		if (dix >= 0) {
			return filename.substring(0, dix);
		} else {
			return filename;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int i, long arg3) {
		String pt = (String) list.get(i).get(PATH);
		String fn = (String) list.get(i).get(NAME);
		// A name equal to ".." or to the root string moves up from the entry's PATH; when that
		// path has no parent, path falls back to sRoot.
		if (fn.equals(sRoot) || fn.equals(sParent)) {
			File fl = new File(pt);
			String ppt = fl.getParent();
			if (ppt != null) {
				this.path = ppt;
			} else {
				this.path = this.sRoot;
			}
		} else {
			File fl = new File(pt);
			// A file is only reported, with its full path and extension-free name, and the listing
			// is not reloaded.
			if (fl.isFile()) {
				Bundle bundle = new Bundle();
				bundle.putString(PATH, pt);
				bundle.putString(NAME, fn);
				if (this.listener != null) {
					this.listener.clickFile(bundle);
				}
				return;
			} else if (fl.isDirectory()) {
				this.path = pt;
			}
		}
		refreshFileList();
		return;
	}
	
	private void initHashMapIcon() {
		hashMapIcon.put(".3gp", R.drawable.video);
		hashMapIcon.put(".mp4", R.drawable.video);
		hashMapIcon.put(".apk", R.drawable.apk);
		hashMapIcon.put(".avi", R.drawable.video);
		hashMapIcon.put(".bmp", R.drawable.image);
		hashMapIcon.put(".c", R.drawable.icon_txt);
		hashMapIcon.put(".doc", R.drawable.word);
		hashMapIcon.put(".docx", R.drawable.word);
		hashMapIcon.put(".xls", R.drawable.excel);
		hashMapIcon.put(".xlsx", R.drawable.excel);
		hashMapIcon.put(".gif", R.drawable.image);
		hashMapIcon.put(".jpg", R.drawable.image);
		hashMapIcon.put(".jpeg", R.drawable.image);
		hashMapIcon.put(".gtar", R.drawable.zip);
		hashMapIcon.put(".gz", R.drawable.zip);
		hashMapIcon.put(".htm", R.drawable.html);
		hashMapIcon.put(".html", R.drawable.html);
		hashMapIcon.put(".jar", R.drawable.zip);
		hashMapIcon.put(".mov", R.drawable.video);
		hashMapIcon.put(".mp2", R.drawable.music);
		hashMapIcon.put(".mp3", R.drawable.music);
		hashMapIcon.put(".mp4", R.drawable.video);
		hashMapIcon.put(".mpe", R.drawable.video);
		hashMapIcon.put(".mpeg", R.drawable.video);
		hashMapIcon.put(".mpg", R.drawable.video);
		hashMapIcon.put(".mpg4", R.drawable.video);
		hashMapIcon.put(".mpga", R.drawable.video);
		hashMapIcon.put(".ogg", R.drawable.music);
		hashMapIcon.put(".pdf", R.drawable.pdf);
		hashMapIcon.put(".png", R.drawable.image);
		hashMapIcon.put(".pps", R.drawable.powerpoint);
		hashMapIcon.put(".ppt", R.drawable.powerpoint);
		hashMapIcon.put(".pptx", R.drawable.powerpoint);
		hashMapIcon.put(".rmvb", R.drawable.video);
		hashMapIcon.put(".tar", R.drawable.zip);
		hashMapIcon.put(".tgz", R.drawable.zip);
		hashMapIcon.put(".wav", R.drawable.video);
		hashMapIcon.put(".wma", R.drawable.video);
		hashMapIcon.put(".wmv", R.drawable.video);
		hashMapIcon.put(".wps", R.drawable.word);
		hashMapIcon.put(".xml", R.drawable.html);
		hashMapIcon.put(".z", R.drawable.zip);
		hashMapIcon.put(".zip", R.drawable.zip);
		hashMapIcon.put(".rar", R.drawable.zip);
	}
}
