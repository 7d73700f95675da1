/*
 * Routes page JavaScript alerts and confirms to the app's own MyDialogs confirm dialog, and
 * reports each received page title to the owner's Handler as a RECEIVE_TITLE message with the
 * title in obj.
 */
package com.garrenor.yuexinba.MyWebView;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.garrenor.ui.MyDialogs;

public class MyWebChromeClient extends WebChromeClient {
    private Activity mActivity;
    private Handler mHandler;

    public MyWebChromeClient(Handler mHandler, Activity mActivity) {
        this.mHandler = mHandler;
        this.mActivity = mActivity;
    }

    public boolean onJsAlert(android.webkit.WebView view, String url,
                             final String message, final android.webkit.JsResult result) {
        // The alert is confirmed right after the dialog is shown, so the page resumes without
        // waiting for the user; returning true tells WebView not to show its own dialog.
        MyDialogs.ShowConfirmDialog(mActivity, message, "确定", null, null, true, false);
        result.confirm();
        return true;
    }

    public boolean onJsConfirm(android.webkit.WebView view, final String url,
                               final String message, final android.webkit.JsResult result) {
        // Here the result stays pending until the user picks a button: confirm resolves it as OK
        // and cancel as cancelled.
        MyDialogs.ShowConfirmDialog(mActivity, message, "确定", "取消",
                new MyDialogs.MyDialogConfirmListener() {

                    @Override
                    public void onConfirm() {
                        result.confirm();
                    }

                    @Override
                    public void onCancel() {
                        result.cancel();
                    }
                }, true, false);
        return true;
    }

    public void onReceivedTitle(android.webkit.WebView view, String title) {
        // The title reaches the owner on the handler's thread, not inside this callback.
        android.os.Message msg = mHandler.obtainMessage(MessageInfo.RECEIVE_TITLE);
        msg.obj = title;
        msg.sendToTarget();
        super.onReceivedTitle(view, title);
    }

    public void onHideCustomView() {
        super.onHideCustomView();
    }

}
