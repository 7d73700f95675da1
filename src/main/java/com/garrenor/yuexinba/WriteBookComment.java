/*
 * Screen for writing a comment on one book, whose id and name arrive as intent extras. Typed text
 * and smiley images share one EditText. Each inserted smiley is an image span, and its code string
 * and drawable id are kept in two parallel lists. On publish, each placeholder character in the
 * text is swapped, in order, for the next code string. Posting runs on a pool thread, and its
 * outcome returns through handler_publish_result, which shows a tip; on success it also broadcasts
 * the new comment and slides the screen away. The latest comments can be listed below through
 * BookDetailCommentView.
 */
package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.ScrollLayout;
import com.garrenor.ui.SmileListWatcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteBookComment extends SlideActivity{
	private BookDetailCommentView commentView ;   //评论框
	private LinearLayout layout_comment;
	private String bookid = null;
	private String bookname = null;    //书本名
	private EditText et_content;   //显示消息的edittext
	private AlertDialog tip_dialog;
	
	//表情相关
	private RelativeLayout layout_smile_pane;    //表情总框
	private ScrollLayout st_smile;	//表情选择框
	private LinearLayout layout_smile_bottom;		//表情选择下面的圆点
	/**
	 * Each smiley page holds 28 entries, a 7-column grid of 4 rows. smile_page_count is filled in
	 * onCreate from the total in Config.smile_drawable_id.
	 */
	private int smile_page_count = 0,smile_totalnum=Config.smile_drawable_id.length,numOfPage=28;	//表情总页数，数量
	private Button btn_smile = null;
	/**
	 * Parallel lists: entry k holds the code string and the drawable id of the k-th smiley in the
	 * text. They are shared with the SmileListWatcher and filled by InsertSmile.
	 */
	private ArrayList<String> smiles_array_str = null;
	private ArrayList<Integer> smileids_array_int = null;
	private Context context = null;
	
	/**
	 * Read from preferences in onCreate. Tip dialogs receive userSexy-1, so the default of 2 gives
	 * 1.
	 */
	private int userSexy = 2;
	private boolean b_share_to_newthing = false;   //是否分享到新鲜事
	public static final  String SHOW_COMMENT_LIST = "show_comment_list";
	
	
	/**
	 * 关闭界面
	 */
	private Handler Handler_finish = new Handler(){
		// Runs when the back button's delayed message arrives, 200 ms after the keyboard was asked
		// to hide.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	};
	
	//为弹出键盘提供handler
	private Handler handler_show_keyboard = new Handler(){
		// Posted 600 ms after the start of onCreate, so the focus request and the forced keyboard
		// happen after onCreate has returned.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			et_content.requestFocus();
	    	InputMethodManager imm = 
			(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(et_content, InputMethodManager.SHOW_FORCED);
		}
	};
	
	//获取发布评论的结果
		private Handler handler_publish_result = new Handler(){
			// Receives the pool thread's result on the thread that created this handler. State 0
			// means errCode was 0. State 2 means HttpRequest returned "failed". State 1 covers any
			// other errCode and any exception. The waiting dialog is dismissed first in every
			// case.
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				tip_dialog.dismiss();
				Bundle b = msg.getData();
				int state = b.getInt("state");
				String content = b.getString("content");
				String str_tip ="";
				int time = 0;
				if(state==0)
				{
					str_tip = "评论发布成功了/smile52";
					time = 0;
					et_content.setText("");
					et_content.setHint("评论已发布成功");
					
					Intent intent = new Intent();
			    	// Receivers of this action get the account fields (all empty when not logged
			    	// in), the posted content with smiley codes, and the local send time formatted
			    	// as yyyy-MM-dd HH:mm:ss.
			    	intent.setAction("com.bookcommment.action.add.broadcast");
			    	Bundle b2 = new Bundle();
			    	if(AppUtils.isLogined())
				    {
			    		b2.putString("account", AppUtils.getAccount());
				    	b2.putString("nickname", AppUtils.getNickName());
				    	b2.putString("avatar", ""+AppUtils.getAvatarType());
				    	b2.putString("avatar_url", AppUtils.getAvatarUrl());
				    }
			    	else
			    	{
			    		b2.putString("account", "");
				    	b2.putString("nickname", "");
				    	b2.putString("avatar", "");
				    	b2.putString("avatar_url", "");
			    	}
			    	b2.putString("content", content);
			    	
			    	//获得系统时间
					SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
					String date = sDateFormat.format(new Date());
					b2.putString("date", date);
			    	intent.putExtras(b2);
			    	context.sendBroadcast(intent);
			    	
			    	
			    	// This class's onSlideBack hides the keyboard, then defers to SlideActivity.
			    	onSlideBack();
				}
				else if(state==2){
					str_tip = "亲，网络原因导致评论发布失败了。再试试吧/smile10";
				}
				else{
					str_tip = "亲，评论发布失败了。再试试吧/smile10";
				}
				MyDialogs.ShowTipDialog(context,userSexy-1,str_tip,time);
				
			}
		};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_write_comment);
		Intent intent = getIntent();
		// Defaults to true, so a caller must pass false to hide the comment list.
		boolean showCommentList = intent.getBooleanExtra(SHOW_COMMENT_LIST, true);
		bookid = intent.getStringExtra("bookid");	
		 bookname = intent.getStringExtra("name");	
		//获取sharepreference中的参数
        SharedPreferences sharedPreferences = getSharedPreferences("yuexininfo",Context.MODE_PRIVATE);   
        userSexy = sharedPreferences.getInt("sexy", 2);
        //发表结果等待提示框
        tip_dialog = new AlertDialog.Builder(this).create();
		final Button btn_publish = (Button)findViewById(R.id.titlebar_btn_punlish);
		final Button btn_back = (Button)findViewById(R.id.titlebar_btn_back);
		btn_smile = (Button)findViewById(R.id.add_smile_btn);
		et_content = (EditText)findViewById(R.id.edit_content);
		// Without a name extra, the layout's own hint is kept.
		if(bookname!=null){
			et_content.setHint("说说你对图书《"+bookname+"》的感想");
		}
		
		//分享给新鲜事选项
		LinearLayout layout_share_to_newthings = (LinearLayout)findViewById(R.id.layout_share_to_newthings);
		final ImageView share_to_newthings_iv = (ImageView)findViewById(R.id.share_to_newthings_iv);  //分享到新鲜事图标
		layout_share_to_newthings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Toggles the share flag and swaps the icon. The row is invisible unless the user
				// is logged in, and invisible views get no clicks, so the flag can only become
				// true for a logged-in user.
				if(b_share_to_newthing == false)
				{
					b_share_to_newthing = true;
					share_to_newthings_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
					
				}
				else
				{
					b_share_to_newthing = false;
					share_to_newthings_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
				}
			}
		});
		
		// Both branches start with sharing off. The logged-out branch hides the row with
		// INVISIBLE, not GONE, so the row keeps its space.
		if(AppUtils.isLogined()==false)    //未登录  
		{
			//分享给新鲜事功能隐藏
			b_share_to_newthing = false;
			layout_share_to_newthings.setVisibility(View.INVISIBLE);
		}
		else
		{
			b_share_to_newthing = false;
			share_to_newthings_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
		}
		//表情面板
		layout_smile_pane = (RelativeLayout)findViewById(R.id.layout_smile_panel);
		layout_smile_bottom = (LinearLayout)findViewById(R.id.layout_smile_bottom);
		
		st_smile = (ScrollLayout)findViewById(R.id.st_smile);
		smiles_array_str = new ArrayList<String>();
		smileids_array_int = new ArrayList<Integer>();
		// The watcher gets the same list objects that InsertSmile and the publish loop use, so all
		// three work on one shared state.
		et_content.addTextChangedListener(new SmileListWatcher(smiles_array_str, smileids_array_int));
		
		// Rounds up so a partial last page still gets a grid. For example, 60 smileys give
		// ceil(60/28) = 3 pages holding 28, 28 and 4.
		smile_page_count = (int) Math.ceil((double)smile_totalnum/numOfPage);
		for(int pos=0;pos<smile_page_count;pos++)
		{
			GridView gridView = new GridView(this);
			// getSimpleAdapter counts pages from 1, hence pos+1.
			SimpleAdapter adapter = getSimpleAdapter(pos+1);
			gridView.setAdapter(adapter);
			gridView.setNumColumns(7);
			gridView.setHorizontalSpacing(8);
			gridView.setVerticalSpacing(10);
			gridView.setSelector(R.drawable.layout_bage_bg);
			gridView.setOnItemClickListener(gridListener);
	        st_smile.addView(gridView);
		}
		
        // Keeps the dot indicator in step with the page that ScrollLayout reports.
        st_smile.setPageListener(new ScrollLayout.PageListener() {
			@Override
			public void page(int page) {
				setCurPage(page);
				
			}
		});
        setCurPage(0);
        
        //按下表情显示按钮
		btn_smile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pane and the soft keyboard take turns. Opening the pane hides the keyboard
				// and puts the keyboard icon on the button. Closing the pane forces the keyboard
				// back and restores the smiley icon.
				if(layout_smile_pane.getVisibility()==View.GONE)
				{
					//隐藏输入法
					InputMethodManager imm = 
					(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0); 
					//显示表情
					layout_smile_pane.setVisibility(View.VISIBLE);
					btn_smile.setBackgroundResource(R.drawable.titlebar_keyboard_bg);
					
				}
				else
				{
					//隐藏表情
					layout_smile_pane.setVisibility(View.GONE);
					//显示输入法
					InputMethodManager imm = 
					(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(et_content, InputMethodManager.SHOW_FORCED);
					btn_smile.setBackgroundResource(R.drawable.titlebar_smile_bg);
				}
			}
		});
		
		//按下发布按钮
		btn_publish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//把输入的信息转换成需要发送的string
				//需要发送的消息
				String message_send_str = "";  
				String content_str = et_content.getText().toString();
				int len = content_str.length();
				int smile_count = 0;   //表情按钮已经处理的数量
				// Html.fromHtml puts U+FFFC under each image span, and each U+FFFC is replaced by
				// the next code string, so the n-th placeholder takes entry n of smiles_array_str.
				// For the text 'hi', a smiley, '!', the result is 'hi' plus that smiley's code
				// plus '!'. This relies on the list order matching the order of the smileys in the
				// text.
				for(int i=0;i<len;i++)
				{
					if(content_str.charAt(i)==0xfffc)   //当前是表情图片
					{
						message_send_str+=smiles_array_str.get(smile_count);
						smile_count++;
					}
					else
					{
						message_send_str = message_send_str+content_str.charAt(i);
					}
					
				}
				if(message_send_str=="")   //消息string为空
				{
					String content  = "亲，你还没输入评论内容呢！/smile00";
					MyDialogs.ShowTipDialog(context,userSexy-1,content,0);
				}
				else
				{
					final String post_content = message_send_str;
					// The dialog is shown before its window content is set to the waiting layout.
					// An outside touch cannot dismiss it, so it stays until the result handler
					// dismisses it.
					tip_dialog.show();
					tip_dialog.setCanceledOnTouchOutside(false);
					Window window = tip_dialog.getWindow();
					window.setContentView(R.layout.toast_login_style);
					TextView tv_tip = (TextView)window.findViewById(R.id.tv_tip);
					tv_tip.setText("正在发布中，请稍候...");
					// The request runs off the main thread. bookid and b_share_to_newthing are
					// read with whatever values they hold when run() executes.
					ThreadPoolUtils.execute(new Runnable() {
						@Override
						public void run() {
							int state = 0;
							//组织传递参数
							Map<String, String> map= new HashMap<String, String>();
							map.put("bookid", bookid);
							map.put("content", post_content);
							if(b_share_to_newthing)
							{
								map.put("share", "1");
							}
							else
							{
								map.put("share", "0");
							}
							map.put("account", AppUtils.getAccount());
							String url = Config.REQUEST_URL +"post_book_comment.php";
							String result;
							try {
								result = 
										HttpRequest.sendPOSTRequestStr(url, map,10);
								// A reply of "failed" is reported as a network failure (state 2).
								// Any other reply is parsed as JSON, and only errCode 0 counts as
								// success.
								if(result.equals("failed"))
								{
									state = 2;
								}
								else
								{
									JSONObject jsonObject = new JSONObject(result);
									int state_in = jsonObject.getInt("errCode");
									if(state_in == 0)
									{
										state = 0;
									}
									else
									{
										state = 1;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								state = 1;
							} catch (Exception e) {
								e.printStackTrace();
								state = 1;
							}
							
							
							Bundle b = new Bundle();
							b.putInt("state", state);
							b.putString("content", post_content);
							
							// The result travels in the message's Bundle so the handler can update
							// views on its own thread.
							Message msg = new Message();
							msg.setData(b);
							handler_publish_result.sendMessage(msg);
						}
					});
				}
			}
		});
		
		//点击返回按钮
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//隐藏输入法
				InputMethodManager imm = 
				(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0); 
				// Finishing is deferred by 200 ms through Handler_finish, after the keyboard-hide
				// request.
				Handler_finish.sendEmptyMessageDelayed(0, 200);
			}
		});
		
		//点击返回按钮效果范围的扩大
		LinearLayout layout_btn_back = (LinearLayout)findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		//查询评论的layout
		layout_comment = (LinearLayout)findViewById(R.id.layout_comment);
		//做出显示键盘操作
		handler_show_keyboard.sendEmptyMessageDelayed(0, 600);
		// Only this call creates commentView, so it stays null when the list is hidden; onDestroy
		// checks for that.
		if(showCommentList)
			getComment(bookid);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (et_content != null) {
			et_content.clearFocus();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The first back press closes an open smiley pane and restores the smiley icon. Only a
		// press with the pane hidden finishes the activity. Other keys are not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//判断表情面板是否已经显示了
			if(layout_smile_pane.getVisibility()==View.VISIBLE)
			{
				layout_smile_pane.setVisibility(View.GONE);
				btn_smile.setBackgroundResource(R.drawable.titlebar_smile_bg);
			}
			else
			{
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	
	//表情相关start
	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		// Turns the src value that InsertSmile writes, a drawable id in decimal, into a drawable
		// scaled to two thirds, so a 48×48 image gets bounds 0,0,32,32. A src that is not an
		// integer makes parseInt throw NumberFormatException.
		@Override
        public Drawable getDrawable(String source) {
			 Drawable d = null;
             if (source == null) {
            	 d = null;
             } 
             else 
             {
            	 d = getResources().getDrawable(Integer.parseInt(source));
                if (d == null)
                {
                	d = null;
                }
                else
                {
                	d.setBounds(0, 0, d.getIntrinsicWidth()*2/3, d.getIntrinsicHeight()*2/3);
                }
                
            }
            
            return d;
		}
	};
	
    /**
     * Builds grid data for a page counted from 1. Page 2 covers indices 28 to 55, and the end is
     * clamped to the last smiley, so with 60 smileys page 3 covers 56 to 59. Only GRID_VIEW_IMG is
     * bound, to the item image.
     */
    private SimpleAdapter getSimpleAdapter(int pageid)
    {
    	int begin = (pageid-1)*numOfPage;
    	int end = begin+numOfPage-1;
    	if(end > smile_totalnum-1)
    	{
    		end = smile_totalnum-1;
    	}
    	List<Map<String, Object>> grid = new ArrayList<Map<String, Object>>();
    	for(int i=begin;i<=end;i++)
    	{
			Map<String, Object> map = new HashMap<String, Object>(); 
			map.put("GRID_VIEW_ID", i+1);
			map.put("GRID_VIEW_IMG", Config.smile_drawable_id[i]);
			grid.add(map);
    	}
    	SimpleAdapter adapter = new SimpleAdapter(this, grid, R.layout.grid_img_item,
                new String[] { "GRID_VIEW_IMG" },
                new int[] { R.id.gird_item_img });
    	return adapter;
    }
    
    public AdapterView.OnItemClickListener gridListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
        	int PageCurrent =  st_smile.getCurScreen();
        	// The grid reports a position within its own page, so the global index adds 28 per
        	// screen. Position 3 on screen 1 gives 31, which indexes both the drawable array and
        	// the code array in Config.
        	int gridID = arg2+numOfPage*PageCurrent;
			InsertSmile(Config.smile_drawable_id[gridID],Config.smile_mes_str[gridID]);
		}
	};
	
	//向文本框增加表情
    public void InsertSmile(int id,String smile)
    {
    	// The typed text is kept as it is; only the new smiley image is appended to it.
    	int smile_count = SmileListWatcher.count(et_content.getText(), 0, et_content.length());
    	
    	// The new entries go in at the index that SmileListWatcher.count returns for the current
    	// text, before the image is appended. This keeps both lists aligned with the placeholders
    	// that the publish loop walks.
    	smiles_array_str.add(smile_count,smile);
    	smileids_array_int.add(smile_count,id);
    	// The img tag's src carries the drawable id, which imageGetter parses back to load and
    	// scale the image.
    	et_content.getText().append(Html.fromHtml("<img src='"+id+"'/>",imageGetter,null));
    	// Moves the cursor to the end so typing continues after the new smiley.
    	et_content.setSelection(et_content.getText().toString().length());
    }
    public void setCurPage(int page)
    {
    	// Rebuilds every dot on each call. The dot whose id equals page gets the selected
    	// background; a page outside 0 to smile_page_count-1 leaves every dot unselected.
    	layout_smile_bottom.removeAllViews();
    	ImageView imgCur = null;
    	for(int i=0;i<smile_page_count;i++)
        {
        	imgCur = new ImageView(context);
        	imgCur.setBackgroundResource(R.drawable.bg_img_item);
        	imgCur.setId(i);
        	if(imgCur.getId()==page){
        		imgCur.setBackgroundResource(R.drawable.bg_img_item_true);
        	}
        	layout_smile_bottom.addView(imgCur);
        }
    }
    //表情相关end
    
    @Override
    public void onSlideBack()
    {
    	// Hides the keyboard before SlideActivity's own handling.
    	InputMethodManager imm = 
        	(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0); 
    	super.onSlideBack();
    }
    
    /**
	 * 获取书本相关评论
	 */
	private void getComment(String id)
	{
		commentView = new BookDetailCommentView(this, id);
		commentView.setViewTitle("最新评论");
		commentView.setCommentBtnInvisible();
        layout_comment.addView(commentView.getView());
        // The list view is made unfocusable and its focus is cleared so it does not take focus
        // from the comment field.
        commentView.getView().setFocusable(false);
        commentView.getView().clearFocus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// commentView is null when the list was never shown. It is destroyed and set to null, so a
		// repeated call does nothing.
		if(commentView != null){
			commentView.destroy();
			commentView = null;
		}
	}
    
    
    
}
