/*
 * Decodes drawable resources into mutable bitmaps, optionally scaled, and allocates blank
 * ARGB_8888 bitmaps, reporting failures to a MasterDoodleActivity instead of throwing. Each method
 * catches RuntimeException, reported as 0, and OutOfMemoryError, reported as 1, and then reports 0
 * again whenever the result is still null, so a caught failure is reported twice and the caller
 * gets null. On Honeycomb and later the decoder is asked for a mutable bitmap directly; earlier
 * releases decode, make a mutable ARGB_8888 copy and recycle the intermediate. getInvertMatrix is
 * a separate helper that inverts a Matrix.
 */
package com.tencent.qqlive.doodle.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.garrenor.lib.AndroidUtils;
import com.tencent.qqlive.doodle.ui.MasterDoodleActivity;

public class BitmapUtil {

	private static final String TAG = "DoodleLog";

	public static Bitmap loadMutableBitmap(Context context, int resId,MasterDoodleActivity atomicError){
		Bitmap result = null;
		try{
			if(AndroidUtils.hasHoneycomb()){
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = true;
				result = BitmapFactory.decodeResource(context.getResources(), resId,options);
			}else{
				Bitmap temp = BitmapFactory.decodeResource(context.getResources(), resId);
				// The copy call with true yields the mutable bitmap, since options.inMutable is
				// only used on the Honeycomb path.
				result = temp.copy(Bitmap.Config.ARGB_8888, true);
				temp.recycle();
			}
		}catch(RuntimeException e){
			if(atomicError != null){
				atomicError.onException(0);
			}
		}catch(OutOfMemoryError e){
			if(atomicError != null){
				atomicError.onException(1);
			}
		}
		if(result == null && atomicError != null){
			atomicError.onException(0);
		}
		return result;
	}
	
	public static Bitmap createBitmap(int width,int height,MasterDoodleActivity atomicError){
		Bitmap result = null;
		try{
			result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}catch(RuntimeException e){
			if(atomicError != null){
				atomicError.onException(0);
			}
		}catch(OutOfMemoryError e){
			if(atomicError != null){
				atomicError.onException(1);
			}
		}
		if(result == null && atomicError!=null){
			atomicError.onException(0);
		}
		return result;
	}
	
	public static Bitmap loadMutableBitmap(Context context, int resId, int width,MasterDoodleActivity atomicError){
		Bitmap result = null;
		
		try{
			if(AndroidUtils.hasHoneycomb()){
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = true;
				Bitmap temp = BitmapFactory.decodeResource(context.getResources(), resId,options);
				
				// Keeps the aspect ratio in integer math, multiplying before dividing so
				// truncation happens once: a 300x200 resource at width 150 gives 200*150/300 =
				// 100.
				int height = temp.getHeight()*width/temp.getWidth();
				
				Bitmap scaled = Bitmap.createScaledBitmap(temp, width, height, true);
				temp.recycle();
				result = scaled;
			}else{
				Bitmap temp = BitmapFactory.decodeResource(context.getResources(), resId);
				
				int height = temp.getHeight()*width/temp.getWidth();
				Bitmap scaled = Bitmap.createScaledBitmap(temp, width, height, true);
				
				// createScaledBitmap can return its source unchanged when the size already
				// matches, and this check keeps that bitmap from being recycled before it is
				// copied.
				if(scaled != temp) temp.recycle();
				// The copy is the mutable result, so the scaled intermediate is recycled right
				// after.
				result = scaled.copy(Bitmap.Config.ARGB_8888, true);
				
				scaled.recycle();
			}
		}catch(RuntimeException e){
			if(atomicError != null){
				atomicError.onException(0);
			}
		}catch(OutOfMemoryError e){
			if(atomicError != null){
				atomicError.onException(1);
			}
		}
		
		if(result == null && atomicError != null){
			atomicError.onException(0);
		}
		
		return result;
	}
	
	/**
	 * Scales to exactly width by height, so the aspect ratio is not kept.
	 */
	public static Bitmap loadMutableBitmap(Context context, int resId, int width,int height,MasterDoodleActivity atomicError){
		Bitmap result = null;
		
		try{
			if(AndroidUtils.hasHoneycomb()){
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = true;
				Bitmap temp = BitmapFactory.decodeResource(context.getResources(), resId,options);
				
				Bitmap scaled = Bitmap.createScaledBitmap(temp, width, height, true);
				temp.recycle();
				result = scaled;
			}else{
				Bitmap temp = BitmapFactory.decodeResource(context.getResources(), resId);
				
				Bitmap scaled = Bitmap.createScaledBitmap(temp, width, height, true);
				if(scaled != temp) temp.recycle();
				result = scaled.copy(Bitmap.Config.ARGB_8888, true);
				
				scaled.recycle();
			}
		}catch(RuntimeException e){
			if(atomicError != null){
				atomicError.onException(0);
			}
		}catch(OutOfMemoryError e){
			if(atomicError != null){
				atomicError.onException(1);
			}
		}
		
		if(result == null && atomicError != null){
			atomicError.onException(0);
		}
		
		return result;
	}
	
    /**
     * 获得一个Matrix的逆
     * <p>Returns null if the inverse could not be computed.
     */
    public static Matrix getInvertMatrix(Matrix matrix) {
        Matrix invert = null;
        if (matrix == null) {
            return invert;
        }
        invert = new Matrix();
        // invert returns false for a singular matrix, such as a scale of 0, and null is then
        // returned just as for a null input.
        if (!matrix.invert(invert)) {
            invert = null;
        }
        return invert;
    }
	
	
}
