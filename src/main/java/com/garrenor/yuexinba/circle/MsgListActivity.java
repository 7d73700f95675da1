/*
 * Lists unread circle comment messages from CircleMsgDBHelper and lets the user clear all of them.
 * Database work runs on plain threads, and results are posted back through mUiHandler before the
 * adapter or list is touched.
 */
package com.garrenor.yuexinba.circle;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import cn.zalratec.main.R;

import com.garrenor.yuexinba.SlideActivity;

import java.util.ArrayList;

public class MsgListActivity extends SlideActivity {

    private MsgListAdapter adapter;
    private ListView listView;
    private Handler mUiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_circle_msg_list);

        mUiHandler = new Handler();

        initTitleBack();

        listView = (ListView) findViewById(R.id.listView);

        // The adapter starts empty, and updateMsgList fills it once the query returns.
        adapter = new MsgListAdapter(this, listView);

        Button btnClear = (Button) findViewById(R.id.titlebar_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Deletes on a background thread, then on the UI thread swaps in an empty list and
                // leaves the screen through onBackPressed.
                new Thread() {
                    public void run() {
                        super.run();
                        CircleMsgDBHelper.getInstance().deleteAllMsg();
                        mUiHandler.post(new Runnable() {
                            public void run() {
                                adapter.setMsgList(new ArrayList<CircleMesItem>());
                                listView.setAdapter(adapter);
                                onBackPressed();
                            }
                        });
                    }

                }.start();
            }
        });

        updateMsgList();
    }

    /**
     * Queries unread messages off the UI thread, then shows them and marks them read; a null
     * result leaves the list unchanged and marks nothing.
     */
    private void updateMsgList() {
        new Thread() {
            public void run() {
                super.run();
                final ArrayList<CircleMesItem> list = CircleMsgDBHelper
                        .getInstance().queryUnreadCommentMesList();
                mUiHandler.post(new Runnable() {
                    public void run() {
                        if (list != null) {
                            adapter.setMsgList(list);
                            listView.setAdapter(adapter);
                            // Messages are marked read only after the list has been shown.
                            CircleMsgManager.getInstance().setMsgReaded();
                        }
                    }
                });
            }

        }.start();
    }

    /**
     * Only delegates to the default back behaviour, which the clear button also uses to close the
     * screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
