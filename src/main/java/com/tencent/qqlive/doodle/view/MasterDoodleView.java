/*
 * Hosts the doodle layers (picture, face, line and text), draws them in list order, sends touches
 * to one active layer chosen by a touch mode, and flattens the layers into a JPEG on save.
 * initDoodleCanvas must run first, because it creates the layers, the result bitmap and the
 * touch-down point that onTouchEvent and saveCapture use. On an idle press the view hit-tests the
 * text and face layers, higher z-index first, to choose a mode. Moves then go to that layer, and a
 * short tap on a cancel button clears that layer. On release the mode returns to idle, except in
 * line mode.
 */
package com.tencent.qqlive.doodle.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrenor.lib.BitmapUtils;
import com.garrenor.lib.HttpDownloader;
import com.garrenor.lib.PhotoUtils;
import com.garrenor.lib.Utils;
import com.tencent.qqlive.doodle.base.DoodleBaseLayer;
import com.tencent.qqlive.doodle.base.DoodleConstant;
import com.tencent.qqlive.doodle.layer.BottomPicLayer;
import com.tencent.qqlive.doodle.layer.FaceLayer;
import com.tencent.qqlive.doodle.layer.LineLayer;
import com.tencent.qqlive.doodle.layer.TextLayer;
import com.tencent.qqlive.doodle.ui.MasterDoodleActivity;
import com.tencent.qqlive.doodle.util.BitmapUtil;
import com.tencent.qqlive.doodle.util.DoodleImageUtil;
import com.tencent.qqlive.doodle.util.DoodleUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘制涂鸦类
 */
public class MasterDoodleView extends View {
	private static final String TAG = "DoodleLog";
	private Context context;
	/**
	 * In idle mode no layer gets events; each of the other three modes sends events to one layer
	 * in dispacthEvent.
	 */
	public static final int TOUCH_MODE_IDEL = 0;			// 空闲状态
	public static final int TOUCH_MODE_IMAGE = 1;			// 图片操作状态
	public static final int TOUCH_MODE_TEXT = 2;			// 文字操作状态
	public static final int TOUCH_MODE_LINE = 3;			// 画线状态
	
	/**
	 * Set by a hit on ACTION_DOWN or by setTouchMode; ACTION_UP resets it to idle unless it is
	 * line mode, which lasts until setTouchMode changes it.
	 */
	private int touchMode = TOUCH_MODE_IDEL;
	
	private List<DoodleBaseLayer> layers;					// 可操作的分层画布集合
	private Point touchDownPoint;		 
	private Bitmap resultBitmap;		 
	
	private TextLayer textLayer;
	private FaceLayer faceLayer;
	private BottomPicLayer bottomLayer;
	private LineLayer lineLayer;
	private MasterDoodleActivity masterDoodleActivity;
	/**
	 * One matrix instance is shared by all four layers, so the centring offset applied in
	 * initDoodleCanvas reaches each of them.
	 */
	private Matrix globalMatrix;
	/**
	 * Gates saveCapture; it starts true and is set true on down, pointer and move events.
	 */
	private boolean needSave = true;

	public MasterDoodleView(Context context) {
		this(context, null);
	}

	public MasterDoodleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MasterDoodleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context ctx) {
		this.globalMatrix = new Matrix();
		this.context = ctx;
	}
	
	/**
	 * 初始化涂鸦空间
	 * @param master 主图
	 * @param masterSize 主图宽高
	 * @param doodleSize 空间宽高
	 */
	public void initDoodleCanvas(MasterDoodleActivity masterDoodleActivity, Bitmap master, Point masterSize, Point doodleSize) {
		// Centres the master image inside the doodle area using integer halves: an area of
		// 1080x1920 and a master of 1080x1440 give an offset of (0, 240). The offset is added to
		// the existing matrix, so each further call shifts it again.
		if (globalMatrix != null) {
			// 设置偏移
			globalMatrix.postTranslate((doodleSize.x - masterSize.x) / 2, (doodleSize.y - masterSize.y) / 2);
		}
		
		this.masterDoodleActivity = masterDoodleActivity;
		
		this.layers = new ArrayList<DoodleBaseLayer>();
		this.faceLayer = new FaceLayer(masterDoodleActivity, this.globalMatrix);
		faceLayer.setNeedSave(true);
		this.textLayer = new TextLayer(masterDoodleActivity, this.globalMatrix);
		this.bottomLayer = new BottomPicLayer(masterDoodleActivity, this.globalMatrix);
		this.lineLayer = new LineLayer(masterDoodleActivity, this.globalMatrix);
		
		// Sized to the master image; saveCapture draws the layers into it.
		this.resultBitmap = BitmapUtil.createBitmap(masterSize.x, masterSize.y, masterDoodleActivity);
		
		this.layers.add(this.bottomLayer);
		this.layers.add(this.faceLayer);
		this.layers.add(this.lineLayer);
		this.layers.add(this.textLayer);
		
		// The list order after DoodleUtil.sortLayers is the order in which onDraw and saveCapture
		// draw the layers.
		DoodleUtil.sortLayers(layers);
		// 设置主图
		bottomLayer.setStamp(master);
		// 设置图层宽高
		if (!Utils.isEmpty(layers)) {
			for (DoodleBaseLayer layer : layers) {
				layer.setSize(masterSize.x, masterSize.y);
			}
		}
		
		// Created here, so onTouchEvent must not receive events before this method has run.
		this.touchDownPoint = new Point();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws nothing until initDoodleCanvas has created the layer list.
		if (layers != null) {
			for (DoodleBaseLayer layer : layers) {
				layer.render(canvas);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event != null) {
			// Masking the action lets pointer-down and pointer-up events be matched whatever the
			// pointer index.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touchDownPoint.x = (int) event.getX();// 获取触屏的X坐标
				touchDownPoint.y = (int) event.getY();
				
				// tryCtrlBarFadeOut: 0 文字, 1 表情, 2 面板
				if (touchMode == TOUCH_MODE_IDEL) {
					// The layer with the higher z-index is hit-tested first, so where text and
					// face items overlap the one on top wins; a hit on its control button or body
					// sets the mode and sends the press to that layer.
					if (textLayer.getZIndex() > faceLayer.getZIndex()) {
						if (textLayer.isTouchedCtrlButton(event)) {
							masterDoodleActivity.tryCtrlBarFadeOut(0);
							touchMode = TOUCH_MODE_TEXT;
							dispacthEvent(event);
							needSave = true;
							break;
						} else if (textLayer.isTouched(event)) {
							masterDoodleActivity.tryCtrlBarFadeOut(0);
							touchMode = TOUCH_MODE_TEXT;
							dispacthEvent(event);
							needSave = true;
							break;
						} else if (faceLayer.isTouchedCtrlButton(event)) {
							masterDoodleActivity.tryCtrlBarFadeOut(1);
							touchMode = TOUCH_MODE_IMAGE;
							dispacthEvent(event);
							needSave = true;
							break;
						} else if (faceLayer.isTouched(event)) {
							masterDoodleActivity.tryCtrlBarFadeOut(1);
							touchMode = TOUCH_MODE_IMAGE;
							dispacthEvent(event);
							needSave = true;
							break;
						} else if (textLayer.isTouchedCancelButton(event) && !faceLayer.isTouchedCancelButton(event)) {
							masterDoodleActivity.tryCtrlBarFadeOut(0);
							dispacthEvent(event);
							needSave = true;
							break;
						} else if (!textLayer.isTouchedCancelButton(event) && faceLayer.isTouchedCancelButton(event)) {
							masterDoodleActivity.tryCtrlBarFadeOut(1);
							dispacthEvent(event);
							needSave = true;
							break;
						} else if (!textLayer.isTouchedCancelButton(event) && !faceLayer.isTouchedCancelButton(event)) {
							// Code 2 fades the panel when the press hits no item.
							masterDoodleActivity.tryCtrlBarFadeOut(2);
						}
						dispacthEvent(event);
						needSave = true;
						break;
					} else {
						if (faceLayer.isTouchedCtrlButton(event)) { // 表情按钮
							masterDoodleActivity.tryCtrlBarFadeOut(1);
							touchMode = TOUCH_MODE_IMAGE;
							dispacthEvent(event);
							needSave = true;
							break;
						} else if (faceLayer.isTouched(event)) { // 表情图片
							masterDoodleActivity.tryCtrlBarFadeOut(1);
							touchMode = TOUCH_MODE_IMAGE;
							dispacthEvent(event);
							needSave = true;
							break;
						} else if (textLayer.isTouchedCtrlButton(event)) { // 文字按钮
							masterDoodleActivity.tryCtrlBarFadeOut(0);
							touchMode = TOUCH_MODE_TEXT;
							dispacthEvent(event);
							needSave = true;
							break;
						} else if (textLayer.isTouched(event)) { // 文字图片
							masterDoodleActivity.tryCtrlBarFadeOut(0);
							touchMode = TOUCH_MODE_TEXT;
							dispacthEvent(event);
							needSave = true;
							break;
						} else if (!textLayer.isTouchedCancelButton(event) && faceLayer.isTouchedCancelButton(event)) {
							masterDoodleActivity.tryCtrlBarFadeOut(1);
							dispacthEvent(event);
							needSave = true;
							break;
						} else if (textLayer.isTouchedCancelButton(event) && !faceLayer.isTouchedCancelButton(event)) {
							masterDoodleActivity.tryCtrlBarFadeOut(0);
							dispacthEvent(event);
							needSave = true;
							break;
						} else if (!textLayer.isTouchedCancelButton(event) && !faceLayer.isTouchedCancelButton(event)) {
							masterDoodleActivity.tryCtrlBarFadeOut(2);
						}
					}
				}
				
				// Reached from the face-first branch and from any mode other than idle; in line
				// mode this sends the press to the line layer.
				dispacthEvent(event);
				needSave = true;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_MOVE:
				dispacthEvent(event);
				needSave = true;
				break;
			case MotionEvent.ACTION_UP:
				// 处理删除按钮事件
				double touchLengthCurrent = 0;
				// Straight-line distance between press and release; for example, a press at
				// (100,100) released at (103,104) has moved 5 pixels, and only a move under
				// DoodleConstant.MAX_IDEL_DISTANCE counts as a tap on a cancel button.
				touchLengthCurrent = Math.sqrt((Math.pow((touchDownPoint.x - event.getX()), 2)) + Math.pow((touchDownPoint.y - event.getY()), 2));
				if (touchLengthCurrent < DoodleConstant.MAX_IDEL_DISTANCE) {
					// The layer with the higher z-index is checked first again, so one tap cancels
					// at most one layer; the matching adapter's position is set to -1 before that
					// layer is cancelled.
					if (textLayer.getZIndex() > faceLayer.getZIndex()) {
						if (textLayer.isTouchedCancelButton(event)) {
							if (masterDoodleActivity != null && masterDoodleActivity.getCtrlTextAdapter() != null) {
								masterDoodleActivity.getCtrlTextAdapter().setPosition(-1); // 清除位置
							}
							textLayer.cancelLayer();
						} else if (faceLayer.isTouchedCancelButton(event)) {
							if (masterDoodleActivity != null && masterDoodleActivity.getCtrlFaceAdapter() != null) {
								masterDoodleActivity.getCtrlFaceAdapter().setPosition(-1); // 清除位置
							}
							faceLayer.cancelLayer();
						}
					} else {
						if (faceLayer.isTouchedCancelButton(event)) {
							if (masterDoodleActivity != null && masterDoodleActivity.getCtrlFaceAdapter() != null) {
								masterDoodleActivity.getCtrlFaceAdapter().setPosition(-1); // 清除位置
							}
							faceLayer.cancelLayer();
						} else if (textLayer.isTouchedCancelButton(event)) {
							if (masterDoodleActivity != null && masterDoodleActivity.getCtrlTextAdapter() != null) {
								masterDoodleActivity.getCtrlTextAdapter().setPosition(-1); // 清除位置
							}
							textLayer.cancelLayer();
						}
					}
				}
				
				// The release is dispatched before the mode resets, so the active layer still
				// receives it.
				dispacthEvent(event);
				if (touchMode != TOUCH_MODE_LINE) {
					touchMode = TOUCH_MODE_IDEL;
				}
				break;
			default:
				break;
			}
			
			// Every non-null event triggers a redraw and is consumed, including actions the switch
			// ignores.
			invalidate();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Only the layer for the current mode gets the event, after activeLayer has passed it to
	 * DoodleUtil.swapBiggestZIndex; in idle mode nothing is dispatched.
	 */
	private void dispacthEvent(MotionEvent event) {
		if (touchMode == TOUCH_MODE_LINE) {
			activeLayer(lineLayer);
			lineLayer.dealTouch(event);
		} else if (touchMode == TOUCH_MODE_TEXT) {
			activeLayer(textLayer);
			textLayer.dealTouch(event);
		} else if (touchMode == TOUCH_MODE_IMAGE) {
			activeLayer(faceLayer);
			faceLayer.dealTouch(event);
		}
	}

	public void update() {
		invalidate();
	}

	/**
	 * Null is ignored; otherwise the layer and the list go to DoodleUtil.swapBiggestZIndex, and
	 * the z-index comparisons in onTouchEvent read the result.
	 */
	public void activeLayer(DoodleBaseLayer layer) {
		if (layer != null) {
			DoodleUtil.swapBiggestZIndex(layer, layers);
		}
	}
	
	/**
	 * 设置表情图片
	 * @param face 表情图片
	 */
	public void setFace(Bitmap face) {
		// A null bitmap is ignored; otherwise the face layer is activated before the image is set,
		// and then the view redraws.
		if (face != null) {
			activeLayer(faceLayer);
			faceLayer.setFaceImage(face);
			update();
		}
	}
	
	/**
	 * 设置文字图片
	 * @param dst 背景
	 * @param text 字符串
	 */
	public void setTextImage(Bitmap dst, String text, DoodleImageUtil.TextImage textImage) {
		// Text that is empty or only whitespace is ignored, and so is a call with a null
		// textImage.
		if (!TextUtils.isEmpty(text) && text.trim().length() != 0 && textImage != null) {
			activeLayer(textLayer);
			textLayer.setTextImage(text, dst, textImage);
			update();
		}
	}
	
	/**
	 * 保存
	 * @return 图片地址
	 */
	public String saveCapture() {
		String bitmapPath = null;
		
		// Returns null without writing unless initDoodleCanvas has run and the result bitmap is
		// not yet recycled; because the bitmap is recycled at the end, a second call returns null.
		if (layers != null && needSave && !resultBitmap.isRecycled()) {
			Canvas canvas = new Canvas(resultBitmap);
			
			// Sets the anti-alias and bitmap-filter flags for all drawing on this canvas while the
			// layers draw.
			PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); // 画笔抗锯齿
			// 删除画笔的锯齿效果
			canvas.setDrawFilter(pfd); 
 
			for (DoodleBaseLayer layer : layers) {
				layer.save(canvas);
			}
			
			bitmapPath = PhotoUtils.getPhotoPath();
			int quality = 99;
			
			// JPEG quality drops as the bitmap's byte size grows; for example, 300,000 bytes is at
			// least 262144 and below 524288, which gives 93.
			long bitmapSize = BitmapUtils.getBitmapsize(resultBitmap);
			if (bitmapSize < 131072)  // 小于128k
				quality = 99;
			else if (bitmapSize < 262144)  // 大于128K（含）小于256k
				quality = 95;
			else if (bitmapSize < 524288)  // 大于256K（含）小于512k
				quality = 93;
			else if (bitmapSize < 1048576)  // 大于512K（含）小于1M
				quality = 89;
			else  // 大于1M（含）
				quality = 86;
			
			HttpDownloader.saveFile(resultBitmap, bitmapPath, Bitmap.CompressFormat.JPEG, quality);
			
			// Recycling frees the pixels once the file is written; any error it throws is ignored.
			try {
				if (!resultBitmap.isRecycled()) {
					resultBitmap.recycle();
				}
			} catch (Throwable e) { }
		}
		
		return bitmapPath;
	}
	
	public boolean isEdited() {
		boolean bRet = false;
		if (textLayer != null && faceLayer != null && lineLayer != null) {
			// True when the text or face layer is not in its cancel state or the line layer
			// reports an edit; false before initDoodleCanvas, while the layers are null.
			bRet =  !textLayer.isCancelState() || !faceLayer.isCancelState()|| lineLayer.isEdited();
		}
		return bRet;
	}
	
	public TextLayer getTextLayer() {
		return textLayer;
	}
	
	public FaceLayer getFaceLayer() {
		return faceLayer;
	}
	
	public LineLayer getLineLayer() {
		return lineLayer;
	}

	public void setTouchMode(int touchMode) {
		this.touchMode = touchMode;
	}
}
