/*
 * Wraps one QQAuth instance, created on first use with Config.appId and the application context,
 * behind static login, check and getQQAuth. login reuses a valid session unless force is set,
 * otherwise starts the interactive flow; on success the open id, access token and expiry are saved
 * through AppUtils. check does the reverse, loading the saved token back into QQAuth. The callback
 * target is one static field overwritten by each login call, so every result goes to the listener
 * passed most recently.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.text.TextUtils;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQLoginManager {

    private static QQLoginManager _instance;
    public static final String APP_ID = Config.appId;

    /**
     * Permission list passed unchanged to mQQAuth.login for interactive sign-in.
     */
    private static final String SCOPE = "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends," +
            "add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info," +
            "get_intimate_friends_weibo,match_nick_tips_weibo";

    private static QQLoginManager getInstance() {
        if(_instance == null)
            _instance = new QQLoginManager();
        return _instance;
    }

    public static abstract interface OnQQLoginListener {
        public abstract void onSuccess();

        public abstract void onFailed();

        public abstract void onCancel();
    }

    /**
     * Shared by all calls; callbacks read it when they fire, not when login was called.
     */
    private static OnQQLoginListener onQQLoginListener = null;
    public com.tencent.connect.auth.QQAuth mQQAuth;

    private QQLoginManager() {

        mQQAuth = QQAuth.createInstance(APP_ID, YueApplication.getAppContext());
    }

    private void Login(Activity activity, OnQQLoginListener onQQLoginListener, boolean force) {

        QQLoginManager.onQQLoginListener = onQQLoginListener;
        // A valid session with force false returns onSuccess at once and re-saves the current
        // token without opening any UI.
        if (mQQAuth.isSessionValid() && !force) {

            QQToken qqToken = mQQAuth.getQQToken();
            AppUtils.setOpenId(YueApplication.getAppContext(), qqToken.getOpenId());
            AppUtils.setAccessToken(YueApplication.getAppContext(), qqToken.getAccessToken());
            if (QQLoginManager.onQQLoginListener != null)
                QQLoginManager.onQQLoginListener.onSuccess();

        } else {

            IUiListener listener = new IUiListener() {

                @Override
                public void onError(UiError e) {
                    if (QQLoginManager.onQQLoginListener != null)
                        QQLoginManager.onQQLoginListener.onFailed();
                }

                @Override
                public void onComplete(Object response) {

                    boolean b = true;
                    // b stays true unless ret is 0; a response that is not a JSONObject or lacks
                    // "ret" throws, is caught, and is reported as onFailed.
                    try {
                        JSONObject jsonObj = (JSONObject) response;
                        int ret = jsonObj.getInt("ret");

                        if (ret == 0) {
                            QQToken qqToken = mQQAuth.getQQToken();
                            AppUtils.setOpenId(YueApplication.getAppContext(), qqToken.getOpenId());
                            AppUtils.setAccessToken(YueApplication.getAppContext(), qqToken.getAccessToken());
                            // Expiry is stored as absolute epoch seconds: now/1000 plus the
                            // token's lifetime in seconds.
                            long expire = System.currentTimeMillis() / 1000 + qqToken.getExpireTimeInSecond();
                            AppUtils.setAccessExpire(YueApplication.getAppContext(), expire);
                            b = false;
                        }
                    } catch (Exception e) {
                    }
                    if(b) {
                        if(QQLoginManager.onQQLoginListener != null)
                            QQLoginManager.onQQLoginListener.onFailed();
                    } else {
                        if(QQLoginManager.onQQLoginListener != null)
                            QQLoginManager.onQQLoginListener.onSuccess();
                    }
                }

                @Override
                public void onCancel() {
                    if(QQLoginManager.onQQLoginListener != null)
                        QQLoginManager.onQQLoginListener.onCancel();
                }
            };
            // With a null activity and no usable session nothing starts, and no listener method is
            // called.
            if (activity != null) {
                mQQAuth.login(activity, SCOPE, listener);
            }
        }
    }

    private void checkToken() {

        // Runs only when both open id and token are stored; otherwise QQAuth keeps its current
        // state.
        if (!TextUtils.isEmpty(AppUtils.getOpenId(YueApplication.getAppContext())) &&
                !TextUtils.isEmpty(AppUtils.getAccessToken(YueApplication.getAppContext()))) {
            // Turns the stored absolute expiry back into remaining seconds, e.g. stored 1000 at
            // now 400 gives "600"; a past expiry gives a negative value.
            long expire = AppUtils.getAccessExpire(YueApplication.getAppContext())
                    - System.currentTimeMillis() / 1000;
            mQQAuth.setAccessToken(
                    AppUtils.getAccessToken(YueApplication.getAppContext()),
                    expire + "");
            mQQAuth.setOpenId(YueApplication.getAppContext(), AppUtils.getOpenId(YueApplication.getAppContext()));
        }

    }

    public static QQAuth getQQAuth() {
        return getInstance().mQQAuth;
    }

    public static void login(Activity activity, OnQQLoginListener onQQLoginListener, boolean force) {
        getInstance().Login(activity, onQQLoginListener, force);
    }

    public static void check() {
        getInstance().checkToken();
    }
}
