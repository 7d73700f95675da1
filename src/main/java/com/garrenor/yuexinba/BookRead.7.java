package com.garrenor.yuexinba;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.zalratec.main.R;

import com.garrenor.data.DataManager;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.ui.BookPage;
import com.garrenor.ui.BookPageView;
import com.garrenor.ui.MyDialogs;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Reader screen. route picks the source: 1 keys progress by id, 2 walks numbered txt files by
 * txt_order, 3 and 8 page online content by pageid, 5 and 6 move by chapter ids where "0" means
 * there is no neighbour. back() sets route to -1, and then saveProgress writes nothing.
 */
public class BookRead extends CommonActivity implements View.OnClickListener{

    private Bitmap mCurPageBitmap = null;
    private Bitmap mNextPageBitmap = null;
    private Canvas mCurPageCanvas = null;
    private Canvas mNextPageCanvas = null;
    private BookPageView bookpageview = null;
    private BookPage mbook = null;
    private String FilePath = null;
    private boolean AnimationType13pre = true;
    private LinearLayout settingb = null;
    private RelativeLayout settingt = null;

    private RelativeLayout iv1 = null,iv2 = null,iv3 = null,iv4 = null,iv5 = null;
    private ImageView i1 = null,i2 = null,i3 = null,i4 = null,i5 = null;

    private ArrayList<BookChapterItem> v_chapterlist = null;
    private RelativeLayout layout_mid_list = null,layout_chapter_list=null;
    private Animation lo = null;
    private TranslateAnimation showAction1;
    private TranslateAnimation showAction2;

    private Context mContext = null;
    private String bookid="";
    private int route = 0,txt_order = 1,id = 0;
    private SharedPreferences YuexinInfo = null;
    private int dispw,disph,AnimationType;
    private RelativeLayout showmark;
    private boolean online_read_download = false;
    private int pageid = 1;
    private boolean add_shelf_hit = false;

    private TextToSpeech tts;
    private ImageButton btn_speak;
    private boolean headEnter = false;

    private String curChapterId=null,preChapterId=null,nextChapterId=null,
            percent=null;
    private boolean initCompleted = false;
    private boolean showChapterResult = false;
    private boolean isTingshu=false,isExist=false;

    private boolean nextPageHasDrawed=false;
    private HashMap<String, String> myHashAlarm = new HashMap<>();

    /**
     * Returns false when the turn is blocked or no page was prepared. Online routes are blocked
     * until online_read_download is set. The bookmark and chapter overlays block only touch turns;
     * key turns pass btn=true.
     */
    private boolean pageTurn(boolean next,boolean btn){
        boolean b = true;
        try{
            if(((route==3||route==4||route==5||route==6||route==8)&&!online_read_download)||
                    ((showmark.getVisibility()==0||layout_chapter_list.getVisibility()==0)&&!btn)){
                return false;
            }
            if(bookpageview!=null){
                if(settingb.getVisibility()==0){
                    bookpageview.setBugprotect(false);
                    showController(false);
                    return false;
                }
                // Stop any running flip before moving the touch point, or the old animation keeps
                // drawing over the new one.
                bookpageview.abortAnimation();
                float x=0;
                float y=0;
                if(AnimationType==0){
                    if(next){
                        // Integer maths on screen size, e.g. 1080x1920 gives (864,1600) for next
                        // and (216,1600) for previous.
                        x=dispw*4/5;y=disph*5/6;
                    }else{x=dispw/5;y=disph*5/6;}
                    bookpageview.setmTouch(x, y);
                    // Must come before Draw: showpre() reads the corner X for type 0 to decide the
                    // direction.
                    bookpageview.calcCornerXY(x,y);
                    b = Draw(true);
                    bookpageview.postInvalidate();
                }
                else if(AnimationType==1||AnimationType==3){
                    if(!next){
                        AnimationType13pre=true;x=dispw/4;y=0;}
                    else {AnimationType13pre=false;x=dispw*3/4;y=0;}
                    bookpageview.setmTouch(x, y);
                    // Draw() reads AnimationType13pre through showpre(), so it has to be set
                    // first.
                    bookpageview.setAnimationType13pre(AnimationType13pre);
                    b = Draw(true);
                    // Type 3 only redraws; it starts no timed animation below.
                    if(AnimationType==3){
                        bookpageview.postInvalidate();
                    }
                }
                else if(AnimationType==2){
                    if(!next){
                        AnimationType13pre=true;x=0;y=disph/6;}
                    else {AnimationType13pre=false;x=0;y=disph*5/6;}
                    bookpageview.setmTouch(x, y);
                    bookpageview.setAnimationType13pre(AnimationType13pre);
                    b = Draw(true);
                }
                if(AnimationType==0){
                    bookpageview.startAnimation0(1600);
                }
                else if(AnimationType==1){
                    bookpageview.startAnimation1(700);
                }
                else if(AnimationType==2){
                    bookpageview.startAnimation2(700);
                }
            }
        }catch(Throwable t){}
        return b;
    }
    
    
    public void clearMenuView(){
    	this.iv1.setVisibility(View.INVISIBLE);
    	this.iv2.setVisibility(View.INVISIBLE);
    	this.iv3.setVisibility(View.INVISIBLE);
    	this.iv4.setVisibility(View.INVISIBLE);
    	this.iv5.setVisibility(View.INVISIBLE);
    	
    }
    
    public void clearMenu(){
    	this.i1.setImageDrawable(getResources().getDrawable(R.drawable.menu_1));
    	this.i2.setImageDrawable(getResources().getDrawable(R.drawable.menu_2));
    	this.i3.setImageDrawable(getResources().getDrawable(R.drawable.menu_3));
    	this.i4.setImageDrawable(getResources().getDrawable(R.drawable.menu_4));
    	this.i5.setImageDrawable(getResources().getDrawable(R.drawable.menu_5));
    }
    
    

    public void changeAnim(int AnimationType) {
        this.AnimationType = AnimationType;
        bookpageview.abortAnimation();
        bookpageview.setAnimationType(AnimationType);
        // commit() writes synchronously, so the saved type is on disk before this returns.
        YuexinInfo.edit().putInt("animationtype", AnimationType).commit();
    }
    
    
    private void updateTingshuState(){
        if(isTingshu){
            btn_speak.setBackgroundResource(R.drawable.ic_tingshu_select);
        }else {
            btn_speak.setBackgroundResource(R.drawable.ic_tingshu);
        }
    }
    
    /**
     * While volume page turning is on and nothing is being read aloud, long, repeated and key-up
     * volume events are swallowed so the system volume does not change. The turn itself happens in
     * onKeyDown.
     */
    @Override
    public boolean onKeyLongPress(int keyCode ,KeyEvent event){
    	if((keyCode==KeyEvent.KEYCODE_VOLUME_DOWN||
        		keyCode==KeyEvent.KEYCODE_VOLUME_UP)&&!isTingshu){
        	if(AppUtils.getVolumePageTurn(mContext))
        		return true;
        }
    	return super.onKeyLongPress(keyCode, event);
    }
    
    @Override
    public boolean onKeyMultiple(int keyCode ,int repeatCount,KeyEvent event){ 
    	if((keyCode==KeyEvent.KEYCODE_VOLUME_DOWN||
        		keyCode==KeyEvent.KEYCODE_VOLUME_UP)&&!isTingshu){
        	if(AppUtils.getVolumePageTurn(mContext))
        		return true;
        }
    	return super.onKeyMultiple(keyCode, repeatCount, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
    	if((keyCode==KeyEvent.KEYCODE_VOLUME_DOWN||
        		keyCode==KeyEvent.KEYCODE_VOLUME_UP)&&!isTingshu){
        	if(AppUtils.getVolumePageTurn(mContext))
        		return true;
        }
    	return super.onKeyUp(keyCode, event);
    	
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Until setup finishes every key is consumed, back included.
        if(!initCompleted)return true;
    	clearMenu();
    	clearMenuView();
        if(keyCode==KeyEvent.KEYCODE_MENU){
            if(((route==3||route==4||route==5||route==6||route==8)&&!online_read_download)||
                    showmark.getVisibility()==0||layout_chapter_list.getVisibility()==0){
                return true;
            }
            bookpageview.setBugprotect(false);
            if(settingb.getVisibility()==View.INVISIBLE){
                showController(true);
            }else
            if(settingb.getVisibility()==View.VISIBLE){
                showController(false);
            }
        }else
        if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN&&!isTingshu){
        	if(AppUtils.getVolumePageTurn(mContext)){
        		pageTurn(true,true);
        		return true;
        	}
        }else
        if(keyCode==KeyEvent.KEYCODE_VOLUME_UP&&!isTingshu){
	        if(AppUtils.getVolumePageTurn(mContext)){
	            pageTurn(false,true);
	            return true;
	        }
        }else
        if(keyCode==KeyEvent.KEYCODE_BACK){
            // Back stops reading aloud first. It then closes only the topmost of bookmark, chapter
            // list or settings. It leaves the screen only when none is open.
            if(tts!=null&&isTingshu){
                tingshuClose();
                updateTingshuState();
            }
            if(showmark.getVisibility()==View.VISIBLE){
                bookpageview.setBugprotect(false);
                showmark.setVisibility(View.INVISIBLE);
                showmark.startAnimation(lo);
                return false;
            }else
            if(layout_chapter_list.getVisibility()==View.VISIBLE){
                bookpageview.setBugprotect(false);
                layout_chapter_list.setVisibility(View.INVISIBLE);
                layout_chapter_list.startAnimation(lo);
                return false;
            }else
            if(settingb.getVisibility()==View.VISIBLE){
                bookpageview.setBugprotect(false);
                showController(false);
                return false;
            }else{
                back(true);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True means the turn goes backward. For type 0 that is a corner at or left of x=0.
     */
    public boolean showpre() {
        boolean b = false;
        switch (AnimationType) {
            case 0:
                if (bookpageview.getmCornerX()<=0) b = true;
                break;
            case 1: b = AnimationType13pre;break;
            case 2: b = AnimationType13pre;break;
            case 3: b = AnimationType13pre;break;
        }
        return b;
    }

    /**
     * shutdown() releases the engine, so tts cannot speak again until it is recreated.
     */
    private void tingshuClose(){
        tts.speak("", TextToSpeech.QUEUE_ADD, myHashAlarm);
        tts.stop();
        tts.shutdown();
        isTingshu=false;
    }

    /**
     * Returns true only when the next bitmap is ready to animate. It returns false at a boundary
     * dialog or when an asynchronous load was requested instead. Only btn=false, a non-key turn,
     * stops reading aloud.
     */
    public boolean Draw(boolean btn) {
        if(mbook!=null&&mCurPageCanvas!=null&&bookpageview!=null){
            boolean isNextPage=true;
            if(!btn&&tts!=null&&isTingshu){
                tingshuClose();
                updateTingshuState();
            }
            if(!bookpageview.isBugprotect())bookpageview.setBugprotect(true);
            // The current canvas holds the page being left. The next canvas gets the destination
            // page after the move.
            mbook.DrawPage(mCurPageCanvas);
            if (showpre()) {
                try {
                    mbook.prePage();
                } catch (IOException e) {
                }
                if (!mbook.isfirstPage()) {
                    mbook.DrawPage(mNextPageCanvas);
                    nextPageHasDrawed=true;
                }else if(route == 2){
                    isNextPage=false;
                    String path = DBHelper.getInstance().getInternalBookTxtUrl(bookid, txt_order-1,this);
                    if(path.equals(""))
                    {
                        MyDialogs.ShowTipDialog(mContext,2,"已经是第一页了/smile00",0);
                        return false;

                    }
                    try {
                        // The file being left is reset to offset 0 before switching.
                        DBHelper.getInstance().setInternalBookProgress(bookid,txt_order,0);
                        mbook.SetPreSize(DBHelper.getInstance().getInternalBookPreSize(bookid, txt_order-1));
                        boolean suc = mbook.reOpenBook(path,false);
                        if(suc){
                            // txt_order changes only if the reopen succeeded, so a failed open
                            // leaves the position unchanged. The cached chapter list belongs to
                            // the old file and is dropped.
                            txt_order--;
                            mbook.DrawPage(mCurPageCanvas);
                            mbook.DrawPage(mNextPageCanvas);
                            v_chapterlist = null;
                            showChapterResult = false;
                            isNextPage=true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if(route == 3|| route ==8){
                    isNextPage=false;
                    // pageid counts from 1. Going back requests the previous page asynchronously
                    // and returns false, because no page is drawn yet.
                    if (pageid == 1) {
                        MyDialogs.ShowTipDialog(mContext,2,"已经是第一页了/smile00",0);
                        return false;
                    }else if(pageid>1){
                        setNext(false);
                        pageid--;
                        handler_get_online_read_data.sendEmptyMessage(0);
                        return false;
                    }
                }else if(route == 5 || route == 6){
                    isNextPage=false;
                    // "0" marks the absence of a previous chapter. Otherwise the chapter is
                    // fetched through handler message what=1 with the id as obj.
                    if(!preChapterId.equals("0")){
                        setNext(false);
                        Message msg = handler_get_online_shuqu_data.obtainMessage();
                        msg.what = 1;
                        msg.obj = preChapterId;
                        msg.sendToTarget();
                    }else{
                        MyDialogs.ShowTipDialog(mContext,2,"已经是第一页了/smile00",0);
                        return false;
                    }
                }else{
                    MyDialogs.ShowTipDialog(mContext,2,"已经是第一页了/smile00",0);
                    return false;
                }
            }
            else {
                try {
                    mbook.nextPage();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!mbook.islastPage()) {
                    mbook.DrawPage(mNextPageCanvas);
                    nextPageHasDrawed=true;
                }else if(route==2){
                    // Forward on route 2 marks the current file fully read and opens txt_order+1.
                    // An empty path ends the book.
                    String path = DBHelper.getInstance().getInternalBookTxtUrl(bookid, txt_order+1,this);
                    if(path.equals(""))
                    {
                        MyDialogs.ShowTipDialog(mContext, 2, "已经是最后一页/smile00", 0);
                        // The comment handler fires 100 ms after the last-page tip.
                        handler_comment.sendEmptyMessageDelayed(0, 100);
                        return false;
                    }
                    try {
                        DBHelper.getInstance().setInternalBookReadFull(bookid,txt_order);
                        mbook.SetPreSize(DBHelper.getInstance().getInternalBookPreSize(bookid, txt_order+1));
                        boolean suc = mbook.reOpenBook(path,true);
                        if(suc){
                            txt_order++;
                            mbook.DrawPage(mCurPageCanvas);
                            mbook.DrawPage(mNextPageCanvas);
                            bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
                            v_chapterlist = null;
                            showChapterResult = false;
                            isNextPage=true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else
                if(route == 3 || route == 8) {
                    // Online paging requests pageid+1 without checking an upper limit here.
                    setNext(true);
                    pageid++;
                    handler_get_online_read_data.sendEmptyMessage(0);
                    return false;
                }else if(route == 5 || route == 6) {
                    isNextPage=false;
                    setNext(true);
                    if (!nextChapterId.equals("0")) {
                        Message msg = handler_get_online_shuqu_data.obtainMessage();
                        msg.what = 1;
                        msg.obj = nextChapterId;
                        msg.sendToTarget();
                    } else {
                        MyDialogs.ShowTipDialog(mContext, 2, "已经是最后一页/smile00", 0);
                        handler_comment.sendEmptyMessageDelayed(0, 100);
                        return false;
                    }
                }else{
                    MyDialogs.ShowTipDialog(mContext, 2, "已经是最后一页/smile00", 0);
                    return false;
                }
            }

            // Both bitmaps are handed over only after both canvases are drawn.
            bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
            bookpageview.setBitmap2();
            return isNextPage;
        }
        else{
            // Without a book, canvas or view there is nothing to draw. The screen shows error 106
            // and leaves through back(false), which skips saving and the add-to-shelf prompt.
            MyDialogs.ShowTipDialog(mContext,2,mContext.getString(R.string.open_failed)+"(106)",1);
            back(false);
            return false;
        }
    }
    private void setFullScreen(){
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    private void quitFullScreen(){
    	final WindowManager.LayoutParams attrs = getWindow().getAttributes();    
    	attrs.flags &=(~WindowManager.LayoutParams.FLAG_FULLSCREEN);   
    	getWindow().setAttributes(attrs);

    	// When a status bar height is known, the layout may extend under it.
    	if(Config.statusBarHeight!=0)
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    	else
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
    
    
    private void setScreenOn(boolean on){
    	if(on){
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	}else{  
        	final WindowManager.LayoutParams attrs = getWindow().getAttributes();    
        	attrs.flags &=(~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   
        	getWindow().setAttributes(attrs);
        }
    }

    /**
     * Opening the controls leaves fullscreen so the status bar shows. Closing restores fullscreen.
     * Menu icons and highlights are reset either way.
     */
    private void showController(boolean show){
    	clearMenu();
    	clearMenuView();
    	if(show){
    		quitFullScreen();
    		settingb.startAnimation(showAction1);
    		settingt.startAnimation(showAction2);
    		settingb.setVisibility(View.VISIBLE);
    		settingt.setVisibility(View.VISIBLE);
    		showMidList(true);
    	}else{
    		setFullScreen();
    		settingb.setVisibility(View.INVISIBLE);
    		settingt.setVisibility(View.INVISIBLE);
    		showMidList(false);
    	}
    }
    
    private void showMidList(boolean show){
    	layout_mid_list.setVisibility(show?View.VISIBLE:View.INVISIBLE);
    }
    
    

    /**
     * openAdd=true saves progress. It may then divert to the add-to-shelf prompt and return
     * without finishing. Local books (route 0) prompt when the file is not in the database. Routes
     * 3 and 5 prompt only for downloaded books not yet stored, and route 3 only if the prompt was
     * not already hit.
     */
    private void back(boolean openAdd){
        isExist = true;
        if(openAdd) {
            saveProgress(route);
            if (route == 0) {
                if (!DBHelper.getInstance().isExistLocalBook(FilePath)) {
                    handler_close_add_shelf.sendEmptyMessage(0);
                    return;
                }
            } else if (route == 3) {
                if (!add_shelf_hit && online_read_download && !DBHelper.getInstance().isExistBook(bookid)) {
                    handler_close_add_shelf.sendEmptyMessage(0);
                    return;
                }
            } else if (route == 5) {
                if (online_read_download && !DBHelper.getInstance().isExistBook(bookid)) {
                    handler_close_add_shelf.sendEmptyMessage(0);
                    return;
                }
            }
        }
        // Set before finish() so the onPause save that follows is a no-op.
        route = -1;
        // Entered from the shelf header: tell it to close its page (open=false). Otherwise ask the
        // shelf to refresh (which=0) and slide out to the right.
        if(headEnter){
            Intent intent = new Intent();
        	intent.setAction("com.shelf.action.page.open_close");
            Bundle b = new Bundle();
            b.putBoolean("open", false);
            intent.putExtras(b);
        	mContext.sendBroadcast(intent);
            finish();
        }else{
            Intent intent = new Intent();
            intent.setAction("com.shelf.action.update.broadcast");
            intent.putExtra("which", 0);
            mContext.sendBroadcast(intent);
            finish();
            this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
        }
    }

    /**
     * Stores the position as the buffer start offset of mbook. Dates use "yyyy-MM-dd HH:mm:ss",
     * e.g. "2000-01-02 03:04:05". Routes 0, 6 and 8 store nothing here.
     */
    private void saveProgress(int route){
        if(mbook!=null){
            String date;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = sdf.format(new Date());
                if(route==1){
                    DBHelper.getInstance().setExternalBookProgress(id, mbook.getM_mbBufBegin());
                    DBHelper.getInstance().setExternalBookLastVisit(id,date);
                }
                else if(route==2){
                    DBHelper.getInstance().setInternalBookProgress(bookid,txt_order, mbook.getM_mbBufBegin());
                    DBHelper.getInstance().setInternalBookPos(bookid, txt_order);
                    DBHelper.getInstance().setInternalBookLastVisit(bookid,date);
                }
                else if(route==3){
                    // Route 3 stores file order, page id and offset together.
                    DBHelper.getInstance().updateOnlineBook(bookid, txt_order, pageid, mbook.getM_mbBufBegin());
                }
                else if(route==5){
                    try{
                        // Route 5 stores the current chapter id as the order and percent
                        // truncated, e.g. "37.8" becomes 37. A parse failure skips both writes.
                        int chapterOrder=Integer.parseInt(curChapterId);
                        int per= (int)Float.parseFloat(percent);
                        DBHelper.getInstance().updateOnlineBook(bookid, chapterOrder, per, mbook.getM_mbBufBegin());
                        DBHelper.getInstance().setInternalBookLastVisit(bookid,date);
                    }
                    catch (Exception e){}
                }
                // History is synced only for book-id routes.
                if(route==2||route==3||route==5){
                    DataManager.asycSaveHistory(bookid);
                }
            }
            catch (Exception e){}
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Runs on every pause, so progress survives the process being killed.
        saveProgress(route);
    }
}
