/*
 * Chat screen for one conversation partner, whose account, nickname and avatar URL come from
 * intent extras. History is read from MessageDBHelper on a worker thread and shown through
 * ChatMsgViewAdapter, which is bound to the same dataList the activity appends to. Sending a text
 * or a picked image adds a MessageItem to the list at once and inserts it into the database on a
 * worker thread. MessageModule.sendMessage then starts from the UI thread, and its result is
 * written back as a state code in both the database and the item. Incoming messages arrive through
 * a ChatMsgTask listener registered in onCreate and removed in onDestroy.
 */
package com.garrenor.yuexinba.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.HttpDownloader;
import com.garrenor.lib.PhotoUtils;
import com.garrenor.lib.TimeUtils;
import com.garrenor.ui.EmoticonInputView;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.PullToRefreshSimpleListView;
import com.garrenor.yuexinba.SlideActivity;
import com.garrenor.yuexinba.SwitchPage;

import java.util.ArrayList;

public class ChatActivity extends SlideActivity {

    /**
     * Request code passed to startActivityForResult for the album picker and matched again in
     * onActivityResult.
     */
    private static final int PHOTO_PICKED_WITH_DATA = 3001;

    /**
     * Intent extra keys read by parseIntent; callers put the partner's account, nickname and
     * avatar URL under them.
     */
    public static String ACCOUNT = "to_account";
    public static String NICKNAME = "to_name";
    public static String AVATAR_URL = "to_avatar_url";

    private String account;
    private String nickname;
    private String headUrl;

    private ListView mListView;

    private ChatMsgViewAdapter chatMsgViewAdapter;

    private EmoticonInputView emoticonInputView;

    /**
     * Backing list of the adapter. It is changed only from UI callbacks or inside uiHandler posts,
     * never directly on a worker thread, and each change is followed by notifyDataSetChanged or
     * updateView.
     */
    private ArrayList<MessageItem> dataList;

    private PullToRefreshSimpleListView pullToRefreshListview;

    /**
     * Set on every scroll. lastPosition is one past the last visible row (first row 10 with 8
     * visible gives 18), and totalSize is the row count. onReceived compares them to decide
     * whether to follow new messages.
     */
    private int lastPosition = 0, totalSize;

    /**
     * Created in onCreate on the main thread, so it posts to the UI looper; worker threads route
     * every view and list change through it.
     */
    private Handler uiHandler;

    /**
     * Output path chosen before the album intent starts. onActivityResult uses it to test for a
     * written file and as the image path and cache key of the sent message.
     */
    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_chatting);
        uiHandler = new Handler();

        // Extras are read before the views are filled, since the title, the history query and the
        // incoming-message filter all use account or nickname.
        parseIntent();
        dataList = new ArrayList<MessageItem>();

        initView();

        initTitleBack();

        TextView chatting_to_name_tv = (TextView) findViewById(R.id.chatting_to_name_tv);
        if (nickname != null) {
            chatting_to_name_tv.setText(nickname);
        } else {
            chatting_to_name_tv.setText(R.string.chat);
        }

        // Runs after initView because its posted updateView uses mListView and
        // pullToRefreshListview.
        getMsgData();

        // Paired with the unregister call in onDestroy; messages for other accounts are filtered
        // out inside the listener.
        ChatMsgTask.getInstance().registerOnReceivedNewMsgListster(onReceivedNewMsgListener);

        final Button titlebarMoreBtn = (Button) findViewById(R.id.titlebar_btn_more);
        titlebarMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatDialogUtils.showMoreDownMenu(ChatActivity.this, titlebarMoreBtn,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 进入个人详细信息
                                SwitchPage.gotoPersonInfo(ChatActivity.this, account, nickname,
                                        headUrl, false);
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDeleteMsgDlg();
                            }
                        });

            }
        });

    }

    private void showDeleteMsgDlg() {
        View parentView = findViewById(R.id.layout_chatting_root);
        if (parentView != null) {
            String str = "确认删除和" + nickname + "的聊天记录吗？";
            ChatDialogUtils.showConfirmDialog(this, parentView, "删除提示", str, null, null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Empties the on-screen list before ChatMsgTask.deletePersonMsg is
                            // called for this account, so the view does not wait on it.
                            dataList.clear();
                            if (chatMsgViewAdapter != null) {
                                chatMsgViewAdapter.notifyDataSetChanged();
                            }
                            ChatMsgTask.getInstance().deletePersonMsg(account, true);
                        }
                    }, null);
        }
    }

    private void parseIntent() {
        Intent intent = getIntent();
        account = intent.getStringExtra(ACCOUNT);
        nickname = intent.getStringExtra(NICKNAME);
        headUrl = intent.getStringExtra(AVATAR_URL);
    }

    private void initView() {
        pullToRefreshListview = (PullToRefreshSimpleListView) findViewById(R.id.chat_lv);
        mListView = pullToRefreshListview.getRefreshableView();

        // Sets the flag to the opposite of its current value, not to a fixed one, so the result
        // depends on the view's default.
        pullToRefreshListview
                .setDisableScrollingWhileRefreshing(!pullToRefreshListview
                        .isDisableScrollingWhileRefreshing());
        mListView.setDividerHeight(0);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                lastPosition = firstVisibleItem + visibleItemCount;
                totalSize = totalItemCount;
            }
        });

        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    emoticonInputView.hideKeyboard();
                }
                // Returning false lets the touch still reach the list for scrolling and row
                // clicks; ACTION_DOWN only hides the keyboard.
                return false;
            }
        });

        emoticonInputView = (EmoticonInputView) findViewById(R.id.emoticon_input_view);

        RelativeLayout layoutRoot = (RelativeLayout) findViewById(R.id.layout_chatting_root);
        layoutRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    emoticonInputView.hideKeyboard();
                }
                return false;
            }
        });

        emoticonInputView.setOnInputViewClickListener(new EmoticonInputView.OnInputViewClickListener() {
            @Override
            public void onSendBtnClick(String content) {
                final MessageItem item = new MessageItem();
                item.account = account;
                item.nickname = nickname;
                item.avatar = headUrl;
                item.content = content;
                item.from = 0;
                item.imgUrl = "";
                // State 2 is the code used before a send result arrives; sendMessage later sets 1
                // on success or 3 on failure.
                item.state = 2;
                item.type = 0;
                // selfId is the current time in milliseconds cut to an int. It is the key for
                // finding the stored row's id after the insert and for resetting state on resend.
                item.selfId = (int) (System.currentTimeMillis());
                item.time = TimeUtils.getNowTime();
                item.readed = 1;

                // The message is shown before it is stored. The insert and id lookup run on a
                // background thread, and sending is posted only after they finish.
                dataList.add(item);
                updateView(true, true);

                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // The insert must finish before queryChatMessageId, which finds the new
                        // row by selfId to fill item.id.
                        MessageDBHelper.getInstance().insertChatMesItem(item);

                        ChatMsgTask.getInstance().notifyComplete();
                        int id = MessageDBHelper.getInstance().queryChatMessageId(item.selfId);
                        item.id = id;
                        // sendMessage is posted back to the UI thread because it calls updateView
                        // and changes the item the adapter displays.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendMessage(item, false);
                            }
                        });
                    }
                }.start();
            }

            @Override
            public void onImageBtnClick() {
                emoticonInputView.hideKeyboard();
                emoticonInputView.hideEmoticonPanel();
                photoPath = PhotoUtils.getPhotoPath();
                Intent intent = PhotoUtils.getSelectAlbumIntent(photoPath);
                startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
            }
        });
    }

    private void sendMessage(final MessageItem item, boolean isSendFail) {
        if (item != null) {
            // Resend path from the adapter. State goes back to 2 in memory, for the row display,
            // and in the database by selfId, before the same send call is repeated.
            if (isSendFail) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        MessageDBHelper.getInstance().updateChatMesState(item.selfId, 2);
                    }
                }.start();

                item.state = 2;
                updateView(false, false);
            }

            // Each result is stored under the id the callback reports, on a worker thread, and
            // then copied into item.state on the UI thread.
            MessageModule.sendMessage(item.selfId, item, new MessageModule.OnResponseListener() {

                @Override
                public void onSuccess(final int id) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            MessageDBHelper.getInstance().updateChatMesState(id, 1);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    item.state = 1;
                                    updateView(false, false);
                                }
                            });

                        }
                    }.start();
                }

                @Override
                public void onFailed(final int id, int failCode) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            MessageDBHelper.getInstance().updateChatMesState(id, 3);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    item.state = 3;
                                    updateView(false, false);
                                }
                            });
                        }
                    }.start();
                }
            });
        }
    }

    private void updateView(boolean needRefresh, boolean smooth) {
        // The adapter is created on first use and given dataList itself, so later appends show
        // after notifyDataSetChanged without another setMsgList; the resend hook is attached only
        // here.
        if (chatMsgViewAdapter == null) {
            chatMsgViewAdapter = new ChatMsgViewAdapter(this);
            chatMsgViewAdapter.setMsgList(dataList);
            mListView.setAdapter(chatMsgViewAdapter);
            chatMsgViewAdapter.setOnReSendMessage(new ChatMsgViewAdapter.OnReSendMessage() {
                @Override
                public void onReSend(MessageItem item) {
                    sendMessage(item, true);
                }
            });
        }

        chatMsgViewAdapter.notifyDataSetChanged();

        // Scrolls only when asked and the list is not empty, targeting the position equal to the
        // list size. smooth animates for new messages; the history load jumps there with
        // setSelection.
        if (needRefresh && chatMsgViewAdapter.getMsgList() != null
                && chatMsgViewAdapter.getMsgList().size() > 0) {
            if (smooth) {
                mListView.smoothScrollToPosition(chatMsgViewAdapter.getMsgList().size());
            } else {
                mListView.setSelection(chatMsgViewAdapter.getMsgList().size());
            }
        }
        // Ends any pull-to-refresh animation on every update.
        pullToRefreshListview.onRefreshPageOver();
    }

    private void getMsgData() {

        new Thread() {
            @Override
            public void run() {
                super.run();
                ArrayList<MessageItem> msgs = MessageDBHelper.getInstance()
                        .queryChatMes(account);

                // Rows are copied into a fresh list on the worker thread; dataList itself is
                // extended only inside the posted runnable.
                final ArrayList<MessageItem> tempChatList = new ArrayList<MessageItem>();

                if (msgs != null) {
                    for (int i = 0; i < msgs.size(); i++) {
                        tempChatList.add(msgs.get(i));
                    }

                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            dataList.addAll(tempChatList);
                            updateView(true, false);
                        }
                    });

                }

                // Marking this account read and refreshing the unread count also run when the
                // query returned null.
                MessageDBHelper.getInstance().setChatMesReaded(account, 1);
                ChatMsgTask.getInstance().refreskUnreadMsgCount();
            }
        }.start();

    }

    private ChatMsgTask.OnReceivedNewMsgListener onReceivedNewMsgListener = new ChatMsgTask.OnReceivedNewMsgListener() {

        @Override
        public void onReceived(String account, final MessageItem item) {
            // Only messages for this conversation's account are shown; a null account is ignored.
            if (account != null && account.equals(ChatActivity.this.account)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dataList.add(item);
                        // Auto-scrolls only when the user is near the bottom. With totalSize 20,
                        // lastPosition 18 scrolls and 17 does not; otherwise the row is shown
                        // without scrolling.
                        if (lastPosition > totalSize - 3) {
                            updateView(true, true);
                        } else {
                            updateView(false, false);
                        }
                    }
                });
            }
        }

        @Override
        public void onReceivedComplete() {
        }
    };

    @Override
    public void onBackPressed() {
        if (emoticonInputView != null && emoticonInputView.isEmoticonPanelVisible()) {
            emoticonInputView.hideEmoticonPanel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        // Chatting mode is set on every resume and cancelled only in onDestroy, not in onPause.
        ChatMsgTask.getInstance().setChatingMode(account);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        ChatMsgTask.getInstance().cancelChatingMode(account);
        ChatMsgTask.getInstance().unregisterOnReceivedNewMsgListster(onReceivedNewMsgListener);
        super.onDestroy();
        // Drops runnables already queued on uiHandler, so pending list updates and dialogs do not
        // run after destroy.
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case PHOTO_PICKED_WITH_DATA: {
                new Thread() {
                    @Override
                    public void run() {

                        super.run();
                        Bitmap bitmap;
                        String imagePath;
                        int width;
                        int height;
                        // One-slot out parameter filled by getSelectPicBitmap and read later to
                        // pick the JPEG quality; it stays 0 when the photo file already exists.
                        int[] outSize = new int[1];
                        // If the picker already wrote photoPath, the image is loaded from that
                        // file; otherwise it is decoded from the returned intent data.
                        if (FileUtils.isFileExist(photoPath)) {
                            imagePath = photoPath;
                            bitmap = ImageDownLoader.getInstance().sycLoadImage(photoPath);
                            width = bitmap.getWidth();
                            height = bitmap.getHeight();
                        } else {
                            bitmap = PhotoUtils.getSelectPicBitmap(data, outSize);
                            if (bitmap == null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyDialogs.ShowTipDialog(ChatActivity.this,
                                                1, "图片选择失败", 0);
                                    }
                                });
                                // Ends the worker thread without adding a message, after posting
                                // the tip dialog to the UI thread.
                                return;
                            }
                            width = bitmap.getWidth();
                            height = bitmap.getHeight();

                            imagePath = photoPath;
                            // Cached under photoPath, the same string later stored in item.imgUrl,
                            // because the file at that path is written only after the message is
                            // stored.
                            ImageDownLoader.getInstance().addBitmapToMemoryCache(photoPath, bitmap);
                        }
                        final String imgPath = imagePath;
                        final Bitmap final_bitmap = bitmap;
                        final int fWidth = width;
                        final int fHeight = height;

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                final MessageItem item = new MessageItem();
                                item.account = account;
                                item.nickname = nickname;
                                item.avatar = headUrl;
                                item.from = 0;
                                item.content = "";
                                item.imgUrl = imgPath;
                                item.imgWidth = fWidth;
                                item.imgHeight = fHeight;
                                item.state = 2;
                                item.type = 0;
                                item.selfId = (int) (System.currentTimeMillis());
                                item.time = TimeUtils.getNowTime();
                                item.readed = 1;

                                dataList.add(item);
                                updateView(true, true);
                                
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        MessageDBHelper.getInstance().insertChatMesItem(item);

                                        ChatMsgTask.getInstance().notifyComplete();
                                        int id = MessageDBHelper.getInstance()
                                                .queryChatMessageId(item.selfId);
                                        item.id = id;

                                        // save bitmap
                                        if (!FileUtils.isFileExist(imgPath)) {
                                            int quality;
                                            // JPEG quality drops as outSize[0] grows: for example
                                            // 300 * 1024 gives 70, 100 * 1024 gives 90 and 3 MB 40.
                                            if (outSize[0] < 128 * 1024) {
                                                quality = 90;
                                            } else if (outSize[0] < 256 * 1024) {
                                                quality = 80;
                                            } else if (outSize[0] < 512 * 1024) {
                                                quality = 70;
                                            } else if (outSize[0] < 1024 * 1024) {
                                                quality = 60;
                                            } else if (outSize[0] < 2048 * 1024) {
                                                quality = 50;
                                            } else {
                                                quality = 40;
                                            }
                                            HttpDownloader.saveFile(final_bitmap, imgPath,
                                                    Bitmap.CompressFormat.JPEG, quality);
                                        }

                                        uiHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                sendMessage(item, false);
                                            }
                                        });
                                    }
                                }.start();

                            }
                        });
                    }
                }.start();

                break;
            }
            default:
                break;
            }
        }
    }

}
