/*
 * Declares the operations each doodle layer offers: drawing to the screen or to a save canvas,
 * stacking order, sizing and touch handling.
 */
package com.tencent.qqlive.doodle.helper;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * 对涂鸦板中每一个图层的操作接口
 */

public interface DoodleAction {

    void render(Canvas canvas);

    void save(Canvas canvas);

    void setZIndex(int index);

    int getZIndex();

    void setSize(int width, int height);

    //可以根据当前涂鸦板的操作状态对每一个图层的处理做调整
    void dealTouch(MotionEvent event);

}
