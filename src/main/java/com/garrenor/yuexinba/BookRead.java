package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalratec.main.R;
import com.garrenor.ui.BookPage;
import com.garrenor.ui.BookPageView;
import java.util.ArrayList;
import java.util.HashMap;

public class BookRead extends CommonActivity implements View.OnClickListener{
	
	private static final String TAG = "BookRead";
	private static final int defaultNightLight = 20;
	
	private int light;
	private int batterylevel = 100;
	
	private Bitmap mCurPageBitmap = null;
	private Bitmap mNextPageBitmap = null;
	private Bitmap backg = null;
	private Canvas mCurPageCanvas = null; 
	private Canvas mNextPageCanvas = null;
	private BookPageView bookpageview = null;
	private BookPage mbook = null;
	private String FilePath = null;
	private String Filename = null;
	private int AnimationType;
	private boolean AnimationType13pre = true;
	private int dispw;
	private int disph;
	private int linesize;
	private int txtsize;
	private int read_mode;
	private String cover_url;
	
	private LinearLayout settingb = null;
	private RelativeLayout settingt = null;
	private ImageView st1 = null;

	private LinearLayout m1 = null;
	private LinearLayout m2 = null;
	private LinearLayout m3 = null;
	private LinearLayout m4 = null;
	private LinearLayout m5 = null;
	private RelativeLayout iv1 = null;
	private RelativeLayout iv2 = null;
	private RelativeLayout iv3 = null;
	private RelativeLayout iv4 = null;
	private RelativeLayout iv5 = null;
	private ImageView i1 = null;
	private ImageView i2 = null;
	private ImageView i3 = null;
	private ImageView i4 = null;
	private ImageView i5 = null;
	private TextView t1 = null;
	private TextView t2 = null;
	private TextView t3 = null;
	private TextView t4 = null;
	
	private TextView textprogress = null;
	private SeekBar mseek = null;
	private SeekBar mseek2 = null;
	private ImageButton btn_speak;
	private Button TS = null;
	private Button TB = null;
	private Button btn_line_add = null;
	private Button btn_line_reduce = null;
	private TextView wordsize_tv = null;
	private TextView linesize_tv = null;
	private TextView switchCharSet = null;
	private Button showback = null;
	private GridView colorgrid = null;
	private GridView themegrid = null;
	private RelativeLayout showmark;
	
	private int[] colors={Color.BLACK,Color.GRAY,Color.RED,Color.BLUE,Color.GREEN,Color.YELLOW};
	private int[] backs={R.drawable.readbg_00,R.drawable.readbg_01,R.drawable.readbg_02,R.drawable.readbg_03,R.drawable.readbg_04,R.drawable.readbg_05,R.drawable.readbg_06,R.drawable.readbg_07};

	private ArrayList<BookMarkItem> arraylist_bookmark = null;
	private int bookmarkcount = 0;
	private ArrayList<BookChapterItem> v_chapterlist = null;
	private ListView chapter_listview;
	private ListView marklist;
	//章节列表 加载数据，没服务没网络提示信息布局页
	private RelativeLayout layout_mid_list = null;
	private LinearLayout layout_chapter_list_empty = null;
	private LinearLayout layout_chapter_list_loading = null;
	private TextView emptyTextTv;
	private TextView book_mark_empty_tv = null;
	private Context mContext = null;
	private DBHelper helper = null;
	private ArrayList<HashMap<String, Object>> listItem = null;
	private ArrayList<HashMap<String, Object>> chapterlistItem = null;
	private int id = 0;
	private String bookid = "";
	private int route = 0;
	private BatteryLevelReceiver batteryLevelReceiver = null;
	private int position = 0;
	private int txt_order = 1;
	private float progress = 0;
	private SharedPreferences YuexinInfo = null;
	private int txtcolor = 0;
	private int readbg = 0;
	
	private boolean showprogress = false;
	private boolean bookMarkInit = false;

	private boolean online_read_download = false;//表示章节内容是否是离线或者是online_read下载下来的
	private int pageid = 1;//当前页码
	
	private TextView add_shelf_tv = null;
	private boolean add_shelf_hit = false;
	private boolean headEnter = false;
	
	private ArrayList<MesItem> arraylist_mes = null;
	private int login_state = 0;
	private boolean b_mesTip = true;
	private MesBroadCastReciver mesReciver = null;
	private int mesSplash = 0;
	private MesItem newMesItem = null;
	
	private LinearLayout layout_night = null;
	private LinearLayout layout_day = null;
	private LinearLayout layout_custom = null;
	
	private boolean comment_dlg_show = false;
	
	private RelativeLayout layout_empty = null;
	private RelativeLayout layout_loading = null;
	private RelativeLayout layout_wait = null;
	private boolean bclose = false;//是否存在finish
	private boolean waiting_dlg_show = true;
	private AlertDialog tip_dialog = null;
	private AlertDialog tip_dialog_wait = null;
	private String curChapterId = null;
	private String preChapterId = null;
	private String nextChapterId = null;
	private  String percent = null;
	private String contentUrl = null;
	
	private String pro_temp = "0";
	private String curRequestId = null;
	
	private LinearLayout talkerLayout;
	private ImageView talker_iv;
	private RelativeLayout layout_chapter_list;
	private RelativeLayout layout_chapter_more = null;
	private Button btn_chapter_list_back;
	
	private Button btn_pre_page = null;
	private Button btn_next_page = null;
	private String chapterName = "";
	
	private TextToSpeech tts;
	//正常状态下字体大小
	private int textSizeStand = 20;
	private int lineSizeStand = 10;
	
	private LinearLayout layout_show_chapter_list;
	private LinearLayout layout_show_mark;
	private LinearLayout layout_add_mark;
	
	private TranslateAnimation showAction1;
	private Animation lo;
	private TranslateAnimation showAction2;
	
	private int seekProgress = -1;//亮度进度条
	private int defScreenOffTime = 0;
	private String[] errMsg = new String[1];
	private int mGloabErrCode = -1;
	private String bookInfo = "";
	private boolean history = true;
	private boolean midFangzhen = false;
	private boolean initCompleted = false;
	
	//下载APK
	DownloadManager manager;
	DownloadCompleteReceiver receiver;
	private static final String apkName = "讯飞语音合成.apk";
	
	class DownloadCompleteReceiver extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context context, Intent intent) {
             if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                 //获取下载任务ID
                 long lDownId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                 
                 if(lDownId == downloadingId){
                	 downloading = false;
                	//安装下载的应用
	                 Intent install = new Intent(Intent.ACTION_VIEW);
	                 String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"+apkName;
	                 install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                 install.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
	                 startActivity(install);
                 }
                }
		    }
		}; 
	
	private class BatteryLevelReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int total_level = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			if((level >= 0) && (total_level > 0)){
				batterylevel = level*100/total_level;
			}
			if(mbook != null){
				mbook.setBatterylevel(batterylevel);
				mbook.DrawPage(mCurPageCanvas);
			}
		}
	}

	private class MesBroadCastReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.chat.action.newmes.broadcast")){
				Bundle bundle = intent.getBundleExtra("MesItem");
				MesItem item = new MesItem(bundle.getString("account"), bundle.getString("nickname"), bundle.getString("avatar"),bundle.getString("avatar_url"));
				arraylist_mes.add(item);
				if(arraylist_mes.size() == 1){
					if(mesSplash == 0)
						handler_mes.sendEmptyMessage(0);
				}
			}
		}
	}

}
