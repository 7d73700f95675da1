/*
 * Signs the user in by account and password, by the device's phone number or through
 * QQLoginManager, and registers new accounts. Each button handler checks its input, shows the
 * shared wait dialog and runs the HTTP request on ThreadPoolUtils. The worker thread maps the
 * server's errCode to a small state number and posts it to a result Handler, which runs on the UI
 * thread and shows a tip. On success, the result Handler writes "account" and "login_state" into
 * the "yuexininfo" preferences and then messages handler_logined, which broadcasts the login and
 * finishes the activity. The social login takes two Handler hops: one starts the request, the
 * other reads its result.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.share.TWBShareApi;
import com.garrenor.ui.MyDialogs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 登录界面
 */
public class Login extends SlideActivity {
    /**
     * Both fields are read by the button handlers and cleared by the result handlers after a
     * successful login or registration.
     */
    private EditText account_et;
    private EditText psd_et;

    private Context mContext;
    /**
     * Created once in onCreate and reused by every request path, so only one wait dialog exists at
     * a time; each result handler dismisses it before showing its tip.
     */
    private AlertDialog wait_dialog;
    /**
     * Opened in onCreate as the "yuexininfo" preferences; every success path writes "account" and
     * sets "login_state" to 1 here, and the phone-login path also reads "sexy" from it.
     */
    private SharedPreferences YuexinInfo;
    /**
     * Loaded from preferences in onCreate and overwritten on login; the password-login worker
     * thread writes it before posting, and handler_login_result reads it on the UI thread.
     */
    private String str_account = null;
    /**
     * Tracks whether the password field currently shows plain text; it is flipped by the
     * show-password row.
     */
    private boolean b_showpwd = false;

    // 对请求参数做URL编码，null保持原样
    private static String encodeParam(String value) {
        // A null value is returned unchanged, so a missing phone number reaches the query string
        // as the text "null".
        if (value == null) return null;
        try {
            // Encodes the value for use in a query string; for example "+123 45" becomes
            // "%2B123+45". UTF-8 is always available on the platform, so the catch branch returns
            // the raw value only in theory.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Runs after QQLoginManager reports success and starts the server-side login; results go to
     * handler_login_qq_result.
     */
    private Handler handler_login_qq = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips the work if the activity is already closing, so no dialog is shown on a
            // finished window.
            if (!isFinishing()) {
                // show() must come before setContentView on the dialog window; otherwise the
                // AlertDialog installs its own layout when it is first shown and replaces the
                // custom one.
                wait_dialog.show();
                wait_dialog.setCanceledOnTouchOutside(false);
                Window window = wait_dialog.getWindow();
                window.setContentView(R.layout.toast_login_style);
                TextView tv_tip = (TextView) window.findViewById(R.id.tv_tip);
                tv_tip.setText("正在登录中，请稍后...");

                ThreadPoolUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        // errCode keeps -1 if the reply cannot be parsed, which sends the result
                        // handler to its generic failure branch.
                        int errCode = -1;
                        String mes = "";
                        // The login URL is built from the stored open id, and the access token is
                        // sent in the "password" field.
                        String url = UrlBuilder.getLoginUrl(AppUtils.getOpenId(YueApplication.getAppContext()));
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("password", AppUtils.getAccessToken(YueApplication.getAppContext()));
                        try {
                            String result = HttpRequest.sendPOSTRequestStr(url, map, 5);

                            // A reply equal to "failed" is treated as a network failure and mapped
                            // to the private code 10, which the result switch handles separately.
                            if (!result.equals("failed")) {
                                JSONObject jsonObj = new JSONObject(result);
                                errCode = jsonObj.getInt("errCode");
                                // On errCode 0, errMsg holds the text that the result handler
                                // greets the user with as a nickname.
                                mes = jsonObj.getString("errMsg");
                            } else {
                                errCode = 10;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Posts back to a Handler created on the UI thread, so the dialog and
                        // preference work in the result handler runs off the pool thread.
                        Message msg = handler_login_qq_result.obtainMessage();
                        msg.what = errCode;
                        msg.obj = mes;
                        msg.sendToTarget();
                    }
                });
            }
        }
    };

    /**
     * Maps the server code to an outcome. 0 means a returning user: greet, store the account and
     * close with RESULT_OK. 1 means a first login: store the account and open EditPersonInfo. 10
     * means a network failure, and any other code is a generic failure.
     */
    private Handler handler_login_qq_result = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isFinishing()) {
                // The dismiss is wrapped so that a failure to dismiss does not stop the result
                // from being handled.
                try {
                    wait_dialog.dismiss();
                } catch (Exception e) {

                }
                switch (msg.what) {
                    case 0: {//已经注册过，直接登录
                        String nickname = (String) msg.obj;
                        String str_tip = "亲爱的" + nickname + ",欢迎回来！/smile00";
                        MyDialogs.ShowTipDialog(mContext, 2, str_tip, 1);

                        // The stored open id becomes the account that is saved to preferences.
                        str_account = AppUtils.getOpenId(mContext);
                        YuexinInfo.edit().putString("account", str_account).commit();
                        YuexinInfo.edit().putInt("login_state", 1).commit();

                        // arg1 = 1 tells handler_logined to return RESULT_OK to the caller.
                        Message message = handler_logined.obtainMessage();
                        message.arg1 = 1;
                        message.sendToTarget();
                        TWBShareApi.shareApp(Login.this);
                    }
                    break;
                    case 1: {//没有注册，第一次登陆，去编辑信息页
                        // A first-time user is saved as logged in before the profile editor opens,
                        // so the new screen already sees login_state 1.
                        str_account = AppUtils.getOpenId(mContext);
                        YuexinInfo.edit().putString("account", str_account).commit();
                        YuexinInfo.edit().putInt("login_state", 1).commit();

                        String str_tip = "亲，登录成功了。再填写一些自己的个人资料吧！/smile12";
                        MyDialogs.ShowTipDialog(mContext, 2, str_tip, 1);

                        Intent intent = new Intent();
                        intent.putExtra("account", str_account);
                        intent.setClass(mContext, EditPersonInfo.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade, R.anim.hold);

                        // arg1 = 0 finishes this screen without setting a result, which leaves
                        // EditPersonInfo on top.
                        Message message = handler_logined.obtainMessage();
                        message.arg1 = 0;
                        message.sendToTarget();
                        TWBShareApi.shareApp(Login.this);
                    }
                    break;
                    case 10: {
                        String str_tip = "亲，网络不给力，登录失败了。再试试吧！/smile05";
                        MyDialogs.ShowTipDialog(mContext, 2, str_tip, 0);
                    }
                    break;
                    default: {
                        String str_tip = "亲，登录失败了！再试试吧！/smile15";
                        MyDialogs.ShowTipDialog(mContext, 2, str_tip, 0);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Receives the password-login outcome. State 0 is success, 1 is a wrong account or password, 2
     * is another server error, and anything else, including -1 from an unparsable reply, is shown
     * as a network failure.
     */
    private Handler handler_login_result = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isFinishing()) {
                wait_dialog.dismiss();
                Bundle b = msg.getData();
                // The default of 3 applies only if the key is missing; the worker always sets it,
                // so values outside 0–2 come from the worker's own -1 or 3.
                int login_result = b.getInt("login_result", 3);
                String nickname = b.getString("nickname");
                if (login_result == 0) {//登录成功
                    // str_account was set by the worker thread only when errCode was 0, so this
                    // saves the account name the user typed.
                    YuexinInfo.edit().putString("account", str_account).commit();
                    YuexinInfo.edit().putInt("login_state", 1).commit();

                    String str_tip = "亲爱的" + nickname + ",欢迎回来！/smile00";
                    MyDialogs.ShowTipDialog(mContext, 2, str_tip, 1);

                    Message message = handler_logined.obtainMessage();
                    message.arg1 = 1;
                    message.sendToTarget();

                    // The input fields are cleared just after handler_logined has been messaged;
                    // the finish that message triggers runs later on the message queue.
                    account_et.setText("");
                    psd_et.setText("");
                } else if (login_result == 1) {//账号或密码错误
                    String str_tip = "亲，账号或密码错误了，再想想吧！/smile15";
                    MyDialogs.ShowTipDialog(mContext, 2, str_tip, 0);
                } else if (login_result == 2) {//未知的错误
                    String str_tip = "亲，登录失败了！再试试吧！/smile15";
                    MyDialogs.ShowTipDialog(mContext, 2, str_tip, 0);
                } else {//网络错误，或者没有执行
                    String str_tip = "亲，网络不给力，登录失败了。再试试吧！/smile05";
                    MyDialogs.ShowTipDialog(mContext, 2, str_tip, 0);
                }
            }
        }
    };

    /**
     * Receives the registration outcome. 0 saves the new account, marks it logged in and opens
     * EditPersonInfo; 1 means network failure; 2 means the account name is taken; anything else is
     * a generic failure.
     */
    private Handler handler_register_result = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isFinishing()) {
                wait_dialog.dismiss();
                Bundle b = msg.getData();
                // The default of 3 is the same generic-failure value that the worker uses for
                // unknown errCodes and parse errors.
                int state = b.getInt("register_result", 3);
                String register_account = b.getString("register_account");

                if (state == 0) {//注册成功
                    YuexinInfo.edit().putString("account", register_account).commit();
                    YuexinInfo.edit().putInt("login_state", 1).commit();

                    String str_tip = "亲，注册成功了。再填写一些自己的个人资料吧！/smile12";
                    MyDialogs.ShowTipDialog(mContext, 2, str_tip, 1);

                    Intent intent = new Intent();
                    intent.putExtra("account", register_account);
                    intent.setClass(mContext, EditPersonInfo.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade, R.anim.hold);

                    Message message = handler_logined.obtainMessage();
                    message.arg1 = 0;
                    message.sendToTarget();

                    account_et.setText("");
                    psd_et.setText("");
                } else if (state == 1) {//网络错误
                    String str_tip = "亲，网络不给力，注册失败了。再试试吧！/smile05";
                    MyDialogs.ShowTipDialog(mContext, 2, str_tip, 0);
                } else if (state == 2) {//账号已经存在
                    String str_tip = "亲，账号：" + register_account + "已经被占用了。换个吧!/smile12";
                    MyDialogs.ShowTipDialog(mContext, 2, str_tip, 1);
                } else {
                    String str_tip = "亲，注册失败了。再试试吧！/smile27";
                    MyDialogs.ShowTipDialog(mContext, 2, str_tip, 0);
                }
            }
        }
    };

    /**
     * Receives the phone-number login outcome. 0 is a returning user, 1 is a new user sent to
     * EditPersonInfo, 3 is network failure, 4 is the server's code for no phone number, and any
     * other state is a generic failure.
     */
    private Handler handler_mobile_login_result = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isFinishing()) {
                wait_dialog.dismiss();
                Bundle b = msg.getData();
                int state = b.getInt("mobile_login_result", 3);
                String account = b.getString("account");
                String nickname = b.getString("nickname");
                // The stored "sexy" value, with a default of 2, is shifted down by one and passed
                // as the first int argument of every tip dialog on this path; the other paths pass
                // a literal 2.
                int sexy = YuexinInfo.getInt("sexy", 2);
                if (state == 0) {//登录成功
                    // Only the returning-user branch updates the in-memory account; the profile
                    // branch writes it only to preferences.
                    str_account = account;
                    YuexinInfo.edit().putString("account", account).commit();
                    YuexinInfo.edit().putInt("login_state", 1).commit();

                    String str_tip = "亲爱的" + nickname + ",欢迎回来！/smile00";
                    MyDialogs.ShowTipDialog(mContext, sexy - 1, str_tip, 0);

                    Message message = handler_logined.obtainMessage();
                    message.arg1 = 1;
                    message.sendToTarget();
                    account_et.setText("");
                    psd_et.setText("");
                } else if (state == 1) {//引导去填写资料
                    YuexinInfo.edit().putString("account", account).commit();
                    YuexinInfo.edit().putInt("login_state", 1).commit();

                    String str_tip = "亲，登录成功了。再填写一些自己的个人资料吧！/smile12";
                    MyDialogs.ShowTipDialog(mContext, sexy - 1, str_tip, 1);
                    Intent intent = new Intent();
                    intent.putExtra("account", account);
                    intent.setClass(mContext, EditPersonInfo.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade, R.anim.hold);

                    account_et.setText("");
                    psd_et.setText("");

                    Message message = handler_logined.obtainMessage();
                    message.arg1 = 0;
                    message.sendToTarget();
                } else if (state == 3) {//网络错误或者没有执行
                    String str_tip = "亲，网络不给力，登录失败了。再试试吧！/smile05";
                    MyDialogs.ShowTipDialog(mContext, sexy - 1, str_tip, 0);
                } else if (state == 4) {//未获取到手机号码
                    String str_tip = "亲，获取你的手机号码失败了,请用其他方式登录吧!/smile27";
                    MyDialogs.ShowTipDialog(mContext, sexy - 1, str_tip, 1);
                } else {
                    String str_tip = "亲，登录失败了！再试试吧！/smile15";
                    MyDialogs.ShowTipDialog(mContext, sexy - 1, str_tip, 0);
                }
            }
        }
    };

    /**
     * Runs one second after an empty-account tip is shown: it moves focus to the account field and
     * forces the soft keyboard open.
     */
    private Handler handler_account_edit_fouce = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            account_et.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(account_et, InputMethodManager.SHOW_FORCED);
        }
    };

    /**
     * Same as handler_account_edit_fouce, but for the password field after an empty-password tip.
     */
    private Handler handler_psd_edit_fouce = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            psd_et.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(psd_et, InputMethodManager.SHOW_FORCED);
        }
    };

    /**
     * The common exit for every successful login. It broadcasts "com.action.logined.broadcast" so
     * other components can react, then closes this screen.
     */
    private Handler handler_logined = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Intent intent = new Intent();
            intent.setAction("com.action.logined.broadcast");
            mContext.sendBroadcast(intent);
            // arg1 == 1 means a returning user, and the caller gets RESULT_OK with an intent whose
            // target is BookDetail; arg1 == 0 follows a launch of EditPersonInfo and closes
            // without setting a result.
            if (msg.arg1 == 1) {
                Intent intent2 = new Intent(Login.this, BookDetail.class);
                setResult(Activity.RESULT_OK, intent2);
                finish();
            } else {
                finish();
            }

            // The slide-out animation runs for both branches, after finish() has been requested.
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.page_login);
        mContext = this;

        // A single empty AlertDialog; its content is swapped for the login layout each time it is
        // shown.
        wait_dialog = new AlertDialog.Builder(mContext).create();

        YuexinInfo = getSharedPreferences("yuexininfo", 0);
        // Pre-loads any previously saved account; it is replaced on each successful login.
        str_account = YuexinInfo.getString("account", null);


        // This one shake animation is shared by the three buttons to signal rejected input.
        final Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);//加载动画资源文件

        account_et = (EditText) findViewById(R.id.login_account);
        psd_et = (EditText) findViewById(R.id.login_password);
        final ImageView page_login_showpwd_image = (ImageView) findViewById(R.id.page_login_showpwd_image);
        LinearLayout layout_login_psd = (LinearLayout) findViewById(R.id.page_login_showpwd);
        layout_login_psd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switching the input type between visible-password and password shows or masks
                // the text.
                if (!b_showpwd) {
                    page_login_showpwd_image.setBackgroundResource(R.drawable.ic_privacy_selected);
                    b_showpwd = true;
                    psd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    page_login_showpwd_image.setBackgroundResource(R.drawable.ic_privacy_normal);
                    b_showpwd = false;
                    psd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Changing the input type resets the cursor, so the selection is moved back to the
                // end of the existing text.
                Editable etable = psd_et.getText();
                Selection.setSelection(etable, etable.length());
            }
        });
        final Button btn_login = (Button) findViewById(R.id.login_custom);
        final Button btn_mobile_login = (Button) findViewById(R.id.login_mobile);
        final Button btn_login_register = (Button) findViewById(R.id.login_register);

        btn_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String str_account_temp = account_et.getText().toString();
                final String str_psd = psd_et.getText().toString();
                // The empty-account check comes before the empty-password check, so only one tip
                // is shown per tap.
                if (str_account_temp.equals("")) {
                    btn_login.startAnimation(shake);
                    String str_temp = "亲，你还没有输入账号呢！/smile35";
                    MyDialogs.ShowTipDialog(mContext, 2, str_temp, 0);
                    handler_account_edit_fouce.sendEmptyMessageDelayed(0, 1000);
                } else if (str_psd.equals("")) {
                    btn_login.startAnimation(shake);
                    String str_temp = "亲，别急！密码还没输呢！/smile30";
                    MyDialogs.ShowTipDialog(mContext, 2, str_temp, 0);
                    handler_psd_edit_fouce.sendEmptyMessageDelayed(0, 1000);
                } else {
                    wait_dialog.show();
                    wait_dialog.setCanceledOnTouchOutside(false);
                    Window window = wait_dialog.getWindow();
                    window.setContentView(R.layout.toast_login_style);
                    TextView tv_tip = (TextView) window.findViewById(R.id.tv_tip);
                    tv_tip.setText("请稍后，正在登录中...");

                    // The request runs on the pool thread; the typed values are captured as finals
                    // because the fields may change while it runs.
                    ThreadPoolUtils.execute(new Runnable() {

                        @Override
                        public void run() {
                            String str_login_check_url = Config.REQUEST_URL + "login_check.php";
                            // state stays -1 if the JSON cannot be parsed; handler_login_result
                            // shows that as a network failure.
                            int state = -1;
                            String nickname = "";
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("account", str_account_temp);
                            map.put("password", str_psd);
                            String result = HttpRequest.sendPOSTRequestStr(str_login_check_url, map, 5);
                            // sendPOSTRequestStr signals transport failure with the literal string
                            // "failed"; that maps to state 3.
                            if (!result.equals("failed")) {
                                try {
                                    JSONObject jsonObj = new JSONObject(result);
                                    int errCode = jsonObj.getInt("errCode");
                                    // Server errCode 0 maps to state 0, errCode 2 to state 1
                                    // (wrong credentials), and any other errCode to state 2.
                                    if (errCode == 0) {
                                        state = 0;
                                        // The field is written here, off the UI thread, and read
                                        // by handler_login_result after the message is delivered.
                                        str_account = str_account_temp;
                                        nickname = jsonObj.getString("nickname");
                                    } else if (errCode == 2) {
                                        state = 1;
                                    } else {
                                        state = 2;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                state = 3;
                            }
                            Bundle b = new Bundle();
                            b.putInt("login_result", state);
                            b.putString("nickname", nickname);
                            // The outcome travels in the message's Bundle rather than in what/obj,
                            // under the "login_result" and "nickname" keys.
                            Message msg = new Message();
                            msg.setData(b);
                            handler_login_result.sendMessage(msg);
                        }
                    });

                }
            }
        });

        btn_mobile_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                // The line number comes from the telephony service; a null or empty value stops
                // here, before any request or wait dialog.
                final String str_mobile = tm.getLine1Number();
                if (str_mobile == null || str_mobile.equals("")) {
                    String str_tip = "亲，获取你的手机号码失败了,请用其他方式登录吧!/smile27";
                    MyDialogs.ShowTipDialog(mContext, 2, str_tip, 1);
                    btn_mobile_login.startAnimation(shake);
                } else {
                    wait_dialog.show();
                    wait_dialog.setCanceledOnTouchOutside(false);
                    Window window = wait_dialog.getWindow();
                    window.setContentView(R.layout.toast_login_style);
                    TextView tv_tip = (TextView) window.findViewById(R.id.tv_tip);
                    tv_tip.setText("请稍后，正在登录中...");

                    ThreadPoolUtils.execute(new Runnable() {

                        @Override
                        public void run() {
                            String str_register_url = Config.REQUEST_URL + "mobile_login.php?";
                            int state;
                            String account = null;
                            String nickname = "";
                            try {
                                // The number is URL-encoded before it is added to the GET query;
                                // this request has a timeout argument of 10, where the password
                                // login uses 5.
                                String result = HttpRequest.getResultForHttpGet(str_register_url + "mobile=" + encodeParam(str_mobile), 10);
                                // A "failed" reply maps to state 3, which the result handler shows
                                // as a network problem.
                                if (result.equals("failed")) {
                                    state = 3;
                                } else {
                                    JSONObject jsonObj = new JSONObject(result);
                                    int errCode = jsonObj.getInt("errCode");
                                    // "account" is read before errCode is checked, so a reply
                                    // without that key throws and ends in state 2 even when
                                    // errCode is 0.
                                    account = jsonObj.getString("account");
                                    // errCode 0 maps to state 0, 1 to state 1, 6 to state 4, and
                                    // anything else to state 2; a parse error also gives state 2.
                                    if (errCode == 0) {
                                        state = 0;
                                        nickname = jsonObj.getString("nickname");
                                    } else if (errCode == 1) {
                                        state = 1;
                                    } else if (errCode == 6) {
                                        state = 4;
                                    } else {
                                        state = 2;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                state = 2;
                            }
                            // account may still be null here after a failure; the result handler
                            // stores it only in states 0 and 1.
                            Bundle b = new Bundle();
                            b.putInt("mobile_login_result", state);
                            b.putString("account", account);
                            b.putString("nickname", nickname);
                            Message msg = new Message();
                            msg.setData(b);
                            handler_mobile_login_result.sendMessage(msg);
                        }
                    });
                }
            }
        });

        btn_login_register.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String str_account_temp = account_et.getText().toString();
                final String str_psd = psd_et.getText().toString();
                if (str_account_temp.equals("")) {
                    btn_login_register.startAnimation(shake);
                    String str_temp = "亲，你还没有输入账号呢！/smile35";
                    MyDialogs.ShowTipDialog(mContext, 2, str_temp, 0);
                    handler_account_edit_fouce.sendEmptyMessageDelayed(0, 1000);
                } else if (str_account_temp.length() > 30) {
                    String str_temp = "亲，你输入的账号太长了！/smile35";
                    MyDialogs.ShowTipDialog(mContext, 2, str_temp, 0);
                    btn_login_register.startAnimation(shake);
                } else if (str_psd.equals("")) {
                    btn_login_register.startAnimation(shake);
                    String str_temp = "亲，别急！密码还没输呢！/smile30";
                    MyDialogs.ShowTipDialog(mContext, 2, str_temp, 0);
                    handler_psd_edit_fouce.sendEmptyMessageDelayed(0, 1000);
                } else {
                    wait_dialog.show();
                    wait_dialog.setCanceledOnTouchOutside(false);
                    Window window = wait_dialog.getWindow();
                    window.setContentView(R.layout.toast_login_style);
                    TextView tv_tip = (TextView) window.findViewById(R.id.tv_tip);
                    tv_tip.setText("请稍后，正在注册中...");

                    // The phone number is read on the UI thread before the worker starts, and it
                    // is sent even when it is null or empty.
                    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    final String str_mobile = tm.getLine1Number();

                    ThreadPoolUtils.execute(new Runnable() {

                        @Override
                        public void run() {
                            String str_register_url = Config.REQUEST_URL + "register.php";
                            int state;
                            try {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("account", str_account_temp);
                                map.put("password", str_psd);
                                map.put("mobile", str_mobile);
                                String result = HttpRequest.sendPOSTRequestStr(str_register_url, map, 10);
                                // For registration a "failed" reply is state 1, while in the login
                                // paths the network-failure state is 3; handler_register_result
                                // uses this numbering.
                                if (result.equals("failed")) {
                                    state = 1;
                                } else {
                                    JSONObject jsonObj = new JSONObject(result);
                                    int errCode = jsonObj.getInt("errCode");
                                    // errCode 0 maps to success, 2 to an account already taken,
                                    // and anything else, or a parse error, to 3.
                                    if (errCode == 0) {
                                        state = 0;
                                    } else if (errCode == 2) {
                                        state = 2;
                                    } else {
                                        state = 3;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                state = 3;
                            }
                            Bundle b = new Bundle();
                            b.putInt("register_result", state);
                            // The typed account is echoed back so that the result handler can save
                            // it or name it in the "already taken" tip.
                            b.putString("register_account", str_account_temp);
                            Message msg = new Message();
                            msg.setData(b);
                            handler_register_result.sendMessage(msg);
                        }
                    });
                }
            }
        });

        Button btn_login_qq = (Button) findViewById(R.id.login_qq);

        // The img src is the numeric drawable resource id as text; imageGetter turns it back into
        // a drawable when Html.fromHtml renders the label.
        String str_text = "<img src='" + R.drawable.qq + "'/><font size=\"5\" color=\"#ff666666\">使用</font><font size=\"5\" color=\"red\">QQ</font><font size=\"5\" color=\"#ff666666\">号一键登录</font>";
        btn_login_qq.setText(Html.fromHtml(str_text, imageGetter, null));

        btn_login_qq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // 进行登录
                QQLoginManager.login(Login.this, new QQLoginManager.OnQQLoginListener() {
                    @Override
                    public void onSuccess() {
                        handler_login_qq.sendEmptyMessage(0);
                    }

                    @Override
                    public void onFailed() {
                        MyDialogs.ShowTipDialog(mContext, AppUtils.getSexy(mContext) - 1, "亲，使用QQ号码登录失败了", 1);
                    }

                    @Override
                    public void onCancel() {

                    }
                }, true);
            }
        });

        // The back button and its surrounding layout share one exit: close with the slide-out
        // animation and set no result.
        final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
        layout_btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delegating to the button keeps the exit behaviour in one place.
                btn_back.performClick();
            }
        });
    }

    /**
     * Resolves each img src from the label HTML. The source must be a numeric resource id, since
     * parseInt throws on anything else, and the drawable is sized to half its intrinsic width and
     * height.
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {

        @Override
        public Drawable getDrawable(String source) {
            Drawable d = null;
            // A null source or a missing drawable returns null, which leaves no image for that
            // tag.
            if (source == null) return null;
            int id = Integer.parseInt(source);
            d = getResources().getDrawable(id);
            if (d == null) return null;
            d.setBounds(0, 0, d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2);
            return d;
        }
    };

    /**
     * The back key closes the screen with the same animation as the title-bar button and reports
     * the event as handled; every other key returns false and is not passed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bProcess = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            bProcess = true;
        }
        return bProcess;
    }

}
