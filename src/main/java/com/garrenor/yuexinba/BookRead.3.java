package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.zalratec.main.R;
import com.garrenor.lib.Config;
import com.garrenor.lib.ErrorCode;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.BookPage;
import com.garrenor.ui.BookPageView;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.yuexinba.download.BookDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class BookRead extends CommonActivity implements View.OnClickListener{
	/*小说读取*/
	private	Bitmap		mCurPageBitmap = null;		//当前页
	private	Bitmap		mNextPageBitmap = null;		//下一页
	private Bitmap backg = null;             //背景图片
	private	Canvas		mCurPageCanvas  = null;	// 画布
	private	BookPageView	bookpageview = null;			// 显示对象 
	private	BookPage	mbook = null;
	private String FilePath=null;            // 文件保存的路径
	private String Filename=null;            // 文件名
	private int dispw,disph;                       // 屏幕宽高
	private int txtsize;
	private int linesize;                              // 字体大小 ，行距   
	/**
	 * txtcolor indexes this array, so it must stay within 0..5.
	 */
	private int colors[]={Color.BLACK,Color.GRAY,Color.RED,Color.BLUE,
			Color.GREEN,Color.YELLOW};
	private ArrayList<BookChapterItem> v_chapterlist=null;
	private int id;


	private Context mContext=null;
	private String bookid="";
	private Animation lo;
	private RelativeLayout layout_chapter_list,layout_loading;
	private LinearLayout layout_chapter_list_loading,layout_chapter_list_empty;
	private ListView chapter_listview;
	private TextView emptyTextTv;
	private ArrayList<HashMap<String, Object>> chapterlistItem;  //章节列表
	private int route=0;
	private BatteryLevelReceiver batteryLevelReceiver=null;
	private int position = 0;
	private int txt_order=1;     //章节顺序
	private int txtcolor=0;     //文本颜色id
	private boolean online_read_download=false;
	private RelativeLayout layout_wait;
	private AlertDialog tip_dialog;
	private int pageid=1;
	private RelativeLayout layout_empty;
	private String cover_url;          //描述文件的地址
	private ArrayList<MesItem> arraylist_mes=null;
	private int login_state=0;
	private boolean b_mesTip=true;
	private MesBroadCastReciver mesReciver=null;
	private boolean bclose=false;
	private boolean waiting_dlg_show=true;
	private String percent=null;
	private String contentUrl = null;
	private String chapterName = "";
	/**
	 * One-element array used as an out parameter for the write error text from FileUtils.
	 */
	private String[] errMsg=new String[1];
	private int mGloabErrCode=-1;
	private String bookInfo="";
	private boolean isTingshu=false;
	private boolean nextPageHasDrawed=false;

	private class BatteryLevelReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			 int rawlevel=intent.getIntExtra("level", -1);
		     int scale=intent.getIntExtra("scale", -1);
		     if(rawlevel>=0&&scale>0)
		     {
		    	 // Integer percentage of the battery, e.g. level 45 of scale 50 gives 90. Invalid
		    	 // extras (level below 0 or scale 0) keep the previous value.
		    	 batterylevel=rawlevel*100/scale;
		    }
		     // Redraw the current page so the battery figure shown on it updates.
		     if(mbook!=null){
		    	 mbook.setBatterylevel(batterylevel);
		    	 mbook.DrawPage(mCurPageCanvas);
		     }
		}
	}
	 private class MesBroadCastReciver extends BroadcastReceiver{
		 @Override
		  public void onReceive(final Context context, Intent intent) {
		    
		    if(intent.getAction().equals("com.chat.action.newmes.broadcast")){
		    	Bundle b=intent.getBundleExtra("MesItem");
		    	MesItem item=new MesItem(b.getString("account"),b.getString("nickname"),b.getString("avatar"),b.getString("avatar_url"));
		    	arraylist_mes.add(item);
		    	// Only the first queued message posts to handler_mes, and only while mesSplash is
		    	// 0. Later items wait in arraylist_mes.
		    	if(arraylist_mes.size()==1&&mesSplash==0){
		    		handler_mes.sendEmptyMessage(0);
		    	}
		    }
	}
	}
	private boolean inited=false;
	private Handler handler_init=new Handler(){
		 public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        // Messages can arrive after the activity is closing, and those are ignored.
	        if(!isFinishing()&&!bclose){
	        if(chapterlistItem==null){
	        	chapterlistItem=new ArrayList<HashMap<String,Object>>();
	        }
	        // An existing BookPage is reused and only its file name swapped, so its settings and
	        // listeners persist across re-inits.
	        if(mbook==null){
	        	mbook=new BookPage(dispw,disph,FilePath,Filename);
	        }
            else{
            	mbook.setFileName(Filename);
            }
	        if(mbook==null){
	        	MyDialogs.ShowTipDialog(mContext,2, mContext.getString(R.string.open_failed) + "(108)",1);
	        	back(false);
	        }
	        else{
	        	// Route 2 takes the chapter offset and total size from the database for txt_order.
	        	// Routes 5 and 6 display the supplied progress string and chapter title instead.
	        	if(route==2){
	        		mbook.SetPreSize(DBHelper.getInstance().getInternalBookPreSize(bookid,txt_order));
	        		mbook.SetFileLength(DBHelper.getInstance().getInternalBookSize(bookid));
		    	 }
	        	else if(route==5||route==6){
	        		mbook.setProgressSelf(true);
	        		mbook.setProgressStr(percent);
	        		mbook.setTitle(chapterName);
	        	}
	             // Layout, colour and background are applied before reOpenBook so the first drawn
	             // page uses them.
	             mbook.setM_lineSize(linesize);
		 	     mbook.setM_fontSize(txtsize);
		 	     mbook.setM_textColor(colors[txtcolor]);
		 	     if (backg != null) {
		 	    	 mbook.setM_book_bg(backg);
		 	     }
		 	     try {
					// When isNext() is true, the book is reopened and then jumped to the saved
					// byte position.
					mbook.reOpenBook(FilePath,isNext());
					if(isNext()){
						mbook.setM_mbBufBegin(position);
				    }    
					mbook.DrawPage(mCurPageCanvas);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
		 	   
		 	     if(bookpageview!=null){
		 	    	 // If the next page was already drawn, both bitmaps go to the view so it can
		 	    	 // turn from the next page. Otherwise the current page is used for both. The
		 	    	 // flag is cleared once consumed.
		 	    	 if(mNextPageBitmap!=null&&nextPageHasDrawed){
			 	    	 bookpageview.setBitmaps( mNextPageBitmap,mCurPageBitmap);
			 	    	 bookpageview.setBitmap2();
			     	}
			     	else{
			     		 bookpageview.setBitmaps( mCurPageBitmap,mCurPageBitmap);
			     	}
		 	    	
					bookpageview.postInvalidate();
		 	     }
		 	     nextPageHasDrawed=false;
			 	 layout_loading.setVisibility(View.GONE);
			 	 // This handler can run more than once, for example after a retried instruction
			 	 // fetch. Receivers and the chapter listener are registered only on the first
			 	 // pass.
			 	 if(!inited){
			 		inited=true;
			 		 if(batteryLevelReceiver==null){
			 				batteryLevelReceiver=new BatteryLevelReceiver();
				 		      //register the receiver
			 				IntentFilter batteryLevelFilter=new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			 				registerReceiver(batteryLevelReceiver, batteryLevelFilter);
			 		 }
			 		 
			 		 if(login_state==1&&b_mesTip){
		 	        	 // The list must exist before the receiver is registered, since onReceive
		 	        	 // appends to it.
		 	        	 arraylist_mes=new ArrayList<MesItem>();
		 	       		IntentFilter intentFilter = new IntentFilter();  
		 	           	intentFilter.addAction("com.chat.action.newmes.broadcast");
		 	           	mesReciver=new MesBroadCastReciver();
		 	       		BookRead.this.registerReceiver(mesReciver,intentFilter); 
		 	         }
			 		 
		 	         
			 		 
			 		 mbook.setChapterListListener(new BookPage.ChapterListListener() {
						 
		 				@Override
		 				public void finished(String taskId, ArrayList<BookChapterItem> alls) {
		 					 // Results are accepted only for this book: route 1 matches on id,
		 					 // other routes on bookid.
		 					 if ((route == 1 && taskId.equals(String.valueOf(id)))
			 							 || (route != 1 && taskId.equals(bookid))) {
			 						 v_chapterlist=alls;
			 						 if(v_chapterlist.size()!=0){
			 							 HashMap<String, Object> map;
				 						 chapterlistItem.clear();
				 						 int size=v_chapterlist.size();
				 						 for(int i=0;i<size;i++){
				 							 map=new HashMap<String, Object>();
				 							 // chapterlistItem is built one-to-one from
				 							 // v_chapterlist, so a clicked list position indexes
				 							 // v_chapterlist directly.
				 							 map.put("content", v_chapterlist.get(i).getContent());
				 							 chapterlistItem.add(map);
				 						 }
				 						 SimpleAdapter listItemAdapter = new SimpleAdapter(mContext, chapterlistItem,
				 			 						R.layout.chapterlistitem,new String[] { "content" },
				 			 						new int[] {R.id.content_tv}
				 			       		 );
				 						layout_chapter_list_loading.setVisibility(View.GONE);
				 			 			chapter_listview.setAdapter(listItemAdapter);
				 			 			chapter_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
													@Override
													public void onItemClick(
															AdapterView<?> parent,
															View view, int position,
															long id) {
														try {
															int pos = v_chapterlist.get(
																	position).getPos();
															// Jump to the chapter's start offset, close the list
															// and repaint the current page twice over.
															mbook.setM_mbBufBegin(pos);
															layout_chapter_list
																	.setVisibility(View.INVISIBLE);
															layout_chapter_list
																	.startAnimation(lo);
									
															mbook.DrawPage(mCurPageCanvas);
															bookpageview
																	.setBitmaps(mCurPageBitmap,
																			mCurPageBitmap);
															
															bookpageview
																	.postInvalidate();
														} catch (Exception e) {
														}
													}
												});	
												// The completion tip appears only when
												// showChapterResult is set. It is cleared during
												// init.
												if(showChapterResult){
													MyDialogs.ShowTipDialog(mContext,2,R.string.general_complete,0);
												}
			 						 } 
			 						 else{
			 							// An empty chapter result shows the empty view instead of
			 							// a list.
			 							layout_chapter_list_loading.setVisibility(View.GONE);
			 							layout_chapter_list_empty.setVisibility(View.VISIBLE);
			 						 }
		 					 }
		 				}
		 				
		 			});
			 		 
		            	 
			    	
			 	 }

			
		         if(FilePath!=null&&!new File(FilePath).exists()){
		        	AlertDialog dlg=new AlertDialog.Builder(mContext).create();
		         	// show() comes before setContentView on the window so the custom layout
		         	// replaces the dialog's own content rather than being replaced when shown.
		         	dlg.show();
		         	
				 	dlg.setCanceledOnTouchOutside(false);
					Window window = dlg.getWindow();
					window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); 
					window.setContentView(R.layout.dialog_style3);
					TextView title_tv=(TextView)window.findViewById(R.id.title_tv);
					ImageView avatar_iv=(ImageView)window.findViewById(R.id.avatar_iv);
					if(Config.bamei_name!=null){
						title_tv.setText(Config.bamei_name);
					}
					else{
						title_tv.setText(getResources().getString(R.string.bamei_name));
					}
					avatar_iv.setBackgroundResource(R.drawable.avatar_icon2);
					SmilesTextView content_tv=(SmilesTextView)window.findViewById(R.id.content_tv);
					String tips="图书《"+Filename+"》的文件不存在了，是否将其从书架移除？/smile31";
					// Route 2 books can be downloaded again. Other books are offered removal from
					// the shelf.
					if(route==2){
						tips="文件不存在了，是否重新下载本书？/smile31";
					}
				 	content_tv.setMultiText(tips);
					content_tv.setLinkHit(true);
					Button ok_btn=(Button)window.findViewById(R.id.btn_ok);
					ok_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dlg.dismiss();
							// Route 1 deletes bookmarks only if the local book record was deleted.
							// Every button path leaves the reader.
							if(route==1){
								if(DBHelper.getInstance().deleteLocalBook(FilePath)){
								DBHelper.getInstance().delBookMarkAll(FilePath);
								}
							}
							else if(route==2){
								  BookDownloadManager.download(BookRead.this, bookid);
							}
							back(false);
						}
				  });
				   Button  retry_ok_cancel=(Button)dlg.findViewById(R.id.btn_cancel);
				   retry_ok_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
						back(false);
					}
				});
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						back(false);
					}
				});
						
		         }
		         else{
		         	String path=bookid;
		         	if(route==1){
		         		path=String.valueOf(id);
		         	}
		         	showChapterResult=false;
		 			int	sdkVersion = Build.VERSION.SDK_INT;
		         }
	        	layout_loading.setVisibility(View.GONE);
	        	// Listening resumes once the page is ready.
	        	if(isTingshu){
	        		resumeTingshu();
	        	}
	        }
	        }
		 }
	};
	  //-----处理拉取数据.......begin---
	  private boolean showChapterResult=false;
	  /**
	   * A blocking wait dialog is shown while the instruction file is fetched on a pool thread.
	   * The outcome is posted to handler_get_instruction_result as "state".
	   */
	  private Handler handler_get_instruction_data=new Handler(){
		  public void handleMessage(Message msg) {
			super.handleMessage(msg);
			waiting_dlg_show=true;
			tip_dialog.show();
			tip_dialog.setCanceledOnTouchOutside(false);
			Window window = tip_dialog.getWindow();
			window.setContentView(R.layout.toast_login_style);
			TextView tip_tv=(TextView) window.findViewById(R.id.tv_tip);
			tip_tv.setText("正在获取数据，请稍候...");
			layout_wait.setVisibility(View.GONE);
			//调用网络接口
			 ThreadPoolUtils.execute(new Runnable() {
				    @Override
					public void run() {
					 int ret=-1;
				     String result=HttpRequest.getResultForHttpGet2(cover_url, 2);
				     if(!result.equals("failed")){
				    	FileUtils fileManager=new FileUtils();
				    	File file=fileManager.write2SDTextFromString(FileUtils.getCommonRootDir()+"config/", "instruction.data", result,errMsg);
						if(file!=null){
							ret=0;
						}
						else{
							mGloabErrCode=ErrorCode.LOCAL_IO_ERROR;
							bookInfo="instruction error "+errMsg[0];
							BookReadHelper.submitError(bookInfo, mGloabErrCode);
						}
				      }
					  else{
						  bookInfo="instruction error";
						  mGloabErrCode=ErrorCode.NET_ERROR;
					  }
				      Bundle b=new Bundle();
				      if(ret!=-1){
				    	  // FilePath is set on the worker thread before the result message is
				    	  // sent, so init sees the downloaded file.
				    	  FilePath=FileUtils.getCommonRootDir()+"config/instruction.data"; //文件路径
				    	  b.putInt("state",1);
				      }
				      else{
				    	  b.putInt("state", 0);
				      }
				      Message msga=new Message();
				      msga.setData(b);
				      handler_get_instruction_result.sendMessage(msga);
				 }
				 });
		}
	  };
		private Handler handler_get_instruction_result=new Handler(){
			 public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		        
		        if(!isFinishing() && !bclose){
		        waiting_dlg_show=false;
				if(tip_dialog!=null)
				tip_dialog.dismiss();
				 int state=msg.getData().getInt("state");
				 // Success re-runs handler_init with the new FilePath. Failure shows the retry
				 // view, which posts the fetch again.
				 if(state==1){
		      	 handler_init.sendEmptyMessage(0);
		      	 online_read_download=true;
		      	 
		      	 
		      }
		      else{
		    	   //下载失败,就给图标，设置为无法下载
		    	   online_read_download=false;
		    	   // The empty and retry text follows the reader's text colour.
		    	   emptyTextTv.setTextColor(colors[txtcolor]);
		    	   bookpageview.setBugprotect(false);
		    	   bookpageview.setBitmapNull();
		    	   bookpageview.setBackg(backg);
		    	   layout_empty.setVisibility(View.INVISIBLE);
				   layout_wait.setVisibility(View.VISIBLE);
				   TextView retry=(TextView)findViewById(R.id.retry_tv);
				   retry.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//再次请求加载中介数据
						handler_get_instruction_data.sendEmptyMessage(0);
					}
				});
		      }
		        }
			 }
		};
	//-----处理拉取数据.....end----
	 private Handler handler_get_online_read_data=new Handler(){
		  @Override
		  public void handleMessage(Message msg){	
		    super.handleMessage(msg);
		    // After close, no new fetch is started.
		    if(!bclose){
		    layout_wait.setVisibility(View.GONE);  
		    // The loading view stays up until handler_init_online_read_result handles the posted
		    // state.
		    layout_loading.setVisibility(View.VISIBLE);
		    
		    ThreadPoolUtils.execute(new Runnable() {
			   @Override
			   public void run() {
			      int error=0;
			      bookInfo="bookid:"+bookid+" txt_order:"+txt_order+" pageid:"+pageid;
			      String path=FileUtils.getTempDir()+bookid+"read"+pageid+".data";
		    	  File cover = new File(path);
			      // A cached page file skips the network entirely, and error stays 0.
			      if (!cover.exists()) {
			    	  // Assume failure until the cache file is written, so every early exit
			    	  // reports state 1.
			    	  error=1;
			    	  String url=UrlBuilder.makeOnLineReadUrl(bookid, txt_order, pageid);
			    	  if (route == 8) {
			    		  url=UrlBuilder.makeShareOnLineRead(contentUrl, pageid);
			    	  }
			          String result=HttpRequest.getResultForHttpGet2(url, 3);
			         
			          // HttpRequest reports failure with a body starting "failed". "/type_no" gets
			          // its own state 2. Anything else must begin with the 12-character marker
			          // "/online_read" and carry content after it.
			          if(result.indexOf("failed")==0) {
			        	  error=1;
			        	  mGloabErrCode=ErrorCode.NET_ERROR;
			          } else if (result.indexOf("/type_no") == 0) {
			       	 error=2;
			          } else if (result.indexOf("/online_read") != 0
								|| result.length() <= 12) {
			        	  error=1;
			        	  mGloabErrCode=ErrorCode.DATA_ERROR;
			        	  BookReadHelper.submitError(bookInfo, mGloabErrCode);
					} else {
					     FileUtils fileManager=new FileUtils();
			  		     // Only the text after the 12-character "/online_read" marker is cached.
			  		     // The file name matches the path checked above, so the next request for
			  		     // this page reads the cache.
			  		     File file=fileManager.write2SDTextFromString(FileUtils.getTempDir(), bookid+"read"+pageid+".data", result.substring(
										12,
										result.length()),errMsg);
			  		     if(file!=null){
			  		    	 error=0;
			  		     }
			  		     else{
			  		    	 mGloabErrCode=ErrorCode.LOCAL_IO_ERROR;
			  		    	 BookReadHelper.submitError(bookInfo, mGloabErrCode);
			  		     }
							
						 }
							
			      }
			      Message msg=new Message();
			      Bundle b=new Bundle();
			      // Result contract: 0 means success with "path", 2 means the "/type_no" reply, 1
			      // means any network, data or write failure.
			      if(error==0){
			    	  b.putInt("state", 0);
			    	  b.putString("path", path);
			      }
			      else if(error==2){
			    	  b.putInt("state", 2);
			      }
			      else{
			    	  b.putInt("state", 1);
			      }
			      msg.setData(b);
			      handler_init_online_read_result.sendMessage(msg);
			   }
			});
		   }
		  }
		};
}
