package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.data.DataManager;
import com.garrenor.lib.Config;
import com.garrenor.lib.ErrorCode;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.BookPageView;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.SmilesTextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BookRead extends CommonActivity implements View.OnClickListener {
	private Bitmap backg = null; //当前显示背景图片

	private TextView emptyTextTv;
	private BookPageView bookpageview = null; //内容框

	private String FilePath = null; //当前章节txt文件路径
	private String Filename = null; //book name
	
	// 字体颜色数组
	private int[] colors = {Color.BLACK, Color.GRAY, Color.RED, Color.BLUE,
			Color.GREEN, Color.YELLOW };

	private ArrayList<BookChapterItem> v_chapterlist = null;

	private Context mContext = null;
	private DBHelper helper = null; //书架操作类
	private String bookid = "";
	private int route = 0; //处理逻辑标志位:0本地书 3,5加入书架时发下载广播 8不显示加入书架
	private int id;
	private int txtcolor = 0; //字体颜色

	private boolean online_read_download = false; //在线章节内容是否已加载
	
	private RelativeLayout layout_empty, layout_loading, layout_wait; //内容没加载进来时的界面，进度条界面
	private TextView add_shelf_tv = null; //empty界面加入书架
	private boolean add_shelf_hit = false;
	private boolean comment_dlg_show = false;

	private boolean bclose = false;

	private String curChapterId = null; 
	private String preChapterId = null; //上一章
	private String nextChapterId = null; //下一章
	
	private String percent = null; //阅读进度（当前章节）
	private String contentUrl = null; //当前章节地址
	
	private String curRequestId = null;
	private String chapterName = "";
	
	/**
	 * A one-element array serves as an out parameter for the download's error text.
	 */
	private String[] errMsg = new String[1];
	private int mGloabErrCode = -1;
	private String bookInfo = "";
	
	//在线书章节加载结果
	private Handler handler_init_online_read_result = new Handler(){
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	// Results arrive from pool threads and may land after the page is finishing or closed,
        	// so they are dropped then.
        	if (!BookRead.this.isFinishing() && !bclose){
	            v_chapterlist = null;
	        	layout_loading.setVisibility(View.GONE);
	        	Bundle b = msg.getData();
	        	int state = b.getInt("state");
	        	if(state == 0){
	        		FilePath = b.getString("path");
	        		handler_init.sendEmptyMessage(0);
					online_read_download = true;
	        	}else if(state == 1){
	        		emptyTextTv.setTextColor(colors[txtcolor]);
	    			bookpageview.setBugprotect(false);
	        		bookpageview.setBitmapNull();
	        		bookpageview.setBackg(backg);
					layout_empty.setVisibility(View.INVISIBLE);
					layout_wait.setVisibility(View.VISIBLE); //显示请求网络界面
					online_read_download = false;
					TextView retry = (TextView) findViewById(R.id.retry_tv);
					retry.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							handler_get_online_read_data.sendEmptyMessage(0);
						}
					});
	        	}else if(state == 2){
	        		bookpageview.setBugprotect(false);
		   			 bookpageview.setBackg(backg);
		   			 bookpageview.postInvalidate();
					layout_empty.setVisibility(View.VISIBLE);
					online_read_download = false;
					
					//空白界面
					add_shelf_tv = (TextView) findViewById(R.id.add_shelf_tv);
					TextView empty_tv = (TextView) findViewById(R.id.empty_tv);
					add_shelf_tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							add_shelf_hit = true;
							handler_addshelf.sendEmptyMessage(0);
						}
					});
					// The add-to-shelf prompt is hidden when the book is already on the shelf or
					// when route is 8.
					if(helper.isExistBook(bookid) || route == 8){
						add_shelf_tv.setVisibility(View.INVISIBLE);
						empty_tv.setText("试读结束了");
					}
	        	}
        	}
        }
    };

	/* 查询线上书章节信息，并下载章节内容 */  
    private Handler handler_get_online_shuqu_data = new Handler(){
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	final int what = msg.what;
        	// Requests posted after the page is finishing or closed are ignored, so no pool work
        	// starts for a page that is going away.
        	if (!BookRead.this.isFinishing() && !bclose){
	        	// Message codes for this handler: 1 looks the chapter up in the local database
	        	// first, 3 asks the server for it, 2 fetches the text at the URL in obj, 4
	        	// prefetches neighbours, 5 only refreshes the chapter fields. For 1 and 3, obj
	        	// must be the chapter id string.
	        	if(what == 1 || what == 3){ //取得当前章节相关信息
	        		final String chapterId = (String) msg.obj; //具体某一章节ID        		
	        		// Kept so a retry with code 1 or 3 can ask for the same chapter again.
	        		curRequestId = chapterId;
					bookInfo = "bookid:"+bookid+" curRequestId:"+curRequestId;
					// The chapter fields below are written on a pool thread, not the main thread.
					ThreadPoolUtils.execute(new Runnable() {

						@Override
						public void run() {
							ChapterItem chapterItem = null;
							if(what == 1){ //如果是定位
								chapterItem = DBHelper.getInstance().existChapterItem(bookid, chapterId);
							}else{
								//what == 3，网络异常时直接提示
								if(HttpRequest.isNetException()){
									Bundle b = new Bundle();
									b.putInt("state", 3);
									Message msg = handler_init_online_norveza_read_result.obtainMessage();
									msg.setData(b);
									msg.sendToTarget();
									return;
								}
							}
							if(chapterItem != null){
								preChapterId = chapterItem.getPreId();
								curChapterId = chapterItem.getCurId();
								nextChapterId = chapterItem.getNextId();
								chapterName = chapterItem.getChapterName();
								percent = chapterItem.getPercent();
								contentUrl = chapterItem.getContentUrl();
								//本地数据库读
								Message msg = handler_get_online_shuqu_data.obtainMessage();
								msg.what = 2;
								msg.obj = contentUrl;
								msg.sendToTarget();
								
								//如果nextChapterId 没有，说明请求的chapterId是最后一章
								//遇到这种情况用chapterId再从接口里查询一次
								if(chapterItem.getNextId().equals("0")){
									ChapterItem item = DataManager.getChapterInfo(bookid, chapterId);
									if(item != null){
										preChapterId = item.getPreId();
										curChapterId = item.getCurId();
										nextChapterId = item.getNextId();
										chapterName = item.getChapterName();
										percent = item.getPercent();
										contentUrl = item.getContentUrl();
									}
								}
							}else{
								ChapterItem item;
								if(what == 3){
									//what=3是从服务器返回内容，需要判断缓存
									String url = UrlBuilder.makeGetProChapterInfo(bookid, chapterId);
									// 1800000 ms is 30 minutes. The spinner shows only when no
									// cached response that fresh exists, since a cache hit returns
									// quickly.
									if(FsCache.hasValidCacheData(url, 1800000L).equals("failed")){ 
										showLoading();
									}
									item = DataManager.getProChapterInfo(bookid, chapterId);
								} else {
									String url = UrlBuilder.makeGetChapterInfo(bookid, chapterId);
									if(FsCache.hasValidCacheData(url, 1800000L).equals("failed")){
										showLoading();
									}
									item = DataManager.getChapterInfo(bookid, chapterId);
								}
								if(item != null){
									preChapterId = item.getPreId();
									curChapterId = item.getCurId();
									nextChapterId = item.getNextId();
									chapterName = item.getChapterName();
									percent = item.getPercent();
									contentUrl = item.getContentUrl();
									//合成线上书url
									Message msg = handler_get_online_shuqu_data.obtainMessage();
									msg.what = 2;
									msg.obj = contentUrl;
									msg.sendToTarget();
								}else{
									Bundle b = new Bundle();
									b.putInt("state", 1);
									// The code travels with the failure so the retry button can
									// repeat the same step.
									b.putInt("what", what);
									Message msg = handler_init_online_norveza_read_result.obtainMessage();
									msg.setData(b);
									msg.sendToTarget();
								}			
							}
						}
					});
	        	}else if(what == 2){
	        		final String contentUrl = (String) msg.obj;
					
	        		ThreadPoolUtils.execute(new Runnable() {

						@Override
						public void run() {
							boolean existContent = true;
							int error = 1;
							// A null or empty path both count as no local copy; only then is the
							// text downloaded.
							String path = BookReadHelper.chapterContentExist(bookid, curChapterId);
							if(path == null || path.equals("")){
								showLoading();
								existContent = BookReadHelper.getChapterContent(contentUrl, bookid, curChapterId, true, errMsg);
							}
							
							if (existContent) {
								error = 0;
							}else{
								//数据上报
								bookInfo = "bookid:"+bookid+" curChapterId:"+curChapterId+" contentUrl:"+contentUrl+"  errMsg:"+errMsg[0];
								mGloabErrCode = ErrorCode.NET_ERROR;
								BookReadHelper.submitError(bookInfo, mGloabErrCode);
							}
							
							if(error == 0){
								// Read again after downloading so FilePath names the file just
								// saved.
								path = BookReadHelper.chapterContentExist(bookid, curChapterId);
								FilePath = path;
								Bundle b = new Bundle();
								b.putInt("state", 0);
								b.putString("path", path);
								Message msg = handler_init_online_norveza_read_result.obtainMessage();
								msg.setData(b);
								msg.sendToTarget();
							}else{
								Bundle b = new Bundle();
								b.putInt("state", 1);
								b.putInt("what", what);
								Message msg = handler_init_online_norveza_read_result.obtainMessage();
								msg.setData(b);
								msg.sendToTarget();
							}
						}       	
	        		});
	        	}else if(what == 4){
	        		Bundle b = msg.getData();
	        		final String nextId = b.getString("nextChapterId");
	        		final String preId = b.getString("preChapterId");
	        		ThreadPoolUtils.execute(new Runnable() {

						@Override
						public void run() {
							// Pass 0 fetches the next chapter, pass 1 the previous one. Failures
							// are not reported (false flag) and the results are not used here, so
							// this only warms local storage.
							for(int i=0; i<2; i++){
								String chapterId = nextId;
								if(i == 1)
									chapterId = preId;
								ChapterItem chapterItem = DataManager.getChapterInfo(bookid, chapterId);
								if(chapterItem != null){ 
									if(!TextUtils.isEmpty(chapterItem.getContentUrl())){
										BookReadHelper.getChapterContent(chapterItem.getContentUrl(), bookid, chapterItem.getCurId(), false, errMsg);
									}
								}
							}
						}       	
	        		});
	        	}else if(what == 5){
	        		final String chapterId = (String) msg.obj;
	        		ThreadPoolUtils.execute(new Runnable() {

						@Override
						public void run() {
							ChapterItem item = DataManager.getChapterInfo(bookid, chapterId);
							if(item != null){
								preChapterId = item.getPreId();
								curChapterId = item.getCurId();
								nextChapterId = item.getNextId();
								chapterName = item.getChapterName();
								percent = item.getPercent();
								contentUrl = item.getContentUrl();
							}
						}       	
	        		});
	        	}
        	}
        }
    };
    
    /**
     * States: 0 text is ready at "path", 1 load failed and a retry is offered, 2 shows the "mes"
     * text, 3 reports a lost connection.
     */
    private Handler handler_init_online_norveza_read_result = new Handler(){
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	if (!BookRead.this.isFinishing() && !bclose){
	        	layout_loading.setVisibility(View.GONE);
	        	Bundle b = msg.getData();
	        	int state = b.getInt("state");
	        	if(state == 0){
	        		FilePath = b.getString("path");
	        		handler_init.sendEmptyMessage(0);
					online_read_download = true;
					//预下载前后章节
					Message msg2 = handler_get_online_shuqu_data.obtainMessage();
					Bundle b2 = new Bundle();
					b2.putString("nextChapterId", nextChapterId);
					b2.putString("preChapterId", preChapterId);
					msg2.setData(b2);
					msg2.what = 4;
					msg2.sendToTarget();
	        	}else if(state == 1){
	        		int what = b.getInt("what");
	        		emptyTextTv.setTextColor(colors[txtcolor]);
	    			bookpageview.setBugprotect(false);
	        		bookpageview.setBitmapNull();
	        		bookpageview.setBackg(backg);
					layout_empty.setVisibility(View.INVISIBLE);
					layout_wait.setVisibility(View.VISIBLE); //显示请求网络界面
					online_read_download = false;
					TextView retry = (TextView) findViewById(R.id.retry_tv);
					final int wt = what;
					retry.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if(HttpRequest.isNetException()){
								MyDialogs.ShowTipDialog(YueApplication.getAppContext(), 2,
										"亲，网络连接异常，请检查网络是否连接/smile21", 0);
							}else{
								Message msg = handler_get_online_shuqu_data.obtainMessage();
								msg.what = wt;
								// The retry resends the failed code: codes 1 and 3 need the
								// chapter id, code 2 needs the content URL.
								if(wt == 1) 
					    			msg.obj = curRequestId;
					    		else if(wt == 2)
					    			msg.obj = contentUrl;
					    		else if(wt == 3)
					    			msg.obj = curRequestId;
					    		msg.sendToTarget();
							}
						}
					});
	        	}else if(state == 2){
	        		String mes = b.getString("mes");
	        		MyDialogs.ShowTipDialog(mContext, 2, mes, 1);
	        	}else if(state == 3){
	        		if(HttpRequest.isNetException()){
						MyDialogs.ShowTipDialog(YueApplication.getAppContext(), 2,
								"亲，网络连接异常，请检查网络是否连接/smile21", 0);
					}
	        	}
        	}
        }
    };
    
    
    private boolean isTingshu = false;
    private boolean isExist = false;
    
    private Handler handler_addshelf = new Handler(){
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	Intent intent = new Intent();
			intent.setAction("com.action.downloadbook.broadcast");
			mContext.sendBroadcast(intent);
        }
    };
    
    private Handler handler_close_add_shelf = new Handler(){
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	if(!bclose){
	        	// The window content is set after show(), so the custom layout replaces the
	        	// builder's own.
	        	final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
	    	    dlg.show();
	    	    dlg.setCanceledOnTouchOutside(false);
	    	    Window window = dlg.getWindow();
	    	    window.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	    window.setContentView(R.layout.dialog_style3);
	    	    
	    	    TextView title_tv = (TextView) window.findViewById(R.id.title_tv);
	    	    ImageView avatar_iv = (ImageView) window.findViewById(R.id.avatar_iv);
	    	    avatar_iv.setBackgroundResource(Config.avatar_icon[35]);
	    	    if(Config.bamei_name != null){
	    	    	title_tv.setText(Config.bamei_name);
				}else{
					title_tv.setText(getResources().getString(R.string.bamei_name));
				}
	    			    	    
	    	    if(Config.bamei_avatar == 1){
	    	    	int avatarID;
	    			try{
	    				avatarID = Integer.parseInt(Config.bamei_avatar_url);
	    				// An index outside avatar_icon becomes 0, while a value that is not a
	    				// number becomes 35.
	    				if(avatarID >= Config.avatar_icon.length || avatarID < 0)
	    					avatarID = 0;
	    			}catch(java.lang.NumberFormatException e){
	    				avatarID = 35;
	    			}
	    			avatar_iv.setBackgroundDrawable(mContext.getResources().getDrawable(Config.avatar_icon[avatarID]));
	    	    }else{
	    	    	String avatar_url = Config.bamei_avatar_url;
					if(avatar_url != null && !avatar_url.equals("")){
						Drawable d = null;
						d = Drawable.createFromPath(FileUtils.getTempPath(avatar_url));
						if(d != null)
							avatar_iv.setBackgroundDrawable(d);
					}
	    	    }
	    	    
	    	    SmilesTextView content_tv = (SmilesTextView) window.findViewById(R.id.content_tv);
	    	    content_tv.setMultiText("将图书《"+Filename+"》加入书架？/smile31");
	    	    
	    	    Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
	    	    btn_ok.setOnClickListener( new View.OnClickListener() {
	   			 @Override
	   			 public void onClick(View v) {
	   				 	dlg.dismiss();
	   				 	// Route 0 writes the local book straight into the shelf table, routes 3
	   				 	// and 5 only send the download broadcast, and any other route just closes.
	   				 	// Both buttons end the page.
	   				 	if(route == 0)
	   				 	{
		   				 	ContentValues values = new ContentValues();
							values.put("external", 1);
							values.put("bookid", "");
							values.put("name", Filename);
							values.put("author", "");
							values.put("cover_url", FilePath);
							values.put("cur_pos", 0);
		
							// The int cast truncates sizes above Integer.MAX_VALUE bytes. An empty
							// file is stored with txtnum 1, so txtnum is never 0.
							int length = (int) (new File(FilePath)).length();
							if (length == 0)
								length = 1;
							values.put("txtnum", length);
		
							values.put("update_flag", 0);
							values.put("downloaded", 1);
							SimpleDateFormat sDateFormat = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							// For example "2020-01-31 08:05:09": 24-hour clock, local time zone.
							String date = sDateFormat.format(new Date());
							values.put("last_visit", date);
		
							if (helper != null) {
								helper.insertShelf(values); //本地书从这里存进数据库
								MyDialogs.ShowTipDialog(mContext, 2, "《" + Filename+ "》添加到书架成功", 0);
								Intent intent = new Intent();
								intent.setAction("com.shelf.action.update.broadcast");
								intent.putExtra("which", 0);
								mContext.sendBroadcast(intent);
							}
	   				 	}else if(route == 3 || route ==5 ){
	   				 		handler_addshelf.sendEmptyMessage(0);
	   				 	}
						finish();
						BookRead.this.overridePendingTransition(
								R.anim.push_right_in, R.anim.push_right_out);
	   			 }
	    	    });
	    	    
	    	    Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
	    	    btn_cancel.setOnClickListener( new View.OnClickListener() {
	   			 @Override
	   			 public void onClick(View v) {
	   				 	dlg.dismiss();
						finish();
						BookRead.this.overridePendingTransition(
								R.anim.push_right_in, R.anim.push_right_out);
	   			 }
	    	    });
        	}
        }
    };
    
    private Handler handler_comment = new Handler(){
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	// comment_dlg_show keeps the prompt from opening twice; nothing here clears it, so it
        	// shows at most once per page.
        	if(!bclose && !comment_dlg_show){
	        	comment_dlg_show = true;
	    	    String content = "亲，读完图书《"+Filename+"》有何感想呢？去写写读后感吧！";
	    	    ShowCommentDlg(content);
        	}
        }
    };
    
}
