/*
 * Acts as a dispatcher for data URIs. The which query parameter picks a target screen, and other
 * parameters are copied into that screen's intent. The activity finishes itself at the end of
 * onCreate on every path, so a missing or unknown which opens nothing.
 */
package com.garrenor.yuexinba;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.zalratec.main.R;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.ui.MyDialogs;

public class JumpActivity extends CommonActivity{
	/**
	 * Each constant is matched exactly against the which parameter, spelling included.
	 */
	public static final String JUMP_MARKET   = "market";   /*跳到应用市场, */
	public static final String JUMP_EDIT_PERSON_INFO = "edit_persin_info";/*跳到自己的个人信息界面*/
	public static final String JUMP_FIND_BOOK = "find_book";
	public static final String JUMP_ONLINE_PERSON = "online_person";
	public static final String JUMP_SEARCH ="search";
	
	public static final String JUMP_PAPER ="paper";
	public static final String JUMP_CATEGORY = "category";
	public static final String JUMP_PERSON_INFO ="person_info";


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
     	Intent intent = getIntent();
     	// Without a data URI nothing is started and the activity just finishes.
     	Uri uri = intent.getData();
     	if(uri!=null){
	     	String which = uri.getQueryParameter("which");
	     	// A missing which becomes empty, so the equals checks below cannot fail on null and
	     	// match no case.
	     	if(which == null){
	     		which = "";
	     	}
	     	if(which.equals(JUMP_MARKET)){
	     		// Opens the market details page for Config.packageName. If starting it throws, for
	     		// example because no app handles the URI, a tip dialog is shown instead.
	     		try{
					Uri market = Uri.parse("market://details?id="
							+ Config.packageName);
					Intent it = new Intent(Intent.ACTION_VIEW, market);
					startActivity(it);
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				}
				catch (Exception e) {
					MyDialogs.ShowTipDialog(this, 1,  "亲，进入应用市场失败了", 0);
				}
	     	}
	     	else if(which.equals(JUMP_EDIT_PERSON_INFO)){
	     		Intent intent2 = new Intent();
				intent2.putExtra("account", AppUtils.getAccount());
	     		intent2.setClass(this, EditPersonInfo.class);
				startActivity(intent2);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
	     	}
	     	else if(which.equals(JUMP_FIND_BOOK)){
				Intent intent3 = new Intent();
				intent3.setClass(this, FindBook.class);
				startActivity(intent3);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
	     	else if(which.equals(JUMP_ONLINE_PERSON)){
				Intent intent3 = new Intent();
				intent3.setClass(this, OnLineFriend.class);
				startActivity(intent3);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
	     	else if(which.equals(JUMP_SEARCH)){
				Intent intent3 = new Intent();
				intent3.setClass(this, BookSearch.class);
				startActivity(intent3);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
	     	else if(which.equals(JUMP_PAPER)){
	     		// The paper screen opens only when an id parameter is present.
	     		String paper_id = uri.getQueryParameter("id");
	     		if(paper_id!=null){
	     			Intent intent3 = new Intent();
					intent3.putExtra("id", paper_id);
					intent3.setClass(this, RecommendPaper.class);
					startActivity(intent3);
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
	     		}
	     	}
	     	else if (which.equals(JUMP_CATEGORY)){
	     		String title = uri.getQueryParameter("title");
	     		String category = uri.getQueryParameter("category");
	     		// A missing title or category takes the defaults 猜你喜欢 and 3.
	     		if(title ==null){
	     			title = "猜你喜欢";
	     		}
	     		if(category==null){
	     			category = "3";
	     		}
	     		Intent intent3 = new Intent();
				intent3.putExtra("title", title);
				intent3.putExtra("category", category);
				intent3.setClass(this, Category.class);
				startActivity(intent3);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
	     	}
	     	else if(which.equals(JUMP_PERSON_INFO)){
	     		// Here the id parameter is the account. A missing or empty one opens nothing, and
	     		// the nickname is passed as empty.
	     		String account = uri.getQueryParameter("id");
	     		if(!TextUtils.isEmpty(account)){
	     			SwitchPage.gotoPersonInfo(this, account,"", true);
	     		}
	     	}
     	}
     	
    	// Reached on every path, so this screen closes right after dispatching.
    	finish();
    
	}
}
