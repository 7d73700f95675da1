/*
 * Image helpers: drawing a title onto a default cover bitmap, writing a bitmap as JPEG, and
 * building paths under external storage, or under the app cache directory when external storage is
 * not mounted. createScreenShotPath builds on getScreenShotdir, which builds on getPathBySuffix,
 * and creates the directory before naming a file in it.
 */
package com.garrenor.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.text.TextUtils;

import cn.zalratec.main.R;

import com.garrenor.yuexinba.YueApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	/**
	 * The name is wrapped into lines of nSize characters, the count that fits in width minus 18 px
	 * at 15 dp; e.g. 20 characters with nSize 8 give lines of 8, 8 and 4. Lines are 20 dp apart,
	 * and the block starts 10 px above centre per line. Each character short of 7 per line adds 9
	 * px of indent, so nSize 5 gives xoffset 28. Any failure returns the bitmap as far as it got,
	 * or null.
	 */
	public static Bitmap generalCover(String name) {
		Bitmap bitmap = null;

		try {
			// Decoded resources are immutable, so a mutable ARGB_8888 copy is made for the Canvas
			// to draw on.
			bitmap = BitmapFactory.decodeResource(
					YueApplication.getAppContext().getResources(),
					R.drawable.bg_book_default_empty).copy(Bitmap.Config.ARGB_8888, true);

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			Canvas c = new Canvas(bitmap);

			Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setTextAlign(Paint.Align.LEFT);
			mPaint.setTextSize(AppUtils.dip2px(
					YueApplication.getAppContext(), 15));
			mPaint.setColor(YueApplication.getAppContext().getResources()
					.getColor(R.color.black_normal));

			String ww = name;
			int nSize = mPaint.breakText(name, true, width - 18, null);
			int lines = (int) Math.ceil((double) ww.length() / (double) nSize);

			int xoffset = 10;
			if (nSize < 7) {
				xoffset += (7 - nSize) * 9;
			}
			int yoffset = height / 2 - lines * 10;
			for (int i = 0; i < lines; i++) {
				int start = i * nSize;
				int end = start + nSize;
				if (end > ww.length()) {
					end = ww.length();
				}
				c.drawText(ww.substring(start, end), xoffset, yoffset
						+ AppUtils.dip2px(
								YueApplication.getAppContext(), 20) * i, mPaint);
			}
		} catch (Throwable e) {
		}
		return bitmap;
	}

	/**
	 * Returns true when opening the file and compressing throw nothing. A non-null bitmap is
	 * recycled on every path, so callers must not use it afterwards.
	 */
	public static boolean saveBitmapFile(Bitmap bm, String path, int quality) {
		boolean ret = false;
		if (bm != null) {
			if (quality > 100) {
				quality = 100;
			}
			File myCaptureFile = new File(path);
			BufferedOutputStream bos = null;
			
			try {
				bos = new BufferedOutputStream(
						new FileOutputStream(myCaptureFile));
				bm.compress(Bitmap.CompressFormat.JPEG, quality, bos);
				ret = true;
			} catch (FileNotFoundException e) {
				ret = false;
			} catch (Exception e) {
				ret = false;
				if (myCaptureFile != null) {
					myCaptureFile.delete();
				}
			} finally {
				if (bos != null) {
					try {
						bos.flush();
						bos.close();
					} catch (IOException ie) {
					}
				}
				try {
					if (!bm.isRecycled()) {
						bm.recycle();
					}
				} catch (Throwable the) {
				}
			}
		}
		return ret;
	}

	public static String getPathBySuffix(String suffix) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory() + File.separator + suffix;
		} else {
			return YueApplication.getAppContext().getCacheDir()
					.getAbsolutePath()
					+ File.separator + suffix;
		}
	}

	public static String getScreenShotdir() {
		return getPathBySuffix(Config.appName + File.separator + "updateCover"
				+ File.separator);
	}

	public static String createScreenShotPath(Context context, String bookid) {

		// 获取路径
		String screen_shotdir = getScreenShotdir();

		if (!TextUtils.isEmpty(screen_shotdir)) {
			File dirFile = new File(screen_shotdir);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
		}

		// 格式：<bookid>shot<时间戳>.jpg
		return screen_shotdir + bookid + "shot"
				+ System.currentTimeMillis() + ".jpg";
	}

}
