/*
 * Records freehand strokes into an offscreen bitmap, either painting with a round-capped stroke or
 * erasing to transparent. Touch points are mapped back through the inverse global matrix into
 * bitmap coordinates. Each finished stroke is kept with its mode, so undo can clear the bitmap and
 * replay the rest. render scales the bitmap into the on-screen rectangle, and save copies it
 * unscaled at the origin.
 */
package com.tencent.qqlive.doodle.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import cn.zalratec.main.R;

import com.garrenor.lib.Utils;
import com.garrenor.yuexinba.YueApplication;
import com.tencent.qqlive.doodle.base.DoodleBaseLayer;
import com.tencent.qqlive.doodle.base.DoodleConstant;
import com.tencent.qqlive.doodle.ui.MasterDoodleActivity;
import com.tencent.qqlive.doodle.util.BitmapUtil;

import java.util.ArrayList;

public class LineLayer extends DoodleBaseLayer {

    protected Bitmap lineLayerBitmap;
    protected Canvas lineLayerCanvas;

    private Path mPaintPath = null;
    private Paint mErasePaint = null;
    /**
     * Completed strokes in drawing order, used to rebuild the bitmap on undo.
     */
    private ArrayList<StorgePath> storgepaths = new ArrayList<StorgePath>();
    private float mX, mY;
    private boolean isPaint;

    public LineLayer(MasterDoodleActivity context, Matrix matrix, int zIndex) {
        super(context, matrix, zIndex);
        initErasePaint();
    }

    public LineLayer(MasterDoodleActivity context, Matrix matrix) {
        this(context, matrix, 5);
    }

    private void initErasePaint() {
        mPaintPath = new Path();
        mErasePaint = new Paint();
        mErasePaint.setAntiAlias(true);
        mErasePaint.setDither(true);
        mErasePaint.setColor(YueApplication.getAppContext().getResources().getColor(R.color.orange));
        mErasePaint.setStyle(Paint.Style.STROKE);
        mErasePaint.setStrokeJoin(Paint.Join.ROUND);
        mErasePaint.setStrokeCap(Paint.Cap.ROUND);
        mErasePaint.setStrokeWidth(DoodleConstant.PAINT_STROKE_WIDTH);
        isPaint = true;
    }

    public void switchToPaintMode(boolean needPaint) {
        if (mErasePaint == null) {
            initErasePaint();
        }
        isPaint = needPaint;
        if (needPaint) {
            mErasePaint.setXfermode(null);
        } else {
            // CLEAR makes every pixel under the stroke fully transparent, which is how erasing
            // works.
            mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
    }

    public boolean isPaint() {
        return isPaint;
    }

    @Override
    public void render(Canvas canvas) {
        if (lineLayerBitmap != null && drawRect != null && realDrawRect != null && drawPaint != null) {
            canvas.drawBitmap(lineLayerBitmap, drawRect, realDrawRect, drawPaint);
        }
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // The bitmap keeps the size from its first creation; later calls only update drawRect and
        // realDrawRect. dealTouch and undo draw on lineLayerCanvas, so this must run before either
        // of them.
        if (lineLayerBitmap == null) {
            lineLayerBitmap = BitmapUtil.createBitmap(width, height, context);
            lineLayerCanvas = new Canvas(lineLayerBitmap);
        }
    }

    @Override
    public void save(Canvas canvas) {
        if (lineLayerBitmap != null && canvas != null) {
            canvas.drawBitmap(lineLayerBitmap, 0, 0, drawPaint);
        }
    }

    @Override
    public void dealTouch(MotionEvent event) {

        //这里要处理笔划事件
        float[] eventPiont = new float[2];
        eventPiont[0] = event.getX();
        eventPiont[1] = event.getY();
        // Undoing the global matrix puts the point in bitmap coordinates. With a matrix that
        // scales by 2, a touch at (200, 100) becomes (100, 50).
        invertGlobalMatrix.mapPoints(eventPiont);
        float x, y;
        x = eventPiont[0];
        y = eventPiont[1];
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mPaintPath.reset();
                mPaintPath.moveTo(x, y);
                mX = x;
                mY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - mX);
                float dy = Math.abs(y - mY);
                // A move is ignored when it is under TOUCH_TOLERANCE (10) on both axes, which
                // filters out small jitter.
                if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                    // Curves to the midpoint, using the previous point as the control point. Going
                    // from (0, 0) to a touch at (20, 0) adds quadTo(0, 0, 10, 0), and then the
                    // whole path so far is redrawn.
                    mPaintPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                    mX = x;
                    mY = y;
                    lineLayerCanvas.drawPath(mPaintPath, mErasePaint);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Ends the path at the last accepted point, not at the raw lift position.
                mPaintPath.lineTo(mX, mY);
                lineLayerCanvas.drawPath(mPaintPath, mErasePaint);
                StorgePath storgepath = new StorgePath();
                // A copy is stored because mPaintPath is reset and reused for the next stroke.
                // setmode is true for painting and false for erasing.
                storgepath.path = new Path(mPaintPath);
                storgepath.setmode = mErasePaint.getXfermode() != null ? false : true;
                storgepaths.add(storgepath);
                mPaintPath.reset();
                break;
        }
    }

    //判断是否动过涂鸦
    public boolean isEdited() {
        return !Utils.isEmpty(storgepaths);
    }

    public void undo() {
        boolean ispaint = isPaint();
        if (!Utils.isEmpty(storgepaths)) {
            // index is the size before removal, so the loop below replays exactly the remaining
            // strokes.
            int index = storgepaths.size();
            storgepaths.remove(index - 1);

            //清屏
            lineLayerCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            //重画
            for (int i = 0; i < index - 1; i++) {
                // Strokes are replayed in order, each in its recorded mode, so an erase stroke
                // only removes what was drawn before it.
                if (!storgepaths.get(i).setmode) {
                    mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                } else {
                    mErasePaint.setXfermode(null);
                }
                lineLayerCanvas.drawPath(storgepaths.get(i).path, mErasePaint);
            }
        }
        // Replay leaves the paint in the mode of the last stroke, so this restores the mode that
        // was active before undo.
        switchToPaintMode(ispaint);
    }

    public boolean isPainted() {
        return !Utils.isEmpty(storgepaths);
    }

    private class StorgePath {
        private Path path;
        private boolean setmode;
    }
}
