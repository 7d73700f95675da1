/*
 * Turns a bookmark into an Intent that opens the right screen, and starts it. getIntent picks the
 * target from the bookmark type: "1" is an online book, "3" a book bag, "4" a local file chosen by
 * extension, "5" the help page. For the menu path it builds a launcher intent to Loading that
 * carries the whole bookmark instead. move2ContentByFileName looks up a stored bookmark for a
 * local file, or builds a fresh one, before handing it to move2Content. For the ".sqb.zip" case,
 * modifyInfo reads the packed cover file to get a title.
 */
package com.norveza.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norveza.app.BookIndexLocalApp;
import com.norveza.beans.BookContentInfo;
import com.norveza.beans.BookIndexInfo;
import com.norveza.beans.BookMarkInfo;
import com.norveza.beans.UserInfo;
import com.norveza.controller.Book;
import com.norveza.controller.BookContent;
import com.norveza.controller.Help;
import com.norveza.controller.Loading;
import com.norveza.database.BookMarkHelper;
import com.sq.sdk.log.Log4an;
import com.sq.sdk.version.ConfigVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class Move2ContentTools {
	private static final String TAG = "zyc_Move2ContentTools";
	/**
	 * Returns null for an unknown type, a type "4" bookmark without a file name, or an
	 * unrecognised extension; callers must check for null. Every intent returned gets
	 * FLAG_ACTIVITY_CLEAR_TOP.
	 */
	public static Intent getIntent(Context context, BookMarkInfo bookMarkInfo, boolean isMenuItem){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		BookContentInfo params = new BookContentInfo();
		// The menu path skips type mapping and lets Loading receive the bookmark under the key
		// "bookmark".
		if(isMenuItem){
			bundle.putSerializable("bookmark", bookMarkInfo);
			intent.putExtras(bundle);
			ComponentName cn = new ComponentName(context.getPackageName(), Loading.class.getName());
			intent.setComponent(cn);
			intent.setAction("android.intent.action.MAIN");
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		}else {
			
			// Each reader branch fills a BookContentInfo under "params" with a type string the
			// reader uses: "net", "txt", "umd", "epub", "sqb", "sqd" or "bag". Both values of the
			// "turnpagemode" setting open BookContent.
			if("1".equals(bookMarkInfo.getType())){
				params.setBookid(bookMarkInfo.getBookId());
				params.setChapterid(bookMarkInfo.getChapterId());
				params.setPercent1(bookMarkInfo.getParam1());
				params.setPercent2(bookMarkInfo.getParam2());
				params.setBookname(bookMarkInfo.getMarkTitle());
				params.setType("net");
				params.setImageUrl(bookMarkInfo.getImgUrl());
				// Online and bag books also carry the bookmark's disclaimer under "disclaimer".
				bundle.putSerializable("disclaimer", bookMarkInfo.getDisclaimerInfo());
				bundle.putSerializable("params", params);
				intent.putExtras(bundle);
				if(context.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("turnpagemode",5)==6){
					intent.setClass(context, BookContent.class);
				}else{
					intent.setClass(context, BookContent.class);
				}
			}else if("4".equals(bookMarkInfo.getType())){
				
				if(bookMarkInfo.getFileName()==null){
					Log4an.e(TAG, "type = 4 but filename is null");
					return null;
				}else{
					// The name is trimmed and lower-cased before the suffix check, so " Book.TXT"
					// is handled as txt.
					if(bookMarkInfo.getFileName().trim().toLowerCase().endsWith(".txt")){
						
						params.setFileName(bookMarkInfo.getFileName());
						params.setPercent2(bookMarkInfo.getParam2());
						params.setType("txt");
						bundle.putSerializable("params", params);
						intent.putExtras(bundle);
						if(context.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("turnpagemode",5)==6){
							intent.setClass(context, BookContent.class);
						}else{
							intent.setClass(context, BookContent.class);
						}
					}else if(bookMarkInfo.getFileName().trim().toLowerCase().endsWith(".umd")){
						params.setFileName(bookMarkInfo.getFileName());
						params.setPercent2(bookMarkInfo.getParam2());
						params.setType("umd");
						bundle.putSerializable("params", params);
						intent.putExtras(bundle);
						if(context.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("turnpagemode",5)==6){
							intent.setClass(context, BookContent.class);
						}else{
							intent.setClass(context, BookContent.class);
						}
					} else if (bookMarkInfo.getFileName().trim().toLowerCase().endsWith(".epub")) {
						// Unlike txt and umd, epub keeps a chapter id and both position values.
						params.setChapterid(bookMarkInfo.getChapterId());
						params.setFileName(bookMarkInfo.getFileName());
						params.setPercent1(bookMarkInfo.getParam1());
						params.setPercent2(bookMarkInfo.getParam2());
						params.setType("epub");
						bundle.putSerializable("params", params);
						intent.putExtras(bundle);
						if (context.getSharedPreferences("setting",
								Context.MODE_PRIVATE).getInt("turnpagemode",
								5) == 6) {
							intent.setClass(context, BookContent.class);
						} else {
							intent.setClass(context, BookContent.class);
						}
					} else if (bookMarkInfo.getFileName().trim().toLowerCase()
							.endsWith(".sqb.zip")) {
						params.setFileName(bookMarkInfo.getFileName());
						// Package formats take the chapter from getChapterFileName, not
						// getChapterId.
						params.setChapterid(bookMarkInfo.getChapterFileName());
						params.setPercent1(bookMarkInfo.getParam1());
						params.setPercent2(bookMarkInfo.getParam2());
						params.setMark_title(bookMarkInfo.getMarkTitle());
						params.setType("sqb");
						bundle.putSerializable("params", params);
						intent.putExtras(bundle);
						if (context.getSharedPreferences("setting",
								Context.MODE_PRIVATE).getInt("turnpagemode",
								5) == 6) {
							intent.setClass(context, BookContent.class);
						} else {
							intent.setClass(context, BookContent.class);
						}
					} else if (bookMarkInfo.getFileName().trim().toLowerCase()
							.endsWith(".sqd.zip")) {
						params.setFileName(bookMarkInfo.getFileName());
						params.setChapterid(bookMarkInfo.getChapterFileName());
						params.setPercent1(bookMarkInfo.getParam1());
						params.setPercent2(bookMarkInfo.getParam2());
						params.setType("sqd");
						bundle.putSerializable("params", params);
						intent.putExtras(bundle);
						if (context.getSharedPreferences("setting",
								Context.MODE_PRIVATE).getInt("turnpagemode",
								5) == 6) {
							intent.setClass(context, BookContent.class);
						} else {
							intent.setClass(context, BookContent.class);
						}
					}else{
						Log4an.e(TAG, "不识别的文件路径"+bookMarkInfo.getFileName());
						return null;
					}
				}
			}else if("3".equals(bookMarkInfo.getType())){
				params.setFileName(bookMarkInfo.getFileName());
				params.setChapterid(bookMarkInfo.getChapterFileName());
				params.setPercent1(bookMarkInfo.getParam1());
				params.setPercent2(bookMarkInfo.getParam2());
				params.setNumchapter(bookMarkInfo.getNumchapter());
				params.setBookid(bookMarkInfo.getBookId());
				params.setBookname(bookMarkInfo.getMarkTitle());
				params.setType("bag");
				bundle.putSerializable("disclaimer", bookMarkInfo.getDisclaimerInfo());
				bundle.putSerializable("params", params);
				intent.putExtras(bundle);
				
				if(context.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("turnpagemode",5)==6){
					intent.setClass(context, BookContent.class);
				}else{
					intent.setClass(context, BookContent.class);
				}
			}else if("5".equals(bookMarkInfo.getType())){//新手帮助页面
				// The help page gets no extras; only the flag added at the end applies.
				intent.setClass(context, Help.class);
			}else {
				Log4an.e(TAG, "type = "+ bookMarkInfo.getType()+" i cannot recognise it");
				return null;
			}
			
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	//读取书包中的bookcover.xml，以其中的书名作为书签名称；解包失败时用文件名
	private static void modifyInfo(BookMarkInfo bookMarkInfo,String filenamessss){
		
		InputStream is = null;
		if(filenamessss==null||"".equals(filenamessss)){
			Log4an.e(TAG, "filename is null");
			return;
		}
		try {
			is = BookBagUtil.unzip2(BookBagUtil.decode2Zip3(filenamessss,ConfigVersion.SN),"bookcover.xml");
			if(is!=null){
				BookIndexLocalApp indexapp = new BookIndexLocalApp(is);
				List<BookIndexInfo> bookinfolist = indexapp.getInfos(null);
				if(bookinfolist!=null&&bookinfolist.get(0)!=null){
					BookIndexInfo info = bookinfolist.get(0);
					bookMarkInfo.setMarkTitle(info.getBookname());
					Log4an.v(TAG, "bookname = "+bookMarkInfo.getMarkTitle());
				}else {
					Log4an.v(TAG, "bookindexinfo is null");
				}
			}else {
				Log4an.v(TAG, "is is null");
			}
		} catch (Exception e) {
			Log4an.e(TAG, "解包失败，"+filenamessss+"的书签的名称设置为文件名"+e.toString());
			int indexOfDot = filenamessss.indexOf(".");
			if(indexOfDot>0) {
				bookMarkInfo.setMarkTitle(filenamessss.substring(0,indexOfDot));
			}
		}finally{
			// Closes the stream from unzip2 on both success and failure.
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 根据bookmarkinfo进入阅读
	 * 
	 * @param context
	 * @param bookMarkInfo
	 */
	public static void move2Content(Context context,BookMarkInfo bookMarkInfo){
		Intent intent = getIntent(context, bookMarkInfo,false);
		if(intent ==null){
			return;
		}
		// A Book screen starts the reader with request code 1, so the result comes back to it. Any
		// other context starts the reader without waiting for a result.
		if(context instanceof Book){
			((Book)context).startActivityForResult(intent, 1);
		}else{
			context.startActivity(intent);
		}
	}
	/**
	 * 根据filename进入阅读，同时进入阅读之前，会创建bookmarkinfo对象
	 * 
	 * @param context
	 * @param filename
	 */
	public static void move2ContentByFileName(Context context,String filename){
		if(filename==null||filename.equals("")){
			Log4an.e(TAG,"SD local file filename is null or ''");
			return;
		}
		BookMarkInfo bookMarkInfo = null;
		// Looks up an existing type "4" bookmark for this file under the current uid, so reading
		// resumes at the stored position.
		bookMarkInfo = BookMarkHelper.getBookMarkByArgs(context, filename, "4", UserInfo.getInstance(context).getUid());
		if(bookMarkInfo!=null){
			move2Content(context, bookMarkInfo);
		}else{
			// The new bookmark starts at the beginning of the file and is not stored by this
			// method. txt and umd set only param2 to "0"; epub, sqb and sqd set param1 "0" and
			// param2 "1".
			bookMarkInfo = new BookMarkInfo();
			bookMarkInfo.setFileName(filename);
			bookMarkInfo.setType("4");
			if(bookMarkInfo.getFileName().trim().toLowerCase().endsWith(".txt")){
				bookMarkInfo.setParam2("0");
			}else if(bookMarkInfo.getFileName().trim().toLowerCase().endsWith(".epub")){
				bookMarkInfo.setParam1("0");
				bookMarkInfo.setParam2("1");
			}else if(bookMarkInfo.getFileName().trim().toLowerCase().endsWith(".umd")){
				bookMarkInfo.setParam2("0");
			}else if(bookMarkInfo.getFileName().trim().toLowerCase().endsWith(".sqb.zip")){
				// Only ".sqb.zip" reads a title from the package; other formats keep no title.
				modifyInfo(bookMarkInfo, filename);
				bookMarkInfo.setParam1("0");
				bookMarkInfo.setParam2("1");
			}else if(bookMarkInfo.getFileName().trim().toLowerCase().endsWith(".sqd.zip")){
				bookMarkInfo.setParam1("0");
				bookMarkInfo.setParam2("1");
			}else{
				// Other extensions, including any getIntent does not accept, return here without
				// opening anything.
				Log4an.e(TAG,"the file type is not txt,epub,umd");
				return;
			}
			move2Content(context, bookMarkInfo);
		}
	}
}
