/*
 * Runs the doodle editor over a picture passed in through the static OriginalBitmap field. After
 * the doodle view is laid out, a posted task scales the picture to fit the view and hands a
 * mutable copy to the view. The same task attaches the listeners and may open a first tool chosen
 * by the DOODLE_FIRST_ACTION extra. Text, face and paint buttons switch tools: toWhere records the
 * open one, and its control bar slides in, or slides out when the same button is pressed again.
 * Saving runs on a worker thread and posts results back through mUiHandler. Cancel, finish and
 * error outcomes are reported to StartDoodleManager with the background index.
 */
package com.tencent.qqlive.doodle.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;

import cn.zalratec.main.R;

import com.garrenor.lib.DialogUtils;
import com.garrenor.ui.MyDialogs;
import com.garrenor.yuexinba.CommonActivity;
import com.tencent.qqlive.doodle.adapter.HorizonListAdapter;
import com.tencent.qqlive.doodle.base.DoodleConstant;
import com.tencent.qqlive.doodle.layer.TextLayer;
import com.tencent.qqlive.doodle.util.BitmapUtil;
import com.tencent.qqlive.doodle.util.DoodleImageUtil;
import com.tencent.qqlive.doodle.view.DoodleHorizontalList;
import com.tencent.qqlive.doodle.view.MasterDoodleView;

/**
 * The activity is its own listener. One onClick handles every button by view id, onItemClick
 * handles taps on the horizontal list according to toWhere, and onAnimationEnd hides the control
 * bars after a fade-out.
 */
public class MasterDoodleActivity extends CommonActivity implements Animation.AnimationListener, View.OnClickListener,
        AdapterView.OnItemClickListener {
    // 涂鸦之前的原图
    public static Bitmap OriginalBitmap;
    /**
     * This is the same extra name that DoodleAddTextActivity reads its starting text from.
     */
    public static final String contentkey = "key";
    /**
     * onActivityResult acts only on results that come back with this request code.
     */
    public static final int GET_CALLBACK = 20;

    private View undoButton;
    private View eraserButton;
    private View paintButton;
    private View cancelButton;
    private View saveButton;

    private View textActionButton;
    private View faceActionButton;
    private View paintActionButton;

    private DoodleHorizontalList ctrlHorizontalList; // 文字和涂鸦道具控制控件
    private View ctrlPaintLayout; // 涂鸦控制控件
    private View disActivedCtrlBar; // 即将隐藏的控制条
    private View activedCtrlBar; // 即将显示的控制条
    /**
     * ctrlBarFadeIn sets this and ctrlBarFadeOut clears it, so a second fade-out before the next
     * fade-in does nothing.
     */
    private boolean canFadeOut = false; // 用于出现后立刻消失的逻辑处理

    private MasterDoodleView doodleView;

    // 文字和涂鸦道具适配器
    private HorizonListAdapter ctrlTextAdapter;
    private HorizonListAdapter ctrlFaceAdapter;

    private TranslateAnimation ctrlFadeInAnimation;
    private TranslateAnimation ctrlFadeOutAnimation;
    private View titleBar;

    /** doodle view大小 */
    private Point doodleViewSize = new Point();
    /** to where为-1 表示没有进入道具状态 为0代表加载了文字加状态 为1代表加载了表情加状态 为2代表加载了画笔状态 */
    private int toWhere = -1;

    /**
     * These are the values toWhere takes. TO_NOTHING is restored when the open control bar slides
     * out.
     */
    public static final int TO_NOTHING = -1;
    public static final int TO_TEXT = 0;
    public static final int TO_FACE = 1;
    public static final int TO_PAINT = 2;

    private static final String TAG = "DoodleLog";

    // 默认文字
    private String content;
    /**
     * The handler is created in onCreate on the main thread, so runnables the save thread posts to
     * it run on the UI thread.
     */
    private Handler mUiHandler;
    // 获取背景图的路徑
    private String backgourndPath = null;
    // 背景图
    private int backgourndIndex = 0;

    // 首次显示的动作
    private int firstAction = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doodleview);
        mUiHandler = new Handler();
        initData();
        initUI();
        // initAnim uses titleBar, which initUI looks up, so this order must hold.
        initAnim();

    }

    private void initData() {
        ctrlTextAdapter = new HorizonListAdapter(getApplicationContext(), DoodleImageUtil.getTextImage());
        ctrlFaceAdapter = new HorizonListAdapter(getApplicationContext(), DoodleImageUtil.getFaceImage());

        // 获取启动参数
        Intent intent = getIntent();
        if (intent != null) {
            // The background index is never used to load anything here. It is only passed back to
            // StartDoodleManager with each outcome.
            backgourndIndex = intent.getIntExtra("DOODLE_PICTURE_PATH_INDEX", 0);
            firstAction = intent.getIntExtra("DOODLE_FIRST_ACTION", 0);
        }

    }

    private void initUI() {

        doodleView = (MasterDoodleView) findViewById(R.id.doodle_view);
        // 设置doodle view 大小
        doodleView.post(new Runnable() {

            @Override
            public void run() {
                // The task runs after the view has been laid out, so width and height hold real
                // sizes rather than the zeros seen in onCreate. Listeners are attached here too,
                // so no button reacts before the canvas is set up.
                doodleViewSize.x = doodleView.getWidth();
                doodleViewSize.y = doodleView.getHeight();
                // 初始化背景
                initBackgroundImage();
                // 初始化按钮事件监听
                initListener();
                // 第一次显示的动作
                doFirstAction();

            }
        });

        titleBar = findViewById(R.id.top_bar);
        cancelButton = findViewById(R.id.doodle_cancle);
        saveButton = findViewById(R.id.doodle_save);

        View consoleToolBar = findViewById(R.id.doodle_toolbar);
        textActionButton = (View) consoleToolBar.findViewById(R.id.character);
        faceActionButton = (View) consoleToolBar.findViewById(R.id.phiz);
        paintActionButton = (View) consoleToolBar.findViewById(R.id.free_hand);

        ctrlHorizontalList = (DoodleHorizontalList) findViewById(R.id.ctrl_horizontal_list);

        ctrlPaintLayout = findViewById(R.id.doodle_pop_bar);
        eraserButton = ctrlPaintLayout.findViewById(R.id.erase);
        undoButton = ctrlPaintLayout.findViewById(R.id.cancel_back);
        paintButton = ctrlPaintLayout.findViewById(R.id.paint);

        // content starts as the placeholder. The text paths blank it before calling addTextImage,
        // so the placeholder counts as "nothing typed".
        content = DoodleConstant.DEFAULT_CONTENT;
    }

    private void initAnim() {
        // 标题使用
        TranslateAnimation titleBarAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0.0f);
        // The title bar starts one of its own heights above its place and slides down, and
        // fillAfter keeps it there.
        titleBar.setAnimation(titleBarAnimation);
        titleBarAnimation.setDuration(300);
        titleBarAnimation.setFillAfter(true);

        // 涂鸦控制条使用
        ctrlFadeInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.0f);
        // The control bar starts one of its own heights below its place and slides up. fillAfter
        // keeps it in place afterwards.
        ctrlFadeInAnimation.setDuration(300);
        ctrlFadeInAnimation.setFillAfter(true);

        ctrlFadeOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1);
        // This slides the bar down by its own height without fillAfter. onAnimationEnd then sets
        // the bars to GONE so they do not jump back.
        ctrlFadeOutAnimation.setDuration(300);

    }

    /**
     * 通过静态成员获取bitmap
     */
    private void initBackgroundImage() {
        try {
            // 载入上个activity传递过来的静态变量
            Bitmap myphoto = OriginalBitmap;
            if (myphoto == null) {
                // A missing picture reports error code 3, which ends the screen through
                // onException.
                onException(3);
                return;
            }

            Point photoSize = new Point();
            photoSize.x = myphoto.getWidth();
            photoSize.y = myphoto.getHeight();

            // 换算大小 尽量占满屏
            if (photoSize.x != 0 && photoSize.y != 0) {
                // The smaller scale ratio decides which side fills the view, so the whole picture
                // fits and keeps its aspect ratio. Example: a 1080x1920 view and a 540x540 photo
                // give 2.0 < 3.56, so the height becomes 540*1080/540 = 1080 and the width 1080.
                if ((float) doodleViewSize.x / (float) photoSize.x < (float) doodleViewSize.y / (float) photoSize.y) {
                    // Multiplying before dividing keeps integer precision. Dividing first would
                    // truncate ratios below one to zero.
                    photoSize.y = photoSize.y * doodleViewSize.x / photoSize.x;
                    photoSize.x = doodleViewSize.x;
                }
                else {
                    photoSize.x = photoSize.x * doodleViewSize.y / photoSize.y;
                    photoSize.y = doodleViewSize.y;
                }
            }

            // A zero-sized picture reaches this line unscaled. createScaledBitmap then throws
            // IllegalArgumentException, which the RuntimeException handler turns into code 0.
            Bitmap tmp = Bitmap.createScaledBitmap(myphoto, photoSize.x, photoSize.y, true);

            // 回收原图；尺寸未变时缩放结果可能就是原图本身
            if (myphoto != null && myphoto != tmp && !myphoto.isRecycled()) {
                myphoto.recycle();
            }
            // The scaled picture stands in for the recycled source, so a recreated screen shows it.
            OriginalBitmap = tmp;
            
            // The view draws onto a mutable ARGB_8888 copy, so the scaled picture kept in
            // OriginalBitmap stays free of drawing.
            Bitmap cap = tmp.copy(Bitmap.Config.ARGB_8888, true);

            doodleView.initDoodleCanvas(this, cap, photoSize, doodleViewSize);

        } catch (RuntimeException e) {
            onException(0);
        } catch (java.lang.OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not a RuntimeException, so it needs its own catch. It
            // maps to code 1.
            onException(1);
        }
    }

    private void initListener() {
        // 设置监听
        textActionButton.setOnClickListener(this);
        faceActionButton.setOnClickListener(this);
        paintActionButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        eraserButton.setOnClickListener(this);
        paintButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        ctrlHorizontalList.setOnItemClickListener(this);
    }

    /**
     * 首次显示动作：1 文字，2 表情，3 手写
     */
    private void doFirstAction() {
        // Any value other than 1, 2 or 3, including the default 0, opens no tool.
        switch (firstAction) {
            case 1:
                doTextAction();
                break;
            case 2:
                doFaceAction();
                break;
            case 3:
                doPaintAction();
                break;

            default:
                break;
        }
    }

    // 文字工具
    private void doTextAction() {

        // Only the pressed tool button gets the selected background. The other two are reset.
        if (faceActionButton != null) {
            faceActionButton.setBackgroundResource(R.drawable.doodle_bottom_bg);
        }
        if (paintActionButton != null) {
            paintActionButton.setBackgroundResource(R.drawable.doodle_bottom_bg);
        }
        if (textActionButton != null) {
            textActionButton.setBackgroundResource(R.drawable.doodle_bottom_bg_sel);
        }

        // Pressing the tool that is already open closes its bar instead of reopening it.
        if (toWhere == MasterDoodleActivity.TO_TEXT) {
            ctrlBarFadeOut();
        }
        else {
            // 交换左右条，淡入新的, 并设置交互模式,激活文字层
            disActivedCtrlBar = ctrlPaintLayout;
            // The text and face tools share ctrlHorizontalList, so switching between them replays
            // the slide-in and only swaps the adapter.
            activedCtrlBar = ctrlHorizontalList;
            toWhere = MasterDoodleActivity.TO_TEXT;

            ctrlBarFadeIn();
            doodleView.setTouchMode(0);
            doodleView.activeLayer(doodleView.getTextLayer());
            // If the text layer was cancelled earlier, this re-adds text with the first style.
            displayTextList();
        }
    }

    // 表情道具
    private void doFaceAction() {

        if (textActionButton != null) {
            textActionButton.setBackgroundResource(R.drawable.doodle_bottom_bg);
        }
        if (paintActionButton != null) {
            paintActionButton.setBackgroundResource(R.drawable.doodle_bottom_bg);
        }
        if (faceActionButton != null) {
            faceActionButton.setBackgroundResource(R.drawable.doodle_bottom_bg_sel);

        }

        if (toWhere == MasterDoodleActivity.TO_FACE) {
            ctrlBarFadeOut();
        }
        else {
            disActivedCtrlBar = ctrlPaintLayout;
            // The face tool shows the same list as the text tool. displayFaceList swaps in the
            // face adapter.
            activedCtrlBar = ctrlHorizontalList;
            // 表情图层激活，并设置交互模式
            ctrlBarFadeIn();
            doodleView.setTouchMode(0);
            doodleView.activeLayer(doodleView.getFaceLayer());

            displayFaceList();
            toWhere = MasterDoodleActivity.TO_FACE;
        }

    }

    //手写
    private void doPaintAction() {
        if (textActionButton != null) {
            textActionButton.setBackgroundResource(R.drawable.doodle_bottom_bg);
        }
        if (faceActionButton != null) {
            faceActionButton.setBackgroundResource(R.drawable.doodle_bottom_bg);
        }
        if (paintActionButton != null) {
            paintActionButton.setBackgroundResource(R.drawable.doodle_bottom_bg_sel);
        }

        if (toWhere == MasterDoodleActivity.TO_PAINT) {
            ctrlBarFadeOut();
        }
        else {
            // 交换左右条，淡入新的, 并设置交互模式,激活画笔层
            disActivedCtrlBar = ctrlHorizontalList;
            activedCtrlBar = ctrlPaintLayout;
            ctrlBarFadeIn();

            // Each time paint opens, the pen is selected rather than the eraser, matching
            // switchToPaintMode(true) below.
            eraserButton.setSelected(false);
            paintButton.setSelected(true);

            doodleView.setTouchMode(3);
            doodleView.activeLayer(doodleView.getLineLayer());
            if (doodleView.getLineLayer() != null) {
                doodleView.getLineLayer().switchToPaintMode(true);
            }
            toWhere = MasterDoodleActivity.TO_PAINT;

        }

    }

    /**
     * 涂鸦控制动画- 淡入
     */
    public void ctrlBarFadeIn() {
        // Clearing the outgoing bar's animation first stops a slide still attached to it before it
        // is set to GONE.
        if (disActivedCtrlBar != null) {
            disActivedCtrlBar.setAnimation(null);
            disActivedCtrlBar.setVisibility(View.GONE); // 隐藏
        }
        if (activedCtrlBar != null) {
            activedCtrlBar.setVisibility(View.VISIBLE); // 显示
            if (ctrlFadeInAnimation != null) {
                // reset followed by startNow restarts the shared animation from its beginning,
                // even after it has already run once.
                ctrlFadeInAnimation.reset();
                activedCtrlBar.setAnimation(ctrlFadeInAnimation);
                ctrlFadeInAnimation.startNow();
            }
            canFadeOut = true;
        }
    }

    /**
     * 尝试关闭涂鸦控制动画- 淡出，为了出现后立刻消失的逻辑处理
     */
    public void tryCtrlBarFadeOut(int where) {
        // The bar closes unless the given tool is the one open. For example, toWhere TO_TEXT with
        // where TO_FACE closes it, and where TO_TEXT leaves it open.
        if (toWhere != where) {
            ctrlBarFadeOut();
        }
    }

    /**
     * 涂鸦控制动画- 淡出
     */
    public void ctrlBarFadeOut() {
        // With no open bar, or a fade-out already done since the last fade-in, the call has no
        // effect. Button highlights are left as they are in that case.
        if (activedCtrlBar != null && canFadeOut) {

            // 图片复位
            if (textActionButton != null) {
                textActionButton.setBackgroundResource(R.drawable.doodle_bottom_bg);
            }
            if (faceActionButton != null) {
                faceActionButton.setBackgroundResource(R.drawable.doodle_bottom_bg);
            }
            if (paintActionButton != null) {
                paintActionButton.setBackgroundResource(R.drawable.doodle_bottom_bg);
            }

            canFadeOut = false;
            if (disActivedCtrlBar != null) {
                disActivedCtrlBar.setAnimation(null);
            }
            if (ctrlFadeOutAnimation != null) {
                ctrlFadeOutAnimation.reset();
                activedCtrlBar.setAnimation(ctrlFadeOutAnimation);
                // With this activity as listener, onAnimationEnd sets both bars to GONE once the
                // slide finishes.
                ctrlFadeOutAnimation.setAnimationListener(this); // 动画结束后隐藏
                ctrlFadeOutAnimation.startNow();
                // toWhere and activedCtrlBar are cleared only when the fade-out animation exists,
                // so the next tool press counts as opening.
                toWhere = MasterDoodleActivity.TO_NOTHING;
                activedCtrlBar = null;
            }
            if (doodleView != null) {
                // Closing a bar always sets the view's touch mode to 0, including after painting.
                doodleView.setTouchMode(0);
            }
        }
    }

    private void displayTextList() {
        // Only a cancelled text layer is rebuilt. A layer that still shows text is left as it is.
        ctrlHorizontalList.setAdapter(ctrlTextAdapter);
        if (doodleView.getTextLayer() != null) {
            if (doodleView.getTextLayer().isCancelState()) {
                // The placeholder is blanked so that addTextImage sees empty content, marks the
                // layer not to be saved, and shows the placeholder again.
                if (DoodleConstant.DEFAULT_CONTENT.equals(content)) {
                    content = "";
                }
                // 重写文字
                addTextImage(0);
                ctrlTextAdapter.setPosition(0);
                doodleView.invalidate();
            }
        }
    }

    private void displayFaceList() {
        ctrlHorizontalList.setAdapter(ctrlFaceAdapter);
    }

    /**
     * Empty content sets the layer's save flag to false and restores the placeholder for display.
     * Non-empty content sets it to true. position indexes the getTextImage list.
     */
    private void addTextImage(int position) {
        TextLayer textLayer = doodleView.getTextLayer();
        if (textLayer != null) {
            if (TextUtils.isEmpty(content)) {
                textLayer.setNeedSave(false);
                content = DoodleConstant.DEFAULT_CONTENT;
            }
            else {
                textLayer.setNeedSave(true);
            }
        }
        DoodleImageUtil.TextImage textImage = (DoodleImageUtil.TextImage) DoodleImageUtil.getTextImage().get(position);
        Bitmap tbitmap = null;
        // An originImg of 0 means the style has no background image, so null is passed with the
        // text.
        if (textImage.originImg != 0) {
            tbitmap = BitmapUtil.loadMutableBitmap(this, textImage.originImg, DoodleConstant.TEXT_IMAGE_WIDTH, this);
        }
        doodleView.setTextImage(tbitmap, content, textImage);
    }

    @Override
    public void onBackPressed() {
        // With edits, onException(4) asks before giving up the doodle. Without edits, the cancel
        // is reported and the screen closes.
        if (doodleView != null && doodleView.isEdited()) {
            // 已编辑时不直接退出
            onException(4);
        }
        else {
            StartDoodleManager.onDoodleCancel(backgourndIndex);
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // DoodleAddTextActivity always attaches an Intent with RESULT_OK, so data is not null
            // here.
            if (requestCode == GET_CALLBACK && data.hasExtra("stamp")) {
                content = data.getStringExtra("stamp");
                if (doodleView != null) {
                    // 给内容加一层
                    addTextImage(ctrlTextAdapter.getPosition());
                }
            }
        }
        else if (resultCode == RESULT_CANCELED) {
            // On cancel the text is re-added with the unchanged content and style, restoring the
            // layer. The placeholder is blanked first, as the text list does, so it is not saved.
            if (requestCode == GET_CALLBACK) {
                // 恢复文字
                if (DoodleConstant.DEFAULT_CONTENT.equals(content)) {
                    content = "";
                }
                addTextImage(ctrlTextAdapter.getPosition());
            }
        }
    }

    public String getContentString() {
        return content;
    }

    public void setContentString(String mycontent) {
        content = mycontent;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Both bars are hidden because at most one is visible, and the listener is not told which
        // one slid out.
        if (ctrlHorizontalList != null) {
            ctrlHorizontalList.setVisibility(View.GONE);
        }
        if (ctrlPaintLayout != null) {
            ctrlPaintLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onClick(View v) {
        // onException also calls this directly with cancelButton to reuse the cancel path.
        switch (v.getId()) {
            case R.id.cancel_back:// 取消
                if (doodleView.getLineLayer() != null) {
                    doodleView.getLineLayer().undo();
                }
                // After an undo on the line layer the view is updated, so the removed stroke
                // disappears.
                doodleView.update();
                break;
            case R.id.erase:// 擦除
                // The eraser only switches the line layer out of paint mode, and the touch mode
                // stays as it is. The paint case below also sets touch mode 3.
                eraserButton.setSelected(true);
                paintButton.setSelected(false);
                if (doodleView.getLineLayer() != null) {
                    doodleView.getLineLayer().switchToPaintMode(false);
                }
                break;
            case R.id.paint:// 画笔
                eraserButton.setSelected(false);
                paintButton.setSelected(true);
                doodleView.setTouchMode(3);
                if (doodleView.getLineLayer() != null) {
                    doodleView.getLineLayer().switchToPaintMode(true);
                }
                break;
            case R.id.character:// 文本
                doTextAction();
                break;
            case R.id.phiz:// 表情
                doFaceAction();
                break;
            case R.id.free_hand:// 手写
                doPaintAction();
                break;
            case R.id.doodle_cancle:// 返回键
                // The give-up dialog appears only when the view reports edits. Otherwise the
                // cancel is reported and the screen closes at once.
                if (doodleView != null && doodleView.isEdited()) {
                    MyDialogs.MyDialogConfirmListener listener = new MyDialogs.MyDialogConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // 确认放弃涂鸦
                            StartDoodleManager.onDoodleCancel(backgourndIndex);
                            finish();
                        }

                        @Override
                        public void onCancel() {

                        }

                    };
                    MyDialogs.ShowConfirmDialog(this, getResources().getString(R.string.give_up_doodle), getResources()
                            .getString(R.string.yes), getResources().getString(R.string.no), listener, false, true);
                }
                else {
                    StartDoodleManager.onDoodleCancel(backgourndIndex);
                    finish();
                }

                break;
            case R.id.doodle_save: // 完成

                // The wait dialog stays up until a runnable posted from the save thread hides it.
                DialogUtils.showWait(MasterDoodleActivity.this, null);
                new Thread() {
                    public void run() {
                        super.run();

                        try {
                            // 保存到文件中
                            final String path = doodleView.saveCapture();

                            // 使用handler通知Ui线程操作
                            mUiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    DialogUtils.hideWait();

                                    if (!TextUtils.isEmpty(path)) {
                                        StartDoodleManager.onDoodleFinish(path, backgourndIndex, null);
                                    }
                                    else {
                                        onException(2);
                                    }
                                }
                            });

                        } catch (RuntimeException  e) {
                            mUiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    DialogUtils.hideWait();
                                    onException(0);
                                }
                            });

                        } catch (OutOfMemoryError e) {
                            // 捕获内存不足错误
                            mUiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    DialogUtils.hideWait();
                                    onException(1);
                                }
                            });

                        }finally{
                            // This runs after every outcome and is posted after the result
                            // runnable on the same handler, so it runs last. The screen therefore
                            // always closes after a save attempt.
                            mUiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    DialogUtils.hideWait();
                                    finish();
                                }

                            });
                        }

                    }
                }.start();

                break;

            default:
                break;
        }
    }

    /**
     * 异常时进行统一处理
     */
    public void onException(int error) {
        // Codes 0, 1, 2 (empty save path) and 3 report an error and close. Code 4 (back with
        // edits) asks, as the title bar's cancel does.
        switch (error) {
            case 0:
            case 1:
            case 2:
            case 3:
                StartDoodleManager.onDoodleError(backgourndIndex);
                finish();
                break;
            case DoodleConstant.ERROR_EDITED_CANCLE:
                onClick(cancelButton);
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
        // Taps on the list act only while the text or face tool is open.
        switch (toWhere) {
            case MasterDoodleActivity.TO_TEXT:
                // 重复点击则清除文字
                if (pos == ctrlTextAdapter.getPosition() && doodleView.getTextLayer() != null) {
                    if (!doodleView.getTextLayer().isCancelState()) {
                        doodleView.getTextLayer().cancelLayer();
                        doodleView.invalidate();
                        ctrlTextAdapter.setPosition(-1);
                        break;
                    }
                }
                ctrlTextAdapter.setPosition(pos);
                // The placeholder is blanked here so that addTextImage decides the save flag from
                // content the user actually typed.
                if (DoodleConstant.DEFAULT_CONTENT.equals(content)) {
                    content = "";
                }
                addTextImage(ctrlTextAdapter.getPosition());
                break;
            case MasterDoodleActivity.TO_FACE:
                // 重复点击则清除表情
                if (pos == ctrlFaceAdapter.getPosition() && doodleView.getFaceLayer() != null) {
                    if (!doodleView.getFaceLayer().isCancelState()) {
                        doodleView.getFaceLayer().cancelLayer();
                        doodleView.invalidate();
                        ctrlFaceAdapter.setPosition(-1);
                        break;
                    }
                }
                // pos indexes the face image list. The face is loaded at the same width as text
                // images.
                DoodleImageUtil.FaceImage faceImage = (DoodleImageUtil.FaceImage) DoodleImageUtil.getFaceImage().get(pos);
                Bitmap fbitmap = BitmapUtil.loadMutableBitmap(this, faceImage.originImg,
                        DoodleConstant.TEXT_IMAGE_WIDTH, this);
                doodleView.setFace(fbitmap);
                ctrlFaceAdapter.setPosition(pos);
                break;
            default:
                break;
        }

    }

    public HorizonListAdapter getCtrlTextAdapter() {
        return ctrlTextAdapter;
    }

    public HorizonListAdapter getCtrlFaceAdapter() {
        return ctrlFaceAdapter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 释放堆内存
        Bitmap bitmap = OriginalBitmap;
        // The field holds the scaled picture once the image is shown. A recreation (a
        // configuration change) keeps it for the new screen; otherwise it is recycled here.
        if (bitmap != null && !bitmap.isRecycled() && !isChangingConfigurations()) {
            bitmap.recycle();
        }
        
        // System.gc only asks the runtime for a collection, so the memory of the recycled bitmap
        // may be reclaimed sooner.
        System.gc();
    }
}
