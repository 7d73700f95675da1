/*
 * Holds one shared set of login-state listeners and broadcasts login and logout events to them on
 * the main thread. Listeners are held through weak references, so registering does not keep a
 * screen alive. notifyLogin and notifyLogout only post work to a Handler on the main looper. There
 * each live listener is called, last registered first.
 */
package com.garrenor.yuexinba.login;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoginManager {

    public interface OnLoginStateChangeListster {
        void onLogin();

        void onLogout();
    }

    /**
     * Created on the first register call and null until then, which unregister and both notify
     * loops check before use.
     */
    private ArrayList<WeakReference<OnLoginStateChangeListster>> listerList;

    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    private LoginManager() {
    }

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whatever thread calls a
     * notify method.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * A listener drops out when it is unregistered or garbage collected.
     */
    public void registerOnLoginStateChangeListster(OnLoginStateChangeListster listener) {
        if (listerList == null) {
            listerList = new ArrayList<WeakReference<OnLoginStateChangeListster>>();
        }

        boolean isAdd = false;
        int size = listerList.size();
        // Compares by identity against each live referent, so registering the same listener twice
        // keeps a single entry.
        for (int i = size - 1; i >= 0; --i) {
            WeakReference<OnLoginStateChangeListster> reference = listerList.get(i);
            OnLoginStateChangeListster temp = reference.get();
            if (temp == listener) {
                isAdd = true;
            }
        }

        if (!isAdd) {
            listerList.add(new WeakReference<OnLoginStateChangeListster>(listener));
        }

    }

    /** Stops telling a listener, as a screen does when it is destroyed. */
    public void unregisterOnLoginStateChangeListster(OnLoginStateChangeListster listener) {
        if (listerList != null) {
            // Walks backward so removing index i does not shift entries that are still to be
            // checked.
            for (int i = listerList.size() - 1; i >= 0; --i) {
                if (listerList.get(i).get() == listener) {
                    listerList.remove(i);
                }
            }
        }
    }

    public void notifyLogin() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listerList != null) {
                    int size = listerList.size();
                    for (int i = size - 1; i >= 0; --i) {
                        WeakReference<OnLoginStateChangeListster> reference = listerList.get(i);
                        OnLoginStateChangeListster temp = reference.get();
                        // References cleared by garbage collection are skipped here but stay in
                        // the list.
                        if (temp != null) {
                            temp.onLogin();
                        }
                    }
                }
            }
        });

    }

    public void notifyLogout() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listerList != null) {
                    int size = listerList.size();
                    for (int i = size - 1; i >= 0; --i) {
                        WeakReference<OnLoginStateChangeListster> reference = listerList.get(i);
                        OnLoginStateChangeListster temp = reference.get();
                        if (temp != null) {
                            temp.onLogout();
                        }
                    }
                }
            }
        });

    }
}
