/*
 * Keeps a small in-memory window of reader chapters around the current chapter and fetches missing
 * neighbours over the network. getCurPage loads the first chapter, resets the window to that
 * chapter and starts a PageFetchThread to prefetch the next one. loadPage serves a neighbour from
 * the window through getPage or fetches it on the calling thread, then posts the result to the UI
 * thread through OnAfterLoadPage; setCurrentPage then moves curInfo onto it. Each fetch uses
 * cdnHandler when the catalog entry has a content URL; otherwise it uses handler and turns CDN off
 * for this instance. infoList also serves as the lock for the shared parsers, and operateTime
 * stamps requests so a prefetch result is kept only if no newer navigation happened.
 */
package com.norveza.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.norveza.app.BookContentNetCdnHandler;
import com.norveza.app.BookContentNetHandler;
import com.norveza.base.HandlerBase;
import com.norveza.beans.BookContentCatalogData;
import com.norveza.beans.BookContentInfo;
import com.norveza.beans.UserInfo;
import com.sq.sdk.log.Log4an;
import com.sq.sdk.version.ConfigVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class BookContentPageCache {
	//当前页	
	private BookContentInfo curInfo;	
	//参数，包含bookid,chapterid
	private BookContentInfo mParams;	
	//缓存页列表
	private List<BookContentInfo> infoList = new ArrayList<BookContentInfo>();
	
	/**
	 * Parses chapter XML into BookContentInfo objects. Both the caller's thread and
	 * PageFetchThread use it, so each parse and its getParsedData read happen under the infoList
	 * lock.
	 */
	private HandlerBase<BookContentInfo> handler = null;
	/**
	 * One flag per direction: loadPage returns at once, without calling back, while a load in that
	 * direction is still running.
	 */
	private boolean isLoadingPrev;
	private boolean isLoadingNext;
	/**
	 * Time of the latest navigation or prefetch request; a PageFetchThread keeps its result only
	 * if this still equals the stamp it was started with.
	 */
	private long operateTime;
	
	// cdn的开关，默认为true，用来在cdn出现错误后切换到 php
	private boolean isUseCdnHandler = true;
	/**
	 * When the window holds more than this many chapters, getPage and loadPage drop one entry from
	 * the end far from the reader.
	 */
	private final int CACHE_MAX = 5;
	
	/**
	 * Used in the trim rule: with 6 entries, an index of 6 - (2 + 1) = 3 or more drops the first
	 * entry.
	 */
	private final int CACHE_COUNT = 2;
	//cdn的开关，默认false
	private static boolean cdnHandlerSwitch;
	
	/**
	 * 标记是否第一次缓存
	 */
	private boolean hasCacheFirst; 
	
	/**
	 * cdn 章节内容解析
	 */
	private HandlerBase<String> cdnHandler;
	
	/**
	 * Builds both parsers and reads the CDN switch from the "config" preferences, falling back to
	 * false when the key is absent.
	 */
	public BookContentPageCache(Context context) {
		handler = new BookContentNetHandler(context);
		cdnHandler = new BookContentNetCdnHandler(context);	
		 
		//未设置时默认为 false
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		cdnHandlerSwitch = sp.getBoolean("cdncontrol", false);
		Log4an.i("xrq_BCpageCache", "ANSITEID = " + ConfigVersion.ANSITEID + "____SpGet_cdnHandlerSwitch: " 
				+ cdnHandlerSwitch + "__isChangedStandbyServer: " + Config.isChangedStandbyServer);
	}
	
	/**
	 * Matches by chapter id, not by object identity. An entry whose chapter id is null is never
	 * reported as present.
	 */
	private boolean contains(List<BookContentInfo> infoList, BookContentInfo info) {
		if (infoList == null || info == null || info.getChapterid() == null)
			return false;
		
		for (int i = 0; i < infoList.size(); i++) {
			if (info.getChapterid().equals(infoList.get(i).getChapterid())) {
				return true;
			}
		}
		
		return false;
	}
	
	//预加载当前页的下一页
	public void cacheNextPageThread(Context context, BookContentInfo prepared_page, BookContentCatalogData catalogData) {
		// The stamp is set before the thread starts, so any older prefetch thread still running
		// will find a mismatch and discard its result.
		this.operateTime = System.currentTimeMillis();
		new PageFetchThread(context, prepared_page, operateTime, catalogData).start();
	}
	
	public BookContentInfo getBookInfos() {
		return curInfo;
	}
	
	
	//第一次 从网络获取 章节
	public BookContentInfo getCurPage(Context context, BookContentInfo params, BookContentCatalogData catalogData) 
			throws IOException, SAXException{
		
		BookContentInfo ret = null;
		
		// Needs both a book id and a chapter id; otherwise it logs the problem and returns null
		// without touching the cache.
		if (params == null || params.getBookid() == null || params.getChapterid() == null) {
			if(params == null){
				Log4an.e("xrq_BCpageCache", "getCurPage error: params null");
			}else{
				Log4an.e("xrq_BCpageCache", "getCurPage error: params.bid= " + params.getBookid() + "_cid= " + params.getChapterid());
			}
			return ret;
		} 
		try {
			
			//根据章节id取章节数据，并缓存当前章节的下一章节
			Log4an.i("xrq_BCpageCache", "第一次连网获取当前章：cdnSwitch: " + cdnHandlerSwitch 
					+ "__isUseCDN: " + isUseCdnHandler + "__isChangedServer: " 
					+ Config.isChangedStandbyServer + "__Chapterid= " + params.getChapterid());
			// The third argument "1" fills the same slot that PageFetchThread fills with its
			// chapter count.
			String url = getUrl(context, new String[] {params.getBookid(), params.getChapterid(),"1"}, true);
			// CDN is used only if the stored switch is on, no earlier fallback has disabled it for
			// this instance, and the standby server is not in use.
			final boolean isRunCDN = cdnHandlerSwitch && isUseCdnHandler && !Config.isChangedStandbyServer;
			if(isRunCDN){
				BookContentInfo bookCacheInfo = null;
				try {
					//先从目录数据中取本章信息
					bookCacheInfo = catalogData.getInfoById(params.getBookid(), params.getChapterid());
				} catch (Exception e) {
					e.printStackTrace();
				}
				//有内容地址就从cdn获取内容，否则从php获取
				if (bookCacheInfo != null && !TextUtils.isEmpty(bookCacheInfo.getChapterContentUrl())) {
					//获取章节内容
					List<String> bookText;
					// Locks infoList so a running PageFetchThread cannot use cdnHandler between
					// this parse and the read of its result.
					synchronized (infoList) {
						XMLHelper.doParse(context, cdnHandler, null, new String[]{bookCacheInfo.getChapterContentUrl(), url});
						bookText = cdnHandler.getParsedData();
					}
					if(bookText != null && bookText.size()>0 ){
						//把章节内容添加进去
						bookCacheInfo.setChaptercontent(bookText.get(0));
					}
					// Records which fields came back null as four 0/1 flags in the order content,
					// name, previous id, next id. For example, content present and name missing
					// gives "0&1&0&0". Each fetch overwrites the earlier value.
					SharedPreferences sp = context.getSharedPreferences("info_fail", 0);
					SharedPreferences.Editor edit = sp.edit();
					StringBuilder sb= new StringBuilder();
					
					String s = "0";
					if(bookCacheInfo.getChaptercontent()==null){
						s = "1";
					}
					sb.append(s).append("&");
					s = "0";
					if(bookCacheInfo.getChaptername()==null){
						s = "1";
					}
					sb.append(s).append("&");
					s = "0";
					if(bookCacheInfo.getPrechapterid()==null){
						s = "1";
					}
					sb.append(s).append("&");
					s = "0";
					if(bookCacheInfo.getNextchapterid()==null){
						s = "1";
					}
					sb.append(s);
					edit.putString("cause", sb.toString());
					edit.commit();
					// A CDN chapter is accepted only with non-null content and a non-empty name;
					// otherwise ret stays null and the method returns null without trying the
					// handler path.
					if(bookCacheInfo.getChaptercontent()!=null && !TextUtils.isEmpty(bookCacheInfo.getChaptername())){
						ret = bookCacheInfo;
					}
				} else { 
					// The catalog has no content URL for this chapter, so it is loaded through
					// handler, and CDN stays off for this instance from then on.
					Log4an.e("bookcontentCache_xrq", "getCurPage . cdn error to php");
					// PHP获取内容
					synchronized (infoList) {
						XMLHelper.doParse(context,handler,url);
						// An empty or null parse result throws here, and the generic catch below
						// turns that into a null return.
						ret = handler.getParsedData().get(0);
					}
					
					// Copies the book's image, name, author and source URL into the disclaimer so
					// it can be shown on its own.
					if (ret != null && ret.getDisclaimerInfo() != null) {
						ret.getDisclaimerInfo().setImgUrl(ret.getImageUrl());
						ret.getDisclaimerInfo().setBookName(ret.getBookname());
						ret.getDisclaimerInfo().setAuthor(ret.getAuthor());
						ret.getDisclaimerInfo().setChapterSourceUrl(ret.getChapterSrcUrl());
					}
					isUseCdnHandler=false;
				}
			}else {
				synchronized (infoList) {
					XMLHelper.doParse(context,handler,url);
					ret = handler.getParsedData().get(0);
				}
				if (ret != null && ret.getDisclaimerInfo() != null) {
					ret.getDisclaimerInfo().setImgUrl(ret.getImageUrl());
					ret.getDisclaimerInfo().setBookName(ret.getBookname());
					ret.getDisclaimerInfo().setAuthor(ret.getAuthor());
					ret.getDisclaimerInfo().setChapterSourceUrl(ret.getChapterSrcUrl());
				}
			}
		
		} catch (IOException e) {
			throw e;
		} catch (SAXException e) {
			throw e;
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (ret == null) {
			return null;
		}
		// A successful first load discards every cached chapter and restarts the window at this
		// one; mParams from now on holds the book id for later URLs.
		infoList.clear();
		infoList.add(ret);
		curInfo = ret;
		mParams = params;
		// Prefetches only when a next chapter id exists; an id of "0" still starts the thread,
		// which then skips the fetch.
		if(!TextUtils.isEmpty(ret.getNextchapterid())) {
			//预加载下一章
			cacheNextPageThread(context, ret, catalogData);
		} 
		return ret;
	}
	
	//获取当前页
	public BookContentInfo getCurrInfo(Context context){	
		return curInfo;
	}
	
	/**
	 * Returns the cached neighbour of curInfo, or null if it is not cached. It never fetches and
	 * never moves curInfo.
	 */
	public BookContentInfo getPage(Context context, boolean isNext, BookContentCatalogData catalogData) {
		BookContentInfo ret = null;
		
		if (infoList.size() == 0 || mParams == null || mParams.getBookid() == null || mParams.getChapterid() == null)
			return ret;
		
		try {
			// Gives -1 when curInfo is not in the window, which makes both directions return null.
			int idx = infoList.indexOf(curInfo);
			
			// Removes at most one entry per call. With 6 entries: index 0 drops the last entry,
			// indexes 3 to 5 drop the first, and indexes 1 and 2 remove nothing.
			if (infoList.size() > CACHE_MAX) {
				if (idx == 0) {
					infoList.remove(infoList.size() - 1); 	
				} else if (idx >= infoList.size() - (CACHE_COUNT + 1)){
					infoList.remove(0);
				}
				// Looked up again because removing the first entry shifts every index down by one.
				idx = infoList.indexOf(curInfo);
			} 
			
			if (isNext) {
				if (idx >= 0 && idx < infoList.size() - 1) {	
					ret = infoList.get(idx + 1);
					
					// When the returned page is the last one cached, a prefetch past it starts,
					// and the new stamp invalidates older prefetch threads.
					operateTime = System.currentTimeMillis();
					//缓存当前章节的下一章
					if (idx + 1 == infoList.size() - 1 )
						cacheNextPageThread(context, ret, catalogData);
				}
			} else {
				// Backward moves only read the window; no previous chapter is prefetched.
				if (idx > 0) {	
					ret = infoList.get(idx - 1);	
					operateTime = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Adds the current user's session to the chapter URL; firstTime is true only for the initial
	 * load in getCurPage.
	 */
	public String getUrl(Context context, String[] args, boolean firstTime) {
		return Urls.getBookContentUrl(args, UserInfo.getInstance(context).getSession(), firstTime);
	}

	/**
	 * True if a later chapter is cached. When curInfo is the last entry, it falls back to its next
	 * id, which must not be null, "" or "0". With curInfo missing from a non-empty window, neither
	 * branch matches and it returns false.
	 */
	public boolean hasNextChapter() {
		boolean ret = false;
		try {
			if (curInfo != null){
				int id = infoList.indexOf(curInfo);
				if (id < infoList.size() - 1 && id >= 0){
					ret = true;
				} else if (id == infoList.size() - 1){
					String next = curInfo.getNextchapterid();
					ret = next != null && !"".equals(next) && !"0".equals(next);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * An index of 0, or -1 when curInfo is not cached, falls back to the previous id, which must
	 * not be null, "" or "0".
	 */
	public boolean hasPrevChapter() {
		boolean ret = false;
		try {
			if (curInfo != null) {
				int id = infoList.indexOf(curInfo);
				if (id > 0){
					ret = true;
				} else { 
					String pre = curInfo.getPrechapterid();
					ret = pre != null && !"".equals(pre) && !"0".equals(pre);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	//预加载前后章
	public void loadPage(final Activity context, final boolean isNext, final OnAfterLoadPage onAfterLoadPage, final BookContentCatalogData catalogData) throws IOException, SAXException{
		BookContentInfo ret = null;
		if(isNext){
			if(isLoadingNext){
				return;
			} else {
				isLoadingNext = true;
			}
		} else {
			if(isLoadingPrev){
				return;
			} else {
				isLoadingPrev = true;
			}
		}
		// Holds the lock for the whole load, so a prefetch thread started by getPage below waits
		// until this method leaves the block.
		synchronized(infoList){
			if (infoList.size() != 0 && mParams != null && mParams.getBookid() != null && mParams.getChapterid() != null) {
				try {
					BookContentInfo tmpInfo = null;
					int idx = infoList.indexOf(curInfo);
					operateTime = System.currentTimeMillis();
					
					// The same trim as in getPage; getPage can then remove one more entry if the
					// window is still above the limit.
					if (infoList.size() > CACHE_MAX) {
						if (idx == 0) {
							infoList.remove(infoList.size() - 1); 	
						} else if (idx >= infoList.size() - (CACHE_COUNT + 1)){
							infoList.remove(0);
						}
						idx = infoList.indexOf(curInfo);
					} 
					
					// A cache hit here can also start a prefetch, because getPage calls
					// cacheNextPageThread when the hit is the last cached entry.
					tmpInfo = getPage(context, isNext, catalogData);
					
					if (isNext) {
						if(tmpInfo != null){
							ret	= tmpInfo;
						} else {
							Log4an.i("xrq_BCpageCache", "cdnSwitch: " + cdnHandlerSwitch 
									+ "__isUseCDN: " + isUseCdnHandler 
									+ "__isChangedServer: " + Config.isChangedStandbyServer 
									+ "__Chapterid= " + curInfo.getNextchapterid());
							//下一章
							String nextUrl = getUrl(context, new String[] {mParams.getBookid(), curInfo.getNextchapterid(), "1"}, false);
							
							final boolean isRunCDN = cdnHandlerSwitch && isUseCdnHandler && !Config.isChangedStandbyServer;
							if (isRunCDN) {
								BookContentInfo bookCacheInfo = null;
								try {
									//先从目录数据中取本章信息
									bookCacheInfo = catalogData.getInfoById(curInfo.getBookid(), curInfo.getNextchapterid());
								} catch (Exception e) {
									e.printStackTrace();
									bookCacheInfo = null;
								}
								//有内容地址就从cdn获取内容，否则从php获取
								if (bookCacheInfo != null && !TextUtils.isEmpty(bookCacheInfo.getChapterContentUrl())) {
									List<String> bookText = new ArrayList<String>();
									
									//获取章节内容
									XMLHelper.doParse(context, cdnHandler, null, new String[]{bookCacheInfo.getChapterContentUrl(), nextUrl});
									bookText = cdnHandler.getParsedData();
									if(bookText != null && bookText.size() >0 ){
										//把章节内容添加进去
										bookCacheInfo.setChaptercontent(bookText.get(0));
									}
									// Writes the same four-flag record as getCurPage, this time
									// for the fetched next chapter.
									SharedPreferences sp = context.getSharedPreferences("info_fail", 0);
									SharedPreferences.Editor edit = sp.edit();
									StringBuilder sb= new StringBuilder();
									
									String s = "0";
									if(bookCacheInfo.getChaptercontent()==null){
										s = "1";
									}
									sb.append(s).append("&");
									s = "0";
									if(bookCacheInfo.getChaptername()==null){
										s = "1";
									}
									sb.append(s).append("&");
									s = "0";
									if(bookCacheInfo.getPrechapterid()==null){
										s = "1";
									}
									sb.append(s).append("&");
									s = "0";
									if(bookCacheInfo.getNextchapterid()==null){
										s = "1";
									}
									sb.append(s);
									edit.putString("cause", sb.toString());
									edit.commit();
									if (bookCacheInfo.getChaptercontent() != null && !TextUtils.isEmpty(bookCacheInfo.getChaptername())) {
										ret = bookCacheInfo;
									}
								} else {
									// No content URL in the catalog, so this takes the handler
									// path and disables CDN for later fetches.
									XMLHelper.doParse(context,handler,nextUrl);
									bookCacheInfo = handler.getParsedData().get(0);
									ret = bookCacheInfo;
									isUseCdnHandler = false;
								}
							} else {
								XMLHelper.doParse(context,handler,nextUrl);
								tmpInfo = handler.getParsedData().get(0);
								ret	=	tmpInfo;
							}
							
							// A fetched next chapter goes at the end of the window and starts a
							// prefetch for the chapter after it.
							if (ret != null && !contains(infoList, ret)) {
								infoList.add(ret);
								cacheNextPageThread(context, ret, catalogData);
							}
						}
						if(ret != null){
							Log4an.d("lee.loadNext:" + ret.getChaptername(),operateTime+"");
						}
					} else {
						if(tmpInfo != null){
							ret	= tmpInfo;
						} else {
							Log4an.i("xrq_BCpageCache", "cdnSwitch: " + cdnHandlerSwitch 
									+ "__isUseCDN: " + isUseCdnHandler 
									+ "__isChangedServer: " + Config.isChangedStandbyServer 
									+ "__Chapterid= " + curInfo.getPrechapterid());
							//上一章的地址
							String preUrl = getUrl(context, new String[] {mParams.getBookid(), curInfo.getPrechapterid(), "1"}, false);

							// Same CDN choice as for the next chapter, applied to the previous id
							// of curInfo.
							final boolean isRunCDN = cdnHandlerSwitch && isUseCdnHandler && !Config.isChangedStandbyServer;
							if (isRunCDN) {
								BookContentInfo bookCacheInfo = null;
								try {
									//先从目录数据中取本章信息
									bookCacheInfo = catalogData.getInfoById(curInfo.getBookid(), curInfo.getPrechapterid());
								} catch (Exception e) {
									e.printStackTrace();
									bookCacheInfo = null;
								}
								//有内容地址就从cdn获取内容，否则从php获取
								if (bookCacheInfo != null && !TextUtils.isEmpty(bookCacheInfo.getChapterContentUrl())) {
									List<String> bookText = new ArrayList<String>();
									
									//获取章节内容
									XMLHelper.doParse(context, cdnHandler, null, new String[]{bookCacheInfo.getChapterContentUrl(), preUrl});
									bookText = cdnHandler.getParsedData();
									if(bookText != null && bookText.size()>0){
										//把章节内容添加进去
										bookCacheInfo.setChaptercontent(bookText.get(0));
									}
									SharedPreferences sp = context.getSharedPreferences("info_fail", 0);
									SharedPreferences.Editor edit = sp.edit();
									StringBuilder sb= new StringBuilder();
									
									String s = "0";
									if(bookCacheInfo.getChaptercontent()==null){
										s = "1";
									}
									sb.append(s).append("&");
									s = "0";
									if(bookCacheInfo.getChaptername()==null){
										s = "1";
									}
									sb.append(s).append("&");
									s = "0";
									if(bookCacheInfo.getPrechapterid()==null){
										s = "1";
									}
									sb.append(s).append("&");
									s = "0";
									if(bookCacheInfo.getNextchapterid()==null){
										s = "1";
									}
									sb.append(s);
									edit.putString("cause", sb.toString());
									edit.commit();
									if (bookCacheInfo.getChaptercontent() != null && !TextUtils.isEmpty(bookCacheInfo.getChaptername())) {
										ret = bookCacheInfo;
									}
								} else {
									XMLHelper.doParse(context,handler,preUrl);
									bookCacheInfo = handler.getParsedData().get(0);
									ret = bookCacheInfo ;
									isUseCdnHandler = false;
								}
							} else {
								XMLHelper.doParse(context, handler, preUrl);
								tmpInfo = handler.getParsedData().get(0);
								ret	= tmpInfo;
							}
							
							// A fetched previous chapter is put at the front of the window, and
							// nothing further back is prefetched.
							if (ret != null && !contains(infoList, ret))
								infoList.add(0, ret);
						}
						
						if (ret != null)
							Log4an.d("lee.loadPrev:" + ret.getChaptername(),operateTime+"");
					}
				} catch (IOException e) {
					throw e;
				} catch (SAXException e) {
					throw e;
				}catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Clears the direction flag when the fetch ends, including when an IO or parse
					// error is thrown to the caller.
					if(isNext){
						isLoadingNext = false;
					} else {
						isLoadingPrev = false;
					}
				}
			}
			// The callback is posted whenever the locked block finishes normally; pageInfo is null
			// when nothing was found or when mParams or the window was not ready.
			final BookContentInfo pageInfo = ret;
			context.runOnUiThread(new Runnable() {
				public void run() {
					onAfterLoadPage.runOnUiThread(pageInfo);
				}
			});
		}
		// Also clears the flag on the path where the preconditions failed and the try block never
		// ran.
		if(isNext){
			isLoadingNext = false;
		} else {
			isLoadingPrev = false;
		}
	}
	
	/**
	 * Moves curInfo one step in the window and keeps mParams on its chapter id. If that neighbour
	 * is not cached, the index error is caught and nothing changes; if curInfo is not cached,
	 * nothing happens.
	 */
	public void setCurrentPage(boolean isNext) {
		try {
			int idx = infoList.indexOf(curInfo);
			if (idx >= 0) {
				BookContentInfo newInfo =	null;
				if (isNext) {
					newInfo = infoList.get(idx + 1);
				} else {
					newInfo = infoList.get(idx - 1);	
				}
				
				mParams.setChapterid(newInfo.getChapterid());
				curInfo = newInfo;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives the page from loadPage on the UI thread, possibly null.
	 */
	public interface OnAfterLoadPage {
		public void runOnUiThread(BookContentInfo pageInfo);
	}
	
	/**
	 * Fetches the chapter or chapters that follow prepared_page and appends them to the window
	 * while holding the infoList lock.
	 */
	class PageFetchThread extends Thread {
		private Context context;
		private long mOperateTime;
		private BookContentInfo prepared_page;
		private BookContentCatalogData catalogData;
		
		public PageFetchThread(Context context, BookContentInfo prepared_page, long operateTime, BookContentCatalogData catalogData) {
			this.context = context;
			this.prepared_page = prepared_page;
			this.mOperateTime = operateTime;
			this.catalogData= catalogData;
		}	
		
		@Override
		public void run() {
			try {
				synchronized(infoList){
					int cidInt = 0;
					try {
						// A null or non-numeric next id leaves cidInt at 0, which is treated like
						// "0" and skips the fetch.
						cidInt = Integer.parseInt(this.prepared_page.getNextchapterid());
					} catch (Exception e) {
					}
					Log4an.i("xrq_BCpageCache", "cache：cid= " + cidInt + "__cdnSwitch: " 
									+ cdnHandlerSwitch + "__isUseCDN: " + isUseCdnHandler 
									+ "__isChangedServer: " + Config.isChangedStandbyServer);
					if (0 != cidInt) {
						String url = "";
						final boolean isRunCDN = cdnHandlerSwitch && isUseCdnHandler && !Config.isChangedStandbyServer;
						
						if (isRunCDN) {
							BookContentInfo bookCacheInfo = null;
							try {
								//先从目录数据中取本章信息
								bookCacheInfo = catalogData.getInfoById(this.prepared_page.getBookid(), cidInt + "");
							} catch (Exception e) {
								e.printStackTrace();
								bookCacheInfo = null;
							}
							// The handler URL is built even on the CDN path, since the CDN parse
							// receives it as its second address.
							url = getUrl(context, new String[] {prepared_page.getBookid(), cidInt + "", "1"}, false);
							//有内容地址就从cdn获取内容，否则从php获取
							if (bookCacheInfo != null && !TextUtils.isEmpty(bookCacheInfo.getChapterContentUrl())) {
								List<String> bookText = new ArrayList<String>();
								
								//获取章节内容
								XMLHelper.doParse(context, cdnHandler, null, new String[]{bookCacheInfo.getChapterContentUrl(), url});
								bookText = cdnHandler.getParsedData();
								//内容或章名为空时丢弃本章
								if(bookText == null || bookText.size() == 0 || TextUtils.isEmpty(bookText.get(0)) || TextUtils.isEmpty(bookCacheInfo.getChaptername())){
									bookCacheInfo = null;
								} else {
									bookCacheInfo.setChaptercontent(bookText.get(0));
								}
							} else { 
								// Falls back to handler for this chapter and turns CDN off for the
								// rest of this instance.
								XMLHelper.doParse(context,handler, url);
								bookCacheInfo = handler.getParsedData().get(0);
								isUseCdnHandler = false;
							}
							// Keeps the chapter only if no navigation or newer prefetch has
							// changed operateTime since this thread started, and only if it is not
							// cached yet.
							if (bookCacheInfo != null && mOperateTime == operateTime && !contains(infoList, bookCacheInfo)) {
								infoList.add(bookCacheInfo);
								Log4an.d("xrq.cache-suc " + bookCacheInfo.getChaptername(), mOperateTime+":"+operateTime);
							} else {
								Log4an.d("xrq.cache-fail:" + cidInt,mOperateTime+":"+operateTime);
							}
						} else {
							//第一次只缓存一章，之后每次缓存两章
							int count = 2;
							// The first handler-path prefetch of this instance asks for one
							// chapter and every later one asks for two; getCurPage does not reset
							// this.
							if(!hasCacheFirst){
								hasCacheFirst = true;
								count = 1;
							}
							
							Log4an.i("xrq_BCpageCache", "hasCacheFirst= " + hasCacheFirst + "_____hasCacheFirst= " + hasCacheFirst + "___cacheCount= " + count);
							
							url = getUrl(context,new String[]{prepared_page.getBookid(), cidInt + "", String.valueOf(count)}, false);
							XMLHelper.doParse(context, handler, url);
							List<BookContentInfo> list = handler.getParsedData();
							// A stale stamp drops the whole batch, even chapters that are not
							// cached yet.
							if (list != null && list.size() > 0 && mOperateTime == operateTime) {
								for (int i=0; i<list.size(); i++) {
									if(list.get(i) != null && !contains(infoList, list.get(i))){
										infoList.add(list.get(i));
										Log4an.d("lee.cache-suc "+(1+i)+"/"+list.size() + ":" + list.get(i).getChaptername(), mOperateTime+":"+operateTime);
									}
									// The loop stops at the first null entry, so chapters after it
									// in the batch are ignored.
									if(list.get(i) == null){
										break;
									}
								}
							} else {
								Log4an.d("lee.cache-fail:" + cidInt, mOperateTime+":"+operateTime);
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure ends the thread silently, leaving the window as it was before the
				// failing step.
				e.printStackTrace();
			}
		}
	}
}
