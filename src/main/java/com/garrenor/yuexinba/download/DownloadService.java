/*
 * Runs a background service that downloads books in three ways: chapter text files fetched by one
 * worker thread with resumable HTTP ranges, offline chapter caches fetched through BookReadHelper,
 * and other files handed to the system DownloadManager. onStart reads the "which" extra, adds a
 * request to the matching static queue unless it is already there, and notifies the worker, which
 * waits on its own Thread object while both queues are empty. The worker takes the head of each
 * queue in turn and posts results to the main-thread handler, which updates DBHelper and sends
 * shelf and offline-cache broadcasts. DownloadManager jobs are tracked separately by id and polled
 * by a second handler every 1.5 seconds.
 */
package com.garrenor.yuexinba.download;

import android.app.DownloadManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.ui.MyDialogs;
import com.garrenor.yuexinba.BookReadHelper;
import com.garrenor.yuexinba.ChapterItem;
import com.garrenor.yuexinba.DBHelper;
import com.garrenor.yuexinba.OffCacheItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DownloadService extends Service {

	/**
	 * These five keys match the extras onStart reads when which is 3: "addshelf", "filename",
	 * "mimetype", "title" and "url".
	 */
	public static final String ADDSHELF = "addshelf";
	public static final String FILENAME = "filename";
	public static final String MIMETYP = "mimetype";
	public static final String TITLE = "title";
	public static final String URL = "url";
	private static final String TAG = "DownloadService";
	private Thread thread;
	/**
	 * Checked by the worker only while both queues are empty, so a request already queued still
	 * runs before the thread returns.
	 */
	private static boolean close = false;
	private static ArrayList<DownloadBook> arraylist;
	public static ArrayList<OffCacheItem> arraylistOffCache;
	/**
	 * Set by the worker while it handles a queue head, and also by the DownloadManager poller when
	 * a job is running or has ended; getLoading exposes it.
	 */
	private static boolean loading = false;
	/**
	 * The book the worker is downloading now, read by each LOADING progress tick; null when no
	 * book is in progress.
	 */
	private DownloadBook loadingItem = null;
	/**
	 * LOADING is used by both handlers: here it is the book progress tick, and in handler_loading
	 * it is the poll tick.
	 */
	private static final int LOADING = 0, ERROR = 1, SUC = 2, CLOSE = 3,OFFLINEUPDATE=4,
			WEBBOOK_LOADING = 6, UPDATE_SHELF=7;
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOADING:
				// Reading loadingItem once means the worker clearing it on its own thread cannot
				// change the reference used for the rest of this tick.
				DownloadBook current = loadingItem;
				// The tick reposts itself every 1.5 seconds only while a book is in progress; once
				// loading is false or no item is set, the chain stops until the worker posts
				// LOADING for the next book.
				if (loading==true&&current != null) {
					String bookId = current.getBookId();
					int totalSize = current.getTotalSize();
					int downloaded = 0;
					// Downloaded bytes are summed over chapters, e.g. chapters at 1000 and 250
					// bytes in a 4000-byte book broadcast downloaded=1250 and total=4000.
					for (int i = 0; i < current.getItems().size(); i++) {
						downloaded += current.getItems().get(i).getDownloaded_size();
					}
					Intent intent = new Intent();
					intent.setAction("com.shelf.action.loading.broadcast");
					intent.putExtra("bookid", bookId);
					intent.putExtra("total", totalSize);
					intent.putExtra("downloaded", downloaded);
					sendBroadcast(intent);
					handler.sendEmptyMessageDelayed(LOADING, 1500);
				}
				break;
			case ERROR:
				// ERROR and SUC carry the book id in msg.obj; for DownloadManager jobs it is the
				// download id as text, which is also that shelf row's bookid.
				String bookid = (String) msg.obj;
				DBHelper.getInstance().setBookDownloadError(bookid);
				Intent intentError= new Intent();
				intentError.setAction("com.shelf.action.download.broadcast");
				intentError.putExtra("bookid", bookid);
				intentError.putExtra("status", 0);
				sendBroadcast(intentError);
				break;
			case OFFLINEUPDATE:
				Bundle b=msg.getData();
				String book_id=b.getString("bookid");
				String bookname=b.getString("bookname");
				String title=b.getString("title");
				int pageid=b.getInt("pageid");
				int status=b.getInt("status");
				Intent intentOff= new Intent();
				intentOff.setAction("com.offcache.action.update.broadcast");
				intentOff.putExtra("bookid", book_id);
				intentOff.putExtra("pageid", pageid);
				intentOff.putExtra("status", status);
				sendBroadcast(intentOff);
				// The tip puts the book name in 《》, then the chapter title, then a success or
				// failure ending chosen by status 1.
				String tip="《"+bookname+"》的"+title;
				if(status==1)
					tip+="章添加缓存成功";
				else
					tip+="章添加缓存失败";
				MyDialogs.ShowTipDialog(getApplicationContext(), 2, tip, 0);
				break;
			case SUC:
				String bookid2 = (String) msg.obj;
				DBHelper.getInstance().setBookDownloaded(bookid2);
				Intent intentSuc= new Intent();
				intentSuc.setAction("com.shelf.action.download.broadcast");
				intentSuc.putExtra("bookid", bookid2);
				intentSuc.putExtra("status", 1);
				sendBroadcast(intentSuc);
				break;
			// The worker posts CLOSE just before it returns, so the service stops itself on the
			// main thread.
			case CLOSE:
				stopSelf();
				break;
			// Progress for DownloadManager jobs arrives already computed in the Bundle from
			// handler_loading, not from loadingItem.
			case WEBBOOK_LOADING:
				Bundle data = msg.getData();
					String bookId=data.getString("bookId");
					int totalSize=data.getInt("totalSize");
					int downloadedSize=data.getInt("downloadedSize");
					Intent intent2 = new Intent();
					intent2.setAction("com.shelf.action.loading.broadcast");
					intent2.putExtra("bookid", bookId);
					intent2.putExtra("total", totalSize);
					intent2.putExtra("downloaded", downloadedSize);
					sendBroadcast(intent2);
				break;
			case UPDATE_SHELF:
				updateShelf();
				break;
			default:
				break;
			}
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The queues are static and rebuilt on each onCreate, so entries from an earlier instance
		// are dropped.
		arraylist = new ArrayList<DownloadBook>();
		arraylistOffCache = new ArrayList<OffCacheItem>();
		thread = new Thread() {
			@Override
			public void run() {
				super.run();
				// Each pass handles at most one book and then at most one offline cache item, so a
				// long book queue does not hold back offline caching.
				while (true) {
					if (arraylist.size() <= 0 && arraylistOffCache.size() <= 0) {
						// 队列为空时等待新任务
						synchronized (thread) {
							try {
								if (close == true) {
									handler.sendEmptyMessage(CLOSE);
									return;
								}
								// Looked at again under the lock: a request queued since the check above
								// has already notified.
								if (arraylist.size() <= 0 && arraylistOffCache.size() <= 0) {
									thread.wait();
								}
								if (close == true) {
									return;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						continue;
					}
					if (arraylist.size() > 0) {
						// loading must be true before the tick is posted, because the LOADING case
						// does nothing when it is false.
						loading = true;
						DownloadBook item;
						// The head is read but stays in the queue until the book ends, so
						// onStart's duplicate check still finds the book in progress.
						synchronized (arraylist) { item = arraylist.get(0); }
						loadingItem = item;
						handler.sendEmptyMessage(LOADING);	//缓存书籍
						ArrayList<DownloadBookItem> array = item.getItems();
						int m;
						// m also works as a flag: setting it to 4 ends the retry loop early and
						// forces the error path afterwards, since only values above 3 fail without
						// checking chapter status.
						for (m = 0; m < 2; m++) {		//最多尝试两次
							ArrayList<InputStream> inputStreams = new ArrayList<InputStream>();	//输入流
							int totalsize = 0;
							// inputStreams is filled by index in step with the chapter list;
							// chapters already stored get a null placeholder so later indexes
							// still line up.
							for (int i = 0; i < array.size(); i++) {
								if (item.getItems().get(i).getStatus() == 1) {	//本地文件已存在
									inputStreams.add(i, null);
									continue;
								}
								String urlStr = array.get(i).getTxtUrl();
								HttpURLConnection urlConn;
								long fileSize = 0L;
								try {
									urlConn = (HttpURLConnection) new java.net.URL(urlStr).openConnection();	//打开网络连接
									fileSize = FileUtils.getFileLength(FileUtils.getTxtPath(urlStr));	//本地文件大小
									// Worked example: a local file of 1024 bytes sends
									// "bytes=1024-", and the reply is read as the remaining bytes
									// of the chapter.
									urlConn.setRequestProperty(	//设置HTTP请求头的Range值
											"RANGE", "bytes=" + fileSize	//从本地已有大小处续传
													+ "-");
									//申明客户端使用持续连接以进行多次请求/应答
									urlConn.setRequestProperty("Connection", "Keep-Alive");	//持续连接，节省连接时间
									urlConn.setConnectTimeout(40000);	//设置连接主机超时时间(单位：毫秒)
									urlConn.setReadTimeout(40000);	//设置从主机读取数据超时（单位：毫秒）
									InputStream inputStream = urlConn	//字节输入流
											.getInputStream();
									long remainSize = urlConn
											.getContentLength();	//获取内容大小
									// When Content-Length is unknown, getSize takes the total
									// after the slash in Content-Range and subtracts the local
									// size, so the total set below becomes local plus remaining.
									remainSize = getSize(urlConn, remainSize, fileSize);		//记录Content-Range中的文件大小
									array.get(i).setTotal_size(
											(int) (fileSize + remainSize));	//设置远程文件大小
									inputStreams.add(i, inputStream);	//添加文件流
								} catch (MalformedURLException e) {
									e.printStackTrace();	//打印异常
									inputStreams.add(i, null); //输入流为空
									m = 4; //设置m为4 以便后面不在进入第二次尝试
									// Leaving the loop here opens no streams for later chapters;
									// the write loop then passes them null because it checks the
									// index against inputStreams.size().
									break;
								} catch (IOException e) { //输入输出异常
									e.printStackTrace();
									inputStreams.add(i, null);	//取得字节流失败
									// A failed ranged request is retried without a Range header.
									// If the full remote length is no larger than the local file,
									// the chapter counts as complete. A length of -1, meaning
									// unknown, does not count. Otherwise the local file is deleted
									// and the new stream starts from zero.
									try{
										urlConn = (HttpURLConnection) new java.net.URL(urlStr).openConnection();
										urlConn.setConnectTimeout(40000);
										urlConn.setReadTimeout(40000);
										InputStream inputStream = urlConn.getInputStream();
										long returnlength=urlConn.getContentLength();	//远程文件大小
										if (returnlength>=0&&returnlength<=fileSize){ //远程文件大小小于等于本地文件
											array.get(i).setTotal_size((int)fileSize);
											array.get(i).setDownloaded_size(array.get(i).getTotal_size());
											array.get(i).setStatus(1);
											DBHelper.getInstance().updateBookTxt(array.get(i).getBookId(), array.get(i).getTxtOrder(), (int)fileSize);
											inputStream.close();
											urlConn.disconnect();
										}
										else{ //远程文件大小大于本地文件，删除本地文件，重新缓存
											File temp=new File(FileUtils.getTxtPath(urlStr));
											temp.delete();
											inputStreams.set(i, inputStream);	//添加到字节文件流
										}
									}
									catch(MalformedURLException e2){
										inputStreams.set(i, null);
									}
									catch(Exception e2){
										inputStreams.set(i, null);
									}
								}
							}
							// The book total is recomputed on every attempt from all chapter
							// totals, including chapters skipped as already stored.
							for (int i = 0; i < item.getItems().size(); i++) {
								totalsize += array.get(i).getTotal_size();
							}
							item.setTotalSize(totalsize); //设置书籍文件大小
							for (int i = 0; i < array.size(); i++) {	
								if (item.getItems().get(i).getStatus() == 1) {	//本地文件已存在，则跳过
									continue;
								}
								array.get(i).setStatus(2);	//设置下载中状态
								// Each unfinished chapter is marked 2 while it is written; a
								// returned file sets status 1 and records its length, and a null
								// result sets status 0 so the next attempt tries it again.
								File sucFile = com.garrenor.yuexinba.download.FileUtils.write2SDTextFromInput(FileUtils.getTxtPath(array.get(i).getTxtUrl()), (i < inputStreams.size() ? inputStreams.get(i) : null), array.get(i));	//下载书籍内容并存储到本地
								if (sucFile != null) {
									array.get(i).setStatus(1);	//设置下载状态为1
									array.get(i).setDownloaded_size(
											array.get(i).getTotal_size()	//设置下载成功状态
									);
									DBHelper.getInstance()
											.updateBookTxt(
													array.get(i)
															.getBookId(),
													array.get(i)
															.getTxtOrder(),
													(int) sucFile.length());		//更新本地书籍大小
								} else {
									array.get(i).setStatus(0);	//书籍下载不成功。设置失败状态
								}
							}
							// On success the head is removed here, and break skips the sleep with
							// every chapter at status 1, so the failure check after the loop is
							// false.
							if (downloadSuc(item)) { //如果所有的章节都已经下载好了
								synchronized (arraylist) { arraylist.remove(0); } //缓存书籍列表中移除
								Message msg = new Message();
								msg.what = SUC;
								msg.obj = item.getBookId();	//传递BookId
								handler.sendMessage(msg); //发送下载成功消息，设置完全缓存书籍状态
								break;
							}
							else if (HttpRequest.isNetException()) //网络连接异常
							{
								HttpRequest.NetTip();	//提示网络连接异常
								m=4;
								break;
							}
							try {
								// The 4 second pause runs after each attempt that neither
								// succeeded nor hit a network fault, including the last one.
								Thread.sleep(4000); //线程休息4s
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// Reached after two failed attempts or an early m=4 exit; the book leaves
						// the queue either way and is not retried until it is requested again.
						if (m > 3 || !downloadSuc(item)) { //如果失败的话 ，删除缓存书籍列表中该书籍
							synchronized (arraylist) { arraylist.remove(0); }
							Message msg = new Message();
							msg.what = ERROR;
							msg.obj = item.getBookId();
							handler.sendMessage(msg); //缓存失败，发送错误消息处理
						}
						// Clearing these ends the LOADING progress chain on its next tick.
						loading = false;
						loadingItem = null;
					} 
					if (arraylistOffCache.size()>0) { //离线缓存列表存在时
						loading = true;
						// A one-element array used as an out parameter: after a failed
						// getChapterContent its first slot goes into the report sent by
						// submitError.
						String[] errMsg = new String[1];
						OffCacheItem item = arraylistOffCache.get(0);	//获取当前离线缓存项
						String bookid = item.getBookid(); //获取书籍id
						int pageid=item.getPageid();	//获取页ID
						int num = item.getChapterNum();	//获取章节数目
						String bookName=item.getBookName();	//离线缓存书籍名称
						String title=item.getTitle();	//离线缓存离线章节标题
						boolean suc=false;
						// Up to three passes; each fetches only chapters whose status is not 1,
						// and success is decided by the database check on bookid, pageid and
						// chapter count rather than by the in-memory statuses.
						for (int i = 0; i < 3;i++) { //尝试三次
							ArrayList<ChapterItem> list = item.getList();	//获取离线缓存章节列表
							for (int j = 0; j < list.size(); j++) {
								ChapterItem citem = list.get(j); //遍历列表
								if (citem.getStatus() == 1) {	//章节已经完成缓存
									continue;
								}
								else{
									String id = citem.getBookId();	//章节书籍ID
									String curid = citem.getCurId();	//章节ID
									String url = citem.getContentUrl();	//缓存章节网络URL
									boolean sucContent=BookReadHelper.getChapterContent(url, id, curid, true, errMsg);	//获取章节内容
									if (sucContent) { //获取章节内容成功
										list.get(j).setStatus(1);	//离线缓存项缓存成功
										DBHelper.getInstance().setChapterStatus(	//更新离线缓存书籍缓存章节状态
												citem.getBookId(),	
												citem.getCurId(),
												1);
									}
									else	//失败
									{
										list.get(j).setStatus(0);	//状态为0
										String mes="bookid:"+id+"  ChapterId:"+curid+"  contentUrl:"+url+"  errMsg:"+errMsg[0];
										BookReadHelper.submitError(mes, -1);
									}
								}
							}
							if(DBHelper.getInstance().isBookChaptersSuc(bookid, pageid, num)){//章节缓存成功		
								suc=true;
								break;
							}
						}
						// The result goes to the main thread in a Bundle because OFFLINEUPDATE
						// shows a dialog and sends a broadcast there; status is 1 only if the
						// database check passed.
						Bundle b=new Bundle();
						b.putString("bookid",bookid);
						b.putString("bookname", bookName);
						b.putString("title", title);
						b.putInt("pageid", pageid);
						b.putInt("status", suc?1:0);
						Message m=handler.obtainMessage();
						m.what=OFFLINEUPDATE;
						m.setData(b);
						m.sendToTarget();
						try{
							// The head is removed whatever the outcome, so a failed cache is not
							// tried again automatically.
							synchronized (arraylistOffCache) { arraylistOffCache.remove(0); }	//离线缓存从队列中移除
						}catch(Exception e){}
						loading = false;
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * True only when every chapter has status 1; a null item counts as not done, and a book with
	 * no chapters counts as done.
	 */
	private boolean downloadSuc(DownloadBook item) {
		if (item != null) {
			for (int i = 0; i < item.getItems().size(); i++) {
				if (item.getItems().get(i).getStatus() != 1) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(intent==null)
			return;
		// "which" defaults to 1: 1 queues Config.downloadBook, 2 queues Config.offCacheItem, 3
		// hands the intent's url to DownloadManager; cases 1 and 2 read static Config fields, so
		// callers set those before starting the service.
		int which = intent.getIntExtra("which", 1);
		// Books are matched by book id, so a book already queued, including the one in progress,
		// is not added twice.
		if (which == 1&&Config.downloadBook!=null) {
			boolean sameBook=false;
			synchronized (arraylist) {
			for(int i=0;i<arraylist.size();i++){
				if(arraylist.get(i).getBookId().equals(Config.downloadBook.getBookId())){
					sameBook=true;
					break;
				}
			}
			}
			if(sameBook==false)
			{
				synchronized (arraylist) { arraylist.add(Config.downloadBook); }
				synchronized (thread) {
					// notify wakes the worker if it is waiting; if the worker is between its
					// checks, its second size test under the same lock sees the new entry.
					thread.notify();
				}
			}
		}
		if(which==2&&Config.offCacheItem!=null){
			boolean sameBook=false;
			synchronized (arraylistOffCache) {
			for(int i=0;i<arraylistOffCache.size();i++){
				// Offline items are matched by getId, not by book id.
				if(arraylistOffCache.get(i).getId().equals(Config.offCacheItem.getId())){
					sameBook=true;
					break;
				}
			}
			}
			if(sameBook==false)
			{
				synchronized (arraylistOffCache) { arraylistOffCache.add(Config.offCacheItem); }
				synchronized (thread) {
					thread.notify();
				}
			}
		}
		if(which==3)	//通过系统DownloadManager下载
		{
			String url = intent.getStringExtra("url");
			String minitype=intent.getStringExtra("mimetype");
			String title=intent.getStringExtra("title");
			String fileName=intent.getStringExtra("filename");
			boolean addShelf=intent.getBooleanExtra("addshelf", false);
			if(url!=null){
				// Only the most recent URL is remembered, so repeating the last one shows a tip
				// while an earlier URL can be enqueued again.
				if(lastUrl!=null&&lastUrl.equals(url))
					MyDialogs.ShowTipDialog(getApplicationContext(), 2, "该文件已在下载队列中...", 0);
				else
					download(url,minitype,title,fileName, addShelf);
			}
		}
	}
	/**
	 * Created on first use in download and reused by handler_loading for its queries.
	 */
	DownloadManager manager = null;
	/**
	 * DownloadManager ids still being polled; an id leaves the list when its job succeeds or
	 * fails.
	 */
	public static ArrayList<Long> arraylistWebdown;
	public static String lastUrl;
	private void download(String url,String minitype,String title,String fileName,boolean addshelf) {
		try {
			try {
				if (manager == null)
					manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

				// Any failure while building or enqueuing the request falls to the catch below,
				// which opens the URL in another app instead.
				DownloadManager.Request request = new DownloadManager.Request(
						Uri.parse(url));
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
						| DownloadManager.Request.NETWORK_WIFI);
				request.setAllowedOverRoaming(false);
				if (minitype != null)
					request.setMimeType(minitype);
				request.setShowRunningNotification(true);
				request.setVisibleInDownloadsUi(true); // 设置该下载在系统“Downloads”中可见
				request.setDestinationInExternalPublicDir(
						Environment.DIRECTORY_DOWNLOADS, fileName);
				request.setTitle(title);			
				long downloadId = manager.enqueue(request);
				if(arraylistWebdown==null)
					arraylistWebdown=new ArrayList<Long>();
				arraylistWebdown.add(downloadId);
				lastUrl=url;
				if(addshelf){
					if(!DBHelper.getInstance().isExistLocalBook(url)){
						ContentValues values = new ContentValues();
						values.put("external", 1);//EXTERNAL_COLUMN
						// The shelf row's bookid is the DownloadManager id as text, which is how
						// handler_loading's updates find it; downloaded=2 marks it as in progress.
						values.put("bookid", String.valueOf(downloadId));
						values.put("name", title);
						values.put("author", "");
						values.put("cover_url", url);
						values.put("cur_pos",0);
						values.put("txtnum",1);
						values.put("update_flag", 0);
						values.put("downloaded", 2);//downloading
						SimpleDateFormat sDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String date = sDateFormat.format(new Date());
						values.put("last_visit", date);
						DBHelper.getInstance().insertShelf(values);
						MyDialogs.ShowTipDialog(getApplicationContext(),2, "《"+title+"》开始下载", 0);
					}
					else
						MyDialogs.ShowTipDialog(getApplicationContext(),2, "该文件已在下载队列中...", 0);
					updateShelf();
					// Clearing pending ticks first keeps a single polling chain however many files
					// are added.
					handler_loading.removeMessages(LOADING);
					handler_loading.sendEmptyMessage(LOADING);
				}
			} catch (Throwable e) {
				// Tries to view the URI with the MIME type first and, if no activity takes it, the
				// bare URI; if that also throws, the outer catch shows a tip that the phone cannot
				// download the file.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setDataAndType(uri, minitype);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
					return;
				} catch (ActivityNotFoundException anf) {
				} catch (Exception ex) {
				}
				Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent2);
			}
		} catch (Throwable ex) {
			MyDialogs.ShowTipDialog(getApplicationContext(),1, "亲，你的手机无法下载该文件",0);
		}
	}

	/**
	 * Polls DownloadManager for each tracked id, mirrors its status into the shelf database and
	 * broadcasts, then reposts itself after 1.5 seconds; an exception skips the repost, ending the
	 * chain until download posts a new tick.
	 */
	private Handler handler_loading = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {	
				DownloadManager.Query query = new DownloadManager.Query();
				for (int i = 0; i < arraylistWebdown.size(); i++) {
					long downId=arraylistWebdown.get(i);
					query.setFilterById(downId);
					Cursor c = manager.query(query);
					if (c != null && c.moveToFirst()) {
						int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
						switch (status) {
						case DownloadManager.STATUS_PAUSED:
						case DownloadManager.STATUS_PENDING:
							// Paused and pending jobs are only marked as downloading; no progress
							// is broadcast for them.
							DBHelper.getInstance().setBookDownloading(downId+"");
							break;
						case DownloadManager.STATUS_RUNNING:
								loading=true;
								DBHelper.getInstance().setBookDownloading(downId+"");
								Message msg3=new Message();
								msg3.what=WEBBOOK_LOADING;
								Bundle data=new Bundle();
								data.putString("bookId", downId+"");
								data.putInt("totalSize", c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
								data.putInt("downloadedSize", c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
								msg3.setData(data);
								handler.sendMessage(msg3);
							break;
						case DownloadManager.STATUS_SUCCESSFUL:
								loading=false;
								Message msg1=new Message();
								msg1.what=SUC;
								msg1.obj=downId+"";
								handler.sendMessage(msg1);
								// The stored path is rebuilt as the public Downloads directory
								// plus the file name taken from the decoded local URI.
								String path=c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
								path=URLDecoder.decode(path);
								path=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+AppUtils.getFileName(path);
								DBHelper.getInstance().updateBookpath(downId+"", path);
								File filee=new File(path);
								int l1=(int) filee.length();
								// A zero length, which File.length also gives for a missing file,
								// is stored as 1 instead.
								if(l1==0)
									l1=1;
								DBHelper.getInstance().updateBookSize(downId+"", l1);
								DBHelper.getInstance().setBookDownloaded(downId+"");	
								// After path and size are saved, setBookIdNull is called on the
								// row and the id leaves the polling list, so the job is not
								// handled again.
								DBHelper.getInstance().setBookIdNull(downId+"");
								handler.sendEmptyMessageDelayed(UPDATE_SHELF, 1000);
								updateWebDownloadlist(downId);
							break;
						case DownloadManager.STATUS_FAILED:	//download_book_error
								loading=false;
								Message msg2=new Message();
								msg2.what=ERROR;
								msg2.obj=downId+"";
								handler.sendMessage(msg2);
								updateWebDownloadlist(downId);
								DBHelper.getInstance().setBookDownloadError(downId+"");
								handler.sendEmptyMessageDelayed(UPDATE_SHELF, 1000);
							break;
						}
					}
					if (c != null)
						c.close();
				}
				handler_loading.sendEmptyMessageDelayed(LOADING, 1500);
			} catch (Throwable e) {

			}
		}
	};
	/**
	 * Only reads Content-Range when the content length is unknown (negative); gives the length
	 * left after the local size, or remainlength as it was.
	 */
	private long getSize(HttpURLConnection conn,long remainlength,long fileSize) {

		if (remainlength < 0L) {
			String acceptRanges = conn.getHeaderField("Content-Range");
			if (acceptRanges != null) {
				int index = acceptRanges.indexOf('/');
				if (index != -1) {
					String length = acceptRanges.substring(index + 1,
							acceptRanges.length());
					Log.e(TAG, "length = " + length);
					try {
						// Worked example: local size 1024 and "Content-Range: bytes
						// 1024-4095/4096" parse to 4096 after the slash, returning 3072; a
						// non-numeric total such as "*" fails to parse, is logged, and the
						// original value is returned.
						return Long.parseLong(length) - fileSize;
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}
				}
			}
		}
		return remainlength;
	}
	/**
	 * A long argument boxes to Long and selects remove(Object), so the id is removed by value, not
	 * by index; polling stops once no ids remain.
	 */
	private void updateWebDownloadlist(long downloadId) {
		arraylistWebdown.remove(downloadId);
		if(arraylistWebdown.size()==0)
			handler_loading.removeMessages(LOADING);
	}

	/**
	 * Sends the shelf update broadcast with which set to 0.
	 */
	private void updateShelf() {
		Intent intent = new Intent();
		intent.setAction("com.shelf.action.update.broadcast");
		intent.putExtra("which", 0);
		sendBroadcast(intent);		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// close is set under the worker's monitor, then System.exit ends the whole process, worker
		// thread included.
		synchronized (thread) {
			close = true;
		}
		System.exit(0);
	}
	/**
	 * Reports whichever of the worker or the DownloadManager poller last set loading.
	 */
	public static boolean getLoading() {
		return loading;
	}

	/**
	 * Lets the worker return the next time it finds both queues empty; onCreate does not reset
	 * close, so setOpened clears it for a later start.
	 */
	public static void setClosed() {
		close = true;
	}

	public static void setOpened() {
		close = false;
	}
}
