package com.garrenor.yuexinba;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalratec.main.R;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.Config;
import com.garrenor.lib.ErrorCode;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.BookPage;
import com.garrenor.ui.BookPageView;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.SmilesTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookRead extends CommonActivity implements View.OnClickListener{
	private int id;
	private ArrayList<HashMap<String, Object>> listItem;
	DownloadManager manager;
	DownloadCompleteReceiver receiver;
	private AlertDialog tip_dialog_wait;
	private TextToSpeech tts;
	private int batterylevel=100;
	
	private Canvas mCurPageCanvas=null;
	private BookPageView bookpageview=null;
	private BookPage mbook=null;
	private String Filename=null;
	private Context mContext=null;
	private String bookid="";
	
	private int route=0;
	private BatteryLevelReceiver batteryLevelReceiver = null;
	private int position=0;
	private ArrayList<MesItem> arraylist_mes=null;
	private int login_state=0;
	private boolean b_mesTip=true;
	private MesBroadCastReciver mesReciver=null;
	private int mesSplash=0;
	private boolean bclose=false;
	private int defScreenOffTime=0;
	private int mGloabErrCode=-1;
	private String bookInfo="";
	private boolean isTingshu=false;
	private boolean isExist=false;
	
	private Handler handler_addshelf=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Intent intent=new Intent();
			intent.setAction("com.action.downloadbook.broadcast");
			mContext.sendBroadcast(intent);
		}
	};
	
	private boolean loadDataSuc=false;
	private int chaptersPageIndex=0;
	private ArrayList<ChapterItem> array_chapters_temp=null;
	private boolean chapterDataLoading=false;
	private int pageNums=0;
	private boolean next=true;
	private int MY_DATA_CHECK_CODE=0;
	private HashMap<String,String> myHashAlarm=new HashMap<String,String>();
	private long downloadingId=0L;
	private boolean downloading=false;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		saveProgress(route);	
		bclose=true;
		if(batteryLevelReceiver!=null){
			unregisterReceiver(batteryLevelReceiver);
			batteryLevelReceiver=null;
		}
		if(bookpageview!=null)bookpageview.destroy();
		if(mbook!=null) mbook.destroy();
		if(listItem!=null) listItem.clear();
		
		if(login_state==1 && b_mesTip){
			if(mesReciver != null){
				unregisterReceiver(mesReciver);
				mesReciver=null;
			}
		}
		
		if(defScreenOffTime>0){
			Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT, defScreenOffTime);
		}
		
		if(!isExist)	{
			back(false);
		}	
		handler_addshelf.removeMessages(0);
		handler_delay_init.removeMessages(0);
		handler_init.removeMessages(0);
		handler_get_chapters_result.removeMessages(0);
		handler_get_instruction_data.removeMessages(0);
		handler_get_instruction_result.removeMessages(0);
		handler_get_online_read_data.removeMessages(0);
		handler_get_online_shuqu_data.removeMessages(0);
		handler_init_online_read_result.removeMessages(0);
		handler_init_online_norveza_read_result.removeMessages(0);
		handler_mes.removeMessages(0);
		handler_close_add_shelf.removeMessages(0);
		System.gc();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {	
		super.onConfigurationChanged(newConfig);
	}
	
	private void ShowCommentDlg(String content){
		if(!bclose){
			final AlertDialog dlg=new AlertDialog.Builder(mContext).create();
			dlg.show();
			dlg.setCanceledOnTouchOutside(false);
			Window window = dlg.getWindow();
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setContentView(R.layout.dialog_style3);
			TextView title_tv=(TextView)window.findViewById(R.id.title_tv);
			ImageView avatar_iv=(ImageView)window.findViewById(R.id.avatar_iv);
			if(Config.bamei_name!=null){
				title_tv.setText(Config.bamei_name);
			}else{
				title_tv.setText(getResources().getString(R.string.bamei_name));
			}
			if(Config.bamei_avatar==0){
				if(Config.bamei_avatar_url!=null){
					String avatar_url=Config.bamei_avatar_url;
					Drawable d=Drawable.createFromPath(FileUtils.getTempPath(avatar_url));
					avatar_iv.setImageDrawable(d);
				}else{
					avatar_iv.setBackgroundResource(R.drawable.avatar_icon2);
				}
			}else{
				int avatarID=0;
				try{
					if(Config.bamei_avatar_url!=null){
						avatarID=Integer.parseInt(Config.bamei_avatar_url);
						//超出头像范围时使用默认头像
						if(avatarID>=Config.avatar_icon.length || avatarID<0){
							avatarID=35;
						}
					}
				}catch (NumberFormatException e){
					avatarID=35;
				}
				avatar_iv.setBackgroundResource(Config.avatar_icon[avatarID]);
			}
			SmilesTextView content_tv=(SmilesTextView)window.findViewById(R.id.content_tv);
			content_tv.setMultiText(content);
			Button btn_ok=(Button)window.findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					Intent intent=new Intent();
					intent.putExtra("bookid", bookid);
					intent.putExtra("name", Filename);
					intent.setClass(mContext, WriteBookComment.class);
					startActivity(intent);
					overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
				}
			});
			Button btn_cancel=(Button)window.findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
		}
	}
	
	private void getChaptersData(final int pageid) {
		
		if(pageid!=chaptersPageIndex ){
			if(tip_dialog_wait==null){
				tip_dialog_wait=new AlertDialog.Builder(this).create();
				tip_dialog_wait.setOnDismissListener(null);
				tip_dialog_wait.show();
				tip_dialog_wait.setCanceledOnTouchOutside(false);
				Window window = tip_dialog_wait.getWindow();
				window.setContentView(R.layout.toast_login_style);
				TextView tv=(TextView)window.findViewById(R.id.tv_tip);
				tv.setText("正在获取数据，请稍候...");
			}
			if(tip_dialog_wait!=null) tip_dialog_wait.show();
			if(!chapterDataLoading){
				chapterDataLoading=true;
				ThreadPoolUtils.execute(new Runnable(){ // 定义一个任务 
					@Override
					public void run() {
						String url=UrlBuilder.makeGetChaptersUrl(bookid,pageid);
						boolean isFromNet[]=new boolean[1];
						String result=HttpRequest.fetchFromUrl(url,3,7600000L,true,isFromNet);
						int retFlag=-1;
						if(!result.equals("failed")){			
							try {						
								JSONObject jsonObj = new JSONObject(result);									
								int errcode=jsonObj.getInt("errCode");
								if(errcode==0){
									FsCache.getInstance().put(url,result);
									loadDataSuc=true;
									retFlag=0;
									if(jsonObj.has("allTotal") && pageNums==0)
										pageNums=jsonObj.getInt("allTotal");
									if(array_chapters_temp==null) array_chapters_temp=new ArrayList<ChapterItem>();
									array_chapters_temp.clear();
									JSONArray jsonData = jsonObj.getJSONArray("data");
									for(int i=0;i<jsonData.length();i++)
									{ 
										JSONObject dataItem=jsonData.getJSONObject(i);		
										ChapterItem item = new ChapterItem();	
										item.setChapterName(dataItem.getString("BookChapter"));
										item.setContentUrl(dataItem.getString("ContentURL"));
										item.setCurId(dataItem.getString("ChapterId"));	
										item.setNextId(dataItem.getString("NextChapterId"));
										item.setPreId(dataItem.getString("PreChapterId"));
										item.setPercent(dataItem.getString("Percent"));	
										array_chapters_temp.add(item);									
									}
									chaptersPageIndex=pageid;
									if(pageid != pageNums && isFromNet[0])
										FsCache.getInstance().put(url,result);
								}else if(errcode==2){
									retFlag=1;
								}else{
									bookInfo="getchapter  bookid:"+bookid+"  pageid:"+pageid+"  cgi_err_code:"+errcode;
									mGloabErrCode=ErrorCode.DATA_ERROR;
								}
							} catch (Exception e) {
								retFlag=-1;
								bookInfo="getchapter  bookid:"+bookid+"  pageid:"+pageid+"  Exception:"+e.toString();
								mGloabErrCode=ErrorCode.DATA_ERROR;																			
							}
							BookReadHelper.submitError(bookInfo,mGloabErrCode);
						}
						Message msg=handler_get_chapters_result.obtainMessage();
						if(retFlag==0){  //获取数据成功							
							msg.what=0;							
						}else if(retFlag==1){
							msg.what=1;		
						}else{ //获取数据失败，或者是json错误
							msg.what=-1;
						}
						msg.sendToTarget();
					}
				});	
			}	
		}
	}
	
	public boolean isNext() {
		return next;
	}

	public void setNext(boolean next) {
		this.next = next;		 
		position =0;
	}
	
	private void resumeTingshu(){
		if(isTingshu && mbook!=null && tts!=null){
			String text=mbook.getPageText();
			tts.speak(text,1,myHashAlarm);
			updateTingshuState();		
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MY_DATA_CHECK_CODE) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            	try{
            		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM,String.valueOf(AudioManager.STREAM_MUSIC));
            		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"text end");
            		tts = new TextToSpeech(this,  
                            new TextToSpeech.OnInitListener() {  
                                @Override  
                                public void onInit(int status) {
                                	if (status == TextToSpeech.SUCCESS) { 
                                		
                                		int result=tts.setEngineByPackageName("com.iflytek.tts");
                                		if(result==TextToSpeech.ERROR){  
                                			MyDialogs.ShowTipDialog(BookRead.this,2,AppConfig.getConfig("tingshu_set_tip",getResources().getString(R.string.tingshu_setting_tip)),1);	
                                			SwitchPage.goTingshuSetting(BookRead.this);
                                		}
                                		else {
                                			int result2 = tts.setLanguage(Locale.CHINA); 
                                			if (result2==TextToSpeech.LANG_MISSING_DATA || result2==TextToSpeech.LANG_NOT_SUPPORTED) {                                		
                                				MyDialogs.ShowTipDialog(BookRead.this,2,AppConfig.getConfig("tingshu_set_tip2",getResources().getString(R.string.tingshu_setting_tip)),1);	
                                				SwitchPage.goTingshuSetting(BookRead.this);
                                			}else{
                                				if(mbook!= null){
                                					isTingshu=true;
                                					String text=mbook.getPageText();
                                					tts.speak(text,1,myHashAlarm);
                                					updateTingshuState();
                                					 
                                					tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
														@Override
														public void onUtteranceCompleted(
																String utteranceId) {				
															if(mbook!=null){
						                                		boolean isPaged=pageTurn(true, false);
					                                			if(isPaged){
					                                				String text=mbook.getPageText();
					                                				text=isTingshu?text:"";
					                                				tts.speak(text,1,myHashAlarm);
					                                			}
					                                		}
														}
                                					});
                                				}
                                			}
                                		}
                                    } else if (status == TextToSpeech.ERROR) {  
                                    	MyDialogs.ShowTipDialog(mContext,2,"语音播报初始化失败了 /smile00",0);
                                    }  
                                }  
                            }  
                    );
            	}catch (Throwable ex){
            		
            	}
            }else{
            	MyDialogs.ShowTipDialog(mContext,2,"语音朗读使用失败！",0);
            }
        }
    }
		
	private void downloadTingshuTip(){
		
		if(!isFinishing() && !bclose){
			MyDialogs.ShowConfirmDialog(BookRead.this, mContext.getString(R.string.tingshi_download_tip),
					mContext.getString(R.string.ok), mContext.getString(R.string.cancel), 
					new MyDialogs.MyDialogConfirmListener(){
						@Override
						public void onConfirm(){
							downloadApk();
						}
	
						@Override
						public void onCancel() {
						}		
					},false,true);	
		}
	}
	private void downloadApk(){
		
		if(downloading==false){
			downloading=true;
			try{
				receiver=new DownloadCompleteReceiver();
				String filePath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/讯飞语音合成.apk";	
				File file=new File(filePath);	
				if(file!=null && file.exists()){
					file.delete();	
				}
	
				manager =(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
				DownloadManager.Request  request=
						new DownloadManager.Request(
								Uri.parse("http://files.example/com.iflytek.tts.apk"));
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI|DownloadManager.Request.NETWORK_MOBILE);   
				request.setAllowedOverRoaming(false);  
				request.setShowRunningNotification(true);
				request.setVisibleInDownloadsUi(true);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,"讯飞语音合成.apk");
				request.setTitle(mContext.getString(R.string.app_name));
				downloadingId=manager.enqueue(request);
				registerReceiver(receiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
				MyDialogs.ShowTipDialog(mContext,1,"亲，讯飞语音合成正在下载中，请稍候。。。",0);
			}catch (Throwable ex){
				try{
					Intent intent=new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri content_url=Uri.parse("http://files.example/com.iflytek.tts.apk");
					intent.setData(content_url);
					startActivity(intent);
				}catch (Throwable ex1){
					MyDialogs.ShowTipDialog(mContext,1,"亲，讯飞语音合成下载失败了，请用其他方式下载安装",0);
				}
			}
		}else{
			MyDialogs.ShowTipDialog(mContext,1,"亲，讯飞语音合成正在下载中，请稍候。。。",0);
		}
	}

	private class BatteryLevelReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			int rawlevel = intent.getIntExtra("level", -1);
			int scale = intent.getIntExtra("scale", -1);
			int level = -1;
			if (rawlevel >= 0 && scale > 0) {
			        level = rawlevel * 100 / scale;
			        batterylevel=level;
			}				
			if(mbook!=null){
				mbook.setBatterylevel(batterylevel);
				mbook.DrawPage(mCurPageCanvas);		
			}
		}		
	}
	
	class DownloadCompleteReceiver extends BroadcastReceiver { 
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("android.intent.action.DOWNLOAD_COMPLETE")){
				long downId=intent.getLongExtra("extra_download_id", -1L);
				if(downId==downloadingId){
					downloading=false;
					Intent i = new Intent(Intent.ACTION_VIEW);	
					String	filePath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+
							"/讯飞语音合成.apk";
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					i.setDataAndType(Uri.parse("file://"+filePath), "application/vnd.android.package-archive");	
					startActivity(i);				
				}
			}
		}
	}

	private class MesBroadCastReciver extends BroadcastReceiver{ 
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.chat.action.newmes.broadcast")){		
				
				Bundle b = intent.getBundleExtra("MesItem");  
				MesItem item=new MesItem(b.getString("account"),b.getString("nickname"),b.getString("avatar"),b.getString("avatar_url"));
			
				arraylist_mes.add(item);
				if(arraylist_mes.size()==1 &&mesSplash==0){
					handler_mes.sendEmptyMessage(0);
				}
			}
		}
	}  

};
