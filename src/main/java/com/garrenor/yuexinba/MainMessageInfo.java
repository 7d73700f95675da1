/*
 * Holds the int codes that name the kinds of message used by the main screen, so the code that
 * sends a message and the code that handles it agree on one value for each kind. Each value is a
 * distinct compile-time constant, so the values can serve as case labels in a switch over a
 * message's code.
 */
package com.garrenor.yuexinba;

/**
 * 主界面消息类型常量
 */
public class MainMessageInfo {
	public static final int OPEN_BTN_CLICK = 1;
	//延迟初始化主界面
	public static final int DELAY_INIT_MAIN = 2;
	//开机检查
	public static final int OPEN_CHECK = 3;
	//开机初始化
	public static final int OPEN_INIT = 4;
	//获取闪屏数据
	public static final int GET_FLASH_SCREEN_DATA = 5;
	//更新闪屏图片
	public static final int UPDATE_FLASH_SCREEN = 6;
	/**
	 * UPDATE_CHECK_FAILED and UPDATE_CHECK_SUC are separate codes, so a handler can tell the two
	 * outcomes apart by value alone.
	 */
	public static final int UPDATE_CHECK_FAILED = 7;
	public static final int UPDATE_CHECK_SUC = 8;
	public static final int HIDE_WAIT_DLG = 9;
	//检查更新
	public static final int UPDATE_CHECK = 10;
	//进入允许展示全屏广告的页面
	public static final int GET_FULL_AD_VISIBLE = 11;
	public static final int GET_NOTIFICATION = 12;
	//外存检查
	public static final int EXTERNAL_MEMORY_CHECK = 13;
	//发送关闭页面广播
	public static final int SEND_CLOSE_PAGE_BROADCAST = 14;
	//显示底部未读消息数量
	public static final int SHOW_TAB_UNREAD = 15;
	//隐藏底部tab未读数量
	public static final int HIDE_TAB_UNREAD = 16;
	//初始化书城
	public static final int INIT_BOOK_STORE = 17;
	//点击更多推荐
	public static final int RECOMMEND_MORE_CLICK = 18;
	//显示toast
	public static final int SHOW_TOAST=19;
	//账号输入框焦点
	public static final int ACCOUNT_EDIT_FOUCE = 20;
	//密码输入框焦点
	public static final int PASSWORD_EDIT_FOUCE = 21;
	//登陆结果消息
	public static final int LOGIN_RESULT = 22;
	//任务栏显示消息框
	public static final int SHOW_NOTIFICATION = 23;
	//启动页数据收集
	public static final int LAUNCH_DATA_REPORT=24;
	//关闭应用
	public static final int CLOSE_APP = 25;	
	/**
	 * The next constant is 28, so no constant in this class has the value 27, and the values run
	 * from 1 to 30 with that one gap.
	 */
	public static final int CLOSE_AD_SHOW = 26;
	//更新设置页头像
	public static final int UPDATE_SETTING_AVATAR = 28;
	//登陆成功后更新会员信息
	public static final int UPDATE_PERSON_INFO = 29;
	//初始化设置
	public static final int INIT_SETTING = 30;
}
