/*
 * Keeps a movable text or face-sticker layer for the doodle editor. The content is drawn once into
 * an offscreen bitmap, and a matrix built from position, scale, rotation and the shared
 * globalMatrix places that bitmap on screen. setTextImage or setFaceImage fill the bitmap and,
 * through findPlace, center the layer the first time or after cancelLayer. dealTouch then turns
 * one-finger drags, two-finger pinches and drags of the control icon into leftTopPoint, scale and
 * rotateDegree, and rebuilds the matrix and icon positions after each event. render draws the
 * bitmap with its control and delete icons; save redraws only the bitmap with the global transform
 * removed.
 */
package com.tencent.qqlive.doodle.layer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.MotionEvent;

import cn.zalratec.main.R;

import com.tencent.qqlive.doodle.base.DoodleBaseLayer;
import com.tencent.qqlive.doodle.base.DoodleConstant;
import com.tencent.qqlive.doodle.ui.DoodleAddTextActivity;
import com.tencent.qqlive.doodle.ui.MasterDoodleActivity;
import com.tencent.qqlive.doodle.util.BitmapUtil;
import com.tencent.qqlive.doodle.util.DoodleImageUtil;
import com.tencent.qqlive.doodle.util.DoodleUtil;
import com.tencent.qqlive.doodle.util.TextLayout;

import java.util.ArrayList;

public class TextLayer extends DoodleBaseLayer {
    /**
     * The icon at ctrlPoint rotates and scales the layer when dragged; the icon at cancelPoint
     * marks the delete spot. Both points are in screen coordinates and are set by
     * updateControlPoint.
     */
    private Bitmap ctrlBitmap;
    private Bitmap cancelBitmap;
    private PointF ctrlPoint = new PointF(0, 0);
    private PointF cancelPoint = new PointF(0, 0);
    private float touchDownX;
    private float touchDownY;
    /**
     * In face mode a tap on the layer does not open the text editor (see deal_action_pointer_up).
     */
    private boolean isFace = false;
    /**
     * Starts true, so the layer is hidden and ignores touches until an image is set; findPlace
     * clears it, and cancelLayer sets it again.
     */
    private boolean isCancelState = true;
    private Point initPoint;
    private Point leftTopPoint;// 左上角
    private Point centerPoint;// 该图片的中心点
    /**
     * leftTopPoint and centerPoint are in drawing coordinates, before globalMatrix.
     * realCenterPoint is centerPoint mapped through globalMatrix and truncated to int, which
     * matches the screen coordinates of touch events.
     */
    private Point realCenterPoint;//镜像后的中心点

    /**
     * Gesture baselines: the "old" and "start" values are captured when a gesture begins, and
     * moves apply their deltas to them.
     */
    private int oldDragX = 0;
    private int oldDragY = 0;
    private int startDragX = 0;
    private int startDragY = 0;
    private int deltaDragX = 0;
    private int deltaDragY = 0;

    private float startDegree = 0;
    private float currDegree = 0;
    private float deltaDegree = 0;
    private float rotateDegree = 0;
    private float oldRotateDegree = 0;
    private float startDistance = 1;
    private float currDistance = 1;
    private float deltaScale = 1;
    private float scale = 1;
    private float oldscale = 1;
    /**
     * Offscreen bitmap holding the rendered text or face, TEXT_IMAGE_WIDTH wide; layerCanvas is
     * bound to it.
     */
    private Bitmap layerBitmap;
    private Canvas layerCanvas;
    private ArrayList<TextLayout.TextLayoutItem> textItemList = null;
    private Matrix mMatrix;
    /**
     * save draws the layer into the output only when this is true.
     */
    private boolean isNeedSave = false;
    private Bitmap faceBitmap;
    /**
     * Text is drawn twice per line: first with strokePaint for outline and shadow, then with
     * textPaint for the fill on top.
     */
    Paint textPaint = null;
    TextPaint strokePaint = null;

    /**
     * CLEAR transfer mode wipes a reused layerBitmap to transparent before it is redrawn.
     */
    Paint clearPaint = null;

    public TextLayer(MasterDoodleActivity ctx, Matrix globalMatrix, int min_layer_width) {
        super(ctx, globalMatrix, min_layer_width);
        init(ctx);
    }

    public TextLayer(MasterDoodleActivity ctx, Matrix globalMatrix, int min_layer_width, boolean face) {
        super(ctx, globalMatrix, min_layer_width);
        isFace = face;

        init(ctx);
    }

    public boolean isCancelState() {
        return isCancelState;
    }

    public TextLayer(MasterDoodleActivity ctx, Matrix globalMatrix) {
        // Passes 15 as the minimum layer width.
        this(ctx, globalMatrix, 15);
    }

    private void init(Context ctx) {
        drawPaint.setAntiAlias(true);
        drawPaint.setARGB(255, 3, 3, 3);
        drawPaint.setStrokeWidth(1);
        drawPaint.setStrokeJoin(Paint.Join.ROUND); //结合处为局部圆弧
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);

        leftTopPoint = new Point();
        centerPoint = new Point();
        realCenterPoint = new Point();
        initPoint = new Point();
        layerCanvas = new Canvas();

        // Both icons are loaded at CTRL_ICON_SIZE square; render centers them on their points by
        // subtracting half that size.
        ctrlBitmap = BitmapUtil.loadMutableBitmap(ctx, R.drawable.doodle_ctr, DoodleConstant.CTRL_ICON_SIZE,
                DoodleConstant.CTRL_ICON_SIZE, context);
        cancelBitmap = BitmapUtil.loadMutableBitmap(ctx, R.drawable.icon_delete, DoodleConstant.CTRL_ICON_SIZE,
                DoodleConstant.CTRL_ICON_SIZE, context);
        mMatrix = new Matrix();
        // Starts from the already adjusted global transform; resetMatrix then rebuilds it from
        // globalMatrix and initPoint.
        mMatrix.set(globalMatrix);// 使用系统调整过的
        resetMatrix();

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setNeedSave(boolean need) {
        this.isNeedSave = need;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
    }

    @Override
    public void render(Canvas canvas) {
        if (isCancelState)
            return;
        if (canvas == null || layerBitmap == null || mMatrix == null || drawPaint == null)
            return;

        // Clipping to realDrawRect stops the layer and its icons from drawing outside the image
        // area on screen.
        canvas.clipRect(realDrawRect);
        canvas.drawBitmap(layerBitmap, mMatrix, drawPaint);
        canvas.drawBitmap(ctrlBitmap, ctrlPoint.x - DoodleConstant.CTRL_ICON_SIZE / 2,
                ctrlPoint.y - DoodleConstant.CTRL_ICON_SIZE / 2, drawPaint);
        canvas.drawBitmap(cancelBitmap, cancelPoint.x - DoodleConstant.CTRL_ICON_SIZE / 2,
                cancelPoint.y - DoodleConstant.CTRL_ICON_SIZE / 2, drawPaint);
    }

    @Override
    public void save(Canvas canvas) {
        if (isCancelState)
            return;
        if (canvas == null || mMatrix == null || drawPaint == null || layerBitmap == null)
            return;
        if (isNeedSave) {
            // mMatrix already ends with globalMatrix (see updateMatrix), so concatenating its
            // inverse returns the layer to drawing coordinates for the output canvas. This changes
            // mMatrix in place; updateMatrix rebuilds it from scratch on the next touch or
            // placement.
            mMatrix.postConcat(invertGlobalMatrix);
            canvas.clipRect(drawRect);
            canvas.drawBitmap(layerBitmap, mMatrix, drawPaint);
        }
    }

    /**
     * 初始化时设置脸谱贴图
     *
     * @param bitmap bitmap image
     */
    public void setFaceImage(Bitmap bitmap) {
        if (bitmap != null) {
            faceBitmap = bitmap;
            // findPlace runs before the bitmap is filled, so a first placement centers the layer
            // using this face bitmap's height.
            findPlace();
            if (faceBitmap != null) {
                // A layer bitmap of the same height is reused and cleared; any other height needs
                // a new bitmap sized TEXT_IMAGE_WIDTH by the face height.
                if (layerBitmap != null && layerBitmap.getHeight() == faceBitmap.getHeight()) {
                    layerCanvas.drawPaint(clearPaint);
                } else {
                    layerBitmap = BitmapUtil.createBitmap(DoodleConstant.TEXT_IMAGE_WIDTH, faceBitmap.getHeight(),
                            context);
                }
                // The clear above still draws on the canvas bound to the old bitmap; binding here
                // makes the canvas target the current layerBitmap before the face is drawn at 0,0.
                layerCanvas.setBitmap(layerBitmap);
                layerCanvas.drawBitmap(faceBitmap, 0, 0, drawPaint);
            }
        }
    }

    public void setTextImage(String content, Bitmap bitmap, DoodleImageUtil.TextImage textImage) {

        // A null bitmap means a plain text layer: a default-size bitmap is used (TEXT_IMAGE_WIDTH
        // by TEXT_IMAGE_HEIGHT) and no background image is drawn.
        faceBitmap = bitmap;

        findPlace();

        if (faceBitmap != null) {
            if (layerBitmap != null && layerBitmap.getHeight() == faceBitmap.getHeight()) {
                clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                layerCanvas.drawPaint(clearPaint);
            } else {
                layerBitmap = BitmapUtil.createBitmap(DoodleConstant.TEXT_IMAGE_WIDTH, faceBitmap.getHeight(),
                        context);
            }
            layerCanvas.setBitmap(layerBitmap);
            layerCanvas.drawBitmap(faceBitmap, 0, 0, drawPaint);
        } else {
            if (layerBitmap == null) {
                layerBitmap = BitmapUtil.createBitmap(DoodleConstant.TEXT_IMAGE_WIDTH,
                        DoodleConstant.TEXT_IMAGE_HEIGHT, context);
            } else {
                clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                layerCanvas.drawPaint(clearPaint);
            }

            layerCanvas.setBitmap(layerBitmap);
        }

        // Turns on anti-aliasing and bitmap filtering for everything drawn on the layer canvas.
        layerCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // TextLayout breaks the content into positioned lines, each with its own font size, inside
        // a TEXT_WIDTH by TEXT_HEIGHT box.
        textItemList = TextLayout.layoutInRect(content, DoodleConstant.TEXT_WIDTH, DoodleConstant.TEXT_HEIGHT);

        if (textImage != null) {

            textPaint.setColor(textImage.textColor);

            // Without an outline, strokePaint fills in the text color, so its pass only places the
            // shadow under the fill pass.
            if (textImage.needStroke) {
                strokePaint.setColor(textImage.strokeColor);
                strokePaint.setStrokeWidth(DoodleConstant.TEXT_STROKE_SIZE);
                strokePaint.setStyle(Paint.Style.STROKE);

            } else {
                strokePaint.setColor(textImage.textColor);
                strokePaint.setStrokeWidth(0);
                strokePaint.setStyle(Paint.Style.FILL);
            }
            if (textImage.needShadow) {
                strokePaint.setShadowLayer(DoodleConstant.TEXT_SHADOW_SIZE, DoodleConstant.TEXT_SHADOW_SIZE,
                        DoodleConstant.TEXT_SHADOW_SIZE, textImage.shadowColor);
            } else {
                // A zero radius turns the shadow off, whatever color is passed.
                strokePaint.setShadowLayer(0f, 0f, 0f, android.R.color.transparent);
            }
        } else {
            // With no style info both paints keep their earlier colors; only stroke and shadow are
            // reset.
            strokePaint.setStrokeWidth(0);
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setShadowLayer(0f, 0f, 0f, android.R.color.transparent);
        }

        for (TextLayout.TextLayoutItem textitem : textItemList) {
            // Layout coordinates are offset by TEXT_X and TEXT_Y to place the text box inside the
            // bitmap.
            float x = textitem.mPointX + DoodleConstant.TEXT_X;
            float y = textitem.mPointY + DoodleConstant.TEXT_Y;

            strokePaint.setTextSize(textitem.mFontSize);
            layerCanvas.drawText(textitem.mText, x, y, strokePaint);

            textPaint.setTextSize(textitem.mFontSize);
            layerCanvas.drawText(textitem.mText, x, y, textPaint);
        }
    }

    /**
     * Only the first call after cancellation centers the layer and resets its transform; later
     * calls keep the user's position, scale and rotation and just refresh matrix, centre and icon
     * points.
     */
    private void findPlace() {
        if (isCancelState) {
            isCancelState = false;
            // Centers the layer in drawRect. For example, with drawRect.right 1080 and an image
            // width of 400, x is (1080 - 400) / 2 = 340.
            initPoint.x = (drawRect.right - DoodleConstant.TEXT_IMAGE_WIDTH) / 2;
            initPoint.y = (drawRect.bottom - DoodleConstant.getImageHeight(faceBitmap)) / 2;
            leftTopPoint.x = initPoint.x;
            leftTopPoint.y = initPoint.y;
            resetMatrix();
        }
        updateMatrix();
        updateCenterPoint();
        updateControlPoint();
    }

    /**
     * Maps the bitmap's top-left (0,0) for the delete icon and top-right (TEXT_IMAGE_WIDTH,0) for
     * the control icon through mMatrix, so the icons follow the layer's position, scale, rotation
     * and the global transform in screen coordinates.
     */
    private void updateControlPoint() {
        float[] DEFALT_CANCEL_POINT = {0, 0};
        float[] DEFALT_CTRL_POINT = {DoodleConstant.TEXT_IMAGE_WIDTH, 0};
        mMatrix.mapPoints(DEFALT_CTRL_POINT);
        ctrlPoint.x = DEFALT_CTRL_POINT[0];
        ctrlPoint.y = DEFALT_CTRL_POINT[1];
        mMatrix.mapPoints(DEFALT_CANCEL_POINT);
        cancelPoint.x = DEFALT_CANCEL_POINT[0];
        cancelPoint.y = DEFALT_CANCEL_POINT[1];
    }

    public boolean isTouched(MotionEvent event) {
        if (isCancelState)
            return false;

        float[] eventPoint = {event.getX(0), event.getY(0)};
        // Mapping the touch back through the inverse matrix tests it against the unrotated,
        // unscaled bitmap bounds, so rotated layers are hit correctly. Returns false when no
        // inverse is available.
        Matrix mInvertMatrix = BitmapUtil.getInvertMatrix(mMatrix);
        if (mInvertMatrix == null)
            return false;
        mInvertMatrix.mapPoints(eventPoint);

        if (layerBitmap == null || eventPoint[0] < 0 || eventPoint[0] > DoodleConstant.TEXT_IMAGE_WIDTH
                || eventPoint[1] < 0 || eventPoint[1] > DoodleConstant.getImageHeight(faceBitmap)) {
            return false;
        }

        return true;
    }


    /**
     * 是否点中控制点
     */
    public boolean isTouchedCtrlButton(MotionEvent event) {
        // Hit test in screen coordinates: within CTRL_ICON_RADIUS of the icon center, and only
        // while the layer is shown.
        if (DoodleUtil.spacing(ctrlPoint.x, ctrlPoint.y, event.getX(), event.getY())
                <= DoodleConstant.CTRL_ICON_RADIUS && !isCancelState) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isTouchedCancelButton(MotionEvent event) {
        if (DoodleUtil.spacing(cancelPoint.x, cancelPoint.y, event.getX(), event.getY())
                <= DoodleConstant.CTRL_ICON_RADIUS && !isCancelState) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 取消当前图层的绘制
     */
    public void cancelLayer() {
        isCancelState = true;
    }

    @Override
    public void dealTouch(MotionEvent event) {
        // After each handled event the matrix and icon points are rebuilt, so the next render
        // shows the change.
        if (layerBitmap == null || isCancelState) {
            return;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                deal_action_down(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                deal_action_pointer_down(event);
                break;
            case MotionEvent.ACTION_UP:
                // Only the last finger lifting (ACTION_UP) reaches this handler, which resets the
                // gesture to idle.
                deal_action_pointer_up(event);
                break;
            case MotionEvent.ACTION_MOVE:
                deal_action_move(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
            default:
                break;
        }
        updateMatrix();
        updateControlPoint();
    }

    // operatingState: 1 idle, 2 rotate, 4 scale, 8 drag, 16 rotate and scale via the control button
    private void deal_action_move(MotionEvent event) {
        if (operatingState != 16) {
            if (event.getPointerCount() == 2) {
                //旋转
                currDegree = DoodleUtil.computeDegree(event);
                // Rotation is start minus current angle, added to the rotation held when the
                // second finger landed; scale is the ratio of current to starting finger spacing.
                deltaDegree = startDegree - currDegree;
                //缩放
                currDistance = DoodleUtil.spacing(event);
                deltaScale = currDistance / startDistance;

                // From idle, a turn of 5 degrees or more marks a rotate gesture and a spacing
                // change over 10% marks a scale gesture; scale wins if both pass. Rotation and
                // scale are still applied whatever the state.
                if (operatingState == 1) {
                    if (Math.abs(deltaDegree) >= 5.0f) {
                        operatingState = 2;
                    }
                    if (Math.abs(1.0f - deltaScale) > 0.1f) {
                        operatingState = 4;
                    }
                }
                rotateDegree = oldRotateDegree + deltaDegree;
                scale = oldscale * deltaScale;
                // Scale is clamped to 0.2 through 5. For example, old scale 4 with spacing going
                // from 200 to 300 gives 4 × 1.5 = 6, which is clamped to 5.
                if (scale > 5.0f) {
                    scale = 5.0f;
                }
                if (scale < 0.2f) {
                    scale = 0.2f;
                }
            } else if (event.getPointerCount() == 1 && operatingState == 8) {
                // 移动
                deltaDragX = (int) (event.getX(0) - startDragX);
                deltaDragY = (int) (event.getY(0) - startDragY);
                // New top-left is the position at touch-down plus finger travel. The centre is
                // then checked against each drawRect edge, and leftTopPoint is recomputed from any
                // adjusted centre.
                leftTopPoint.x = oldDragX + deltaDragX;
                leftTopPoint.y = oldDragY + deltaDragY;
                updateCenterPoint();
                if (centerPoint.x < drawRect.left) {
                    // Past the left edge the centre x is set to 0, not to drawRect.left.
                    centerPoint.x = 0;
                    updateLeftTopPoint();
                }
                if (centerPoint.y < drawRect.top) {
                    centerPoint.y = drawRect.top;
                    updateLeftTopPoint();
                }
                if (centerPoint.x > drawRect.right) {
                    centerPoint.x = drawRect.right;
                    updateLeftTopPoint();
                }
                if (centerPoint.y > drawRect.bottom) {
                    centerPoint.y = drawRect.bottom;
                    updateLeftTopPoint();
                }
            }
        } else {
            //旋转
            currDegree = DoodleUtil.computeDegree(event, realCenterPoint);
            deltaDegree = startDegree - currDegree;
            rotateDegree = oldRotateDegree + deltaDegree;
            //缩放
            currDistance = DoodleUtil.spacing(event, realCenterPoint);
            deltaScale = currDistance / startDistance;
            scale = oldscale * deltaScale;
            if (scale > 5.0f) {
                scale = 5.0f;
            }
            if (scale < 0.2f) {
                scale = 0.2f;
            }
        }
    }

    private void deal_action_pointer_up(MotionEvent event) {
        operatingState = 1;
        startDistance = 1;
        startDegree = 0;
        currDegree = 0;
        // A release within MAX_IDEL_DISTANCE of the touch-down point counts as a tap. On a
        // non-face layer, a tap inside the layer opens DoodleAddTextActivity with the current text
        // under "key", using request code 20.
        double idelDistance = Math.sqrt(Math.pow(touchDownX - event.getX(), 2) + Math.pow(touchDownY - event.getY(), 2));
        if (idelDistance < DoodleConstant.MAX_IDEL_DISTANCE && !isFace) {
            if (isTouched(event)) {
                Intent intent = new Intent(context, DoodleAddTextActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("key", context.getContentString());
                intent.putExtras(bundle);
                context.startActivityForResult(intent, 20);
            }
        }
    }

    private void deal_action_pointer_down(MotionEvent event) {
        if (operatingState != 16) {
            // Only when the second finger (index 1) lands are the starting angle, spacing,
            // rotation and scale captured, so later moves are relative to that moment.
            if (event.getActionIndex() == 1) {
                startDegree = DoodleUtil.computeDegree(event);
                oldRotateDegree = rotateDegree;
                startDistance = DoodleUtil.spacing(event);
                oldscale = scale;
            }
        }
        // A second finger ends a drag; moves then handle only the pinch, and the drag does not
        // resume when a finger lifts.
        if (operatingState == 8) {
            operatingState = 1;
        }
    }

    private void deal_action_down(MotionEvent event) {
        touchDownX = event.getX();
        touchDownY = event.getY();
        // Neutral baselines: spacing 1 and angle 0 are overwritten below when a gesture starts.
        startDistance = 1;
        startDegree = 0;
        currDegree = 0;
        // A touch on the control icon takes priority over dragging and records baselines measured
        // from realCenterPoint. Otherwise an idle layer starts a drag from the current top-left.
        if (DoodleUtil.spacing(ctrlPoint.x, ctrlPoint.y, event.getX(0), event.getY(0))
                <= DoodleConstant.CTRL_ICON_RADIUS) {
            operatingState = 16;
            startDistance = DoodleUtil.spacing(event, realCenterPoint);
            oldscale = scale;
            startDegree = DoodleUtil.computeDegree(event, realCenterPoint);
            oldRotateDegree = rotateDegree;
        } else if (operatingState == 1) {
            operatingState = 8;
            oldDragX = leftTopPoint.x;
            oldDragY = leftTopPoint.y;
            startDragX = (int) (event.getX(0));
            startDragY = (int) (event.getY(0));
        }
    }

    protected void updateCenterPoint() {
        // Centre equals top-left plus half the size. For example, top-left (100,200) with width
        // 400 and height 300 gives (300,350).
        centerPoint.x = leftTopPoint.x + DoodleConstant.TEXT_IMAGE_WIDTH / 2;
        centerPoint.y = leftTopPoint.y + DoodleConstant.getImageHeight(faceBitmap) / 2;
        float[] mirroringP = {centerPoint.x, centerPoint.y};
        globalMatrix.mapPoints(mirroringP);
        realCenterPoint.set((int) mirroringP[0], (int) mirroringP[1]);
    }

    /**
     * Inverse of updateCenterPoint: derives top-left from an adjusted centre and refreshes
     * realCenterPoint the same way.
     */
    protected void updateLeftTopPoint() {
        leftTopPoint.x = centerPoint.x - DoodleConstant.TEXT_IMAGE_WIDTH / 2;
        leftTopPoint.y = centerPoint.y - DoodleConstant.getImageHeight(faceBitmap) / 2;
        float[] mirroringP = {centerPoint.x, centerPoint.y};
        globalMatrix.mapPoints(mirroringP);
        realCenterPoint.set((int) mirroringP[0], (int) mirroringP[1]);
    }

    protected void resetMatrix() {
        if (mMatrix != null) {
            mMatrix.reset();
            mMatrix.set(globalMatrix);
            mMatrix.postTranslate(initPoint.x, initPoint.y);
            // Rotating by 0 leaves the matrix unchanged; the fields below reset every gesture
            // value to identity (scale 1, angle 0).
            mMatrix.postRotate(0, centerPoint.x, centerPoint.y);
            oldDragX = 0;
            oldDragY = 0;
            startDragX = 0;
            startDragY = 0;
            deltaDragX = 0;
            deltaDragY = 0;
            startDegree = 0;
            currDegree = 0;
            deltaDegree = 0;
            rotateDegree = 0;
            oldRotateDegree = 0;
            startDistance = 1;
            currDistance = 1;
            deltaScale = 1;
            scale = 1;
            oldscale = 1;
        }
    }

    /**
     * Order matters: translate to leftTopPoint, then scale and rotate about centerPoint so the
     * centre stays fixed, then apply globalMatrix for screen. For example, scale 2 about (300,350)
     * moves the corner (100,200) to (-100,50).
     */
    protected void updateMatrix() {
        if (mMatrix != null) {
            mMatrix.reset();
            mMatrix.postTranslate(leftTopPoint.x, leftTopPoint.y);
            mMatrix.postScale(scale, scale, centerPoint.x, centerPoint.y);
            mMatrix.postRotate(rotateDegree, centerPoint.x, centerPoint.y);
            mMatrix.postConcat(globalMatrix);
        }
    }
}
