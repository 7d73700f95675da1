/*
 * Common base for doodle layers. It keeps a paint, a z-order value and the global matrix that maps
 * layer coordinates onto the screen, plus that matrix's inverse for mapping touches back. setSize
 * records the layer's own bounds and derives their on-screen bounds through the matrix. Subclasses
 * supply render and save and may override dealTouch.
 */
package com.tencent.qqlive.doodle.base;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.tencent.qqlive.doodle.helper.DoodleAction;
import com.tencent.qqlive.doodle.ui.MasterDoodleActivity;

public abstract class DoodleBaseLayer implements DoodleAction {

    /**
     * Each operation state is a distinct bit, so an int such as operatingState can hold several
     * states at once through bitwise OR.
     */
    public final static int OPERATING_IDEL = 0x01;
    public final static int OPERATING_ROATE = 0x01 << 1;
    public final static int OPERATING_SCALE = 0x01 << 2;
    public final static int OPERATING_DRAG = 0x01 << 3;
    public final static int OPERATING_CTRL_POINT = 0x01 << 4;

    protected MasterDoodleActivity context;

    protected Paint drawPaint;
    protected int zIndex;
    protected Matrix globalMatrix;
    protected Matrix invertGlobalMatrix;
    //this is original rect
    protected Rect drawRect;
    //this is after transform rect, decide current view range
    protected RectF realDrawRect;

    protected int operatingState = OPERATING_IDEL;//把操作行为用一个int数记录

    protected static final float MAX_SCALE = 5;
    protected static final float MIN_SCALE = 0.2f;
    protected static final int MIN_DELTA_DEGREE = 5;
    protected static final float MIN_DELTA_SCALE = 0.1f;

    protected static final float TOUCH_TOLERANCE = 10f;//用于手势识别的滑动判定值

    /**
     * This constructor leaves zIndex at 0; the three-argument constructor sets it after this one
     * runs.
     */
    public DoodleBaseLayer(MasterDoodleActivity context, Matrix matrix) {
        this.context = context;
        globalMatrix = matrix;
        // The inverse is computed once here, so if the shared matrix changes later, this inverse
        // does not follow it.
        invertGlobalMatrix = new Matrix();
        matrix.invert(invertGlobalMatrix);
        init(context);
    }

    public DoodleBaseLayer(MasterDoodleActivity context, Matrix matrix, int zIndex) {
        this(context, matrix);
        this.zIndex = zIndex;
    }

    private void init(Context context) {
        drawPaint = new Paint();
        drawRect = new Rect();
        realDrawRect = new RectF();
    }

    @Override
    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    @Override
    public int getZIndex() {
        return zIndex;
    }

    @Override
    public void setSize(int width, int height) {
        drawRect.left = 0;
        drawRect.right = width;
        drawRect.top = 0;
        drawRect.bottom = height;
        //通过Matrix映射得到实际绘制区域
        RectF rectF = new RectF(drawRect);
        // mapRect stores the bounding box of the transformed rectangle. For example, a matrix that
        // scales by 0.5 and then shifts x by 100 maps an 800x600 layer to (100, 0, 500, 300).
        globalMatrix.mapRect(realDrawRect, rectF);
    }

    @Override
    public void dealTouch(MotionEvent event) {

    }
}
