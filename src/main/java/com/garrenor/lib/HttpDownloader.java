/*
 * Fetches text files and images over HttpURLConnection and writes them to local paths from
 * FileUtils, which also maps each image URL to a cache file. loadImageFromUrl tries that cache
 * file first and falls back to DownloadImage. DownloadImage decodes the response bytes and, when
 * decoding succeeds, stores those same bytes at the cache path so the next load is served from
 * disk. The saveFile overloads compress a Bitmap to a file, and downTextFile is the only instance
 * method.
 */
package com.garrenor.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {
	private URL url = null;

	/**
	 * Returns 1 without any network access when filePath already exists, 0 after writing the
	 * response to that file, and -1 when the stream or written file is null or any exception
	 * occurs; MyDownloadTxtFile treats only -1 as failure.
	 */
	public int downTextFile(String urlStr, String filePath) {
		InputStream inputStream = null;

		File resultFile = null;
		try {
			if (FileUtils.isFileExist(filePath))
				return 1;
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(30000);
			urlConn.setReadTimeout(30000);
			inputStream = urlConn.getInputStream();
			if (inputStream != null) {
				resultFile = FileUtils.write2SDTextFromInput(filePath,
						inputStream);
			} else {
				return -1;
			}
			if (resultFile == null) {
				return -1;
			} else {
				return 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static Bitmap DownloadImage(String url) {
		Bitmap bitmap = null;
		try {
			URL myFileUrl = null;
			try {
				myFileUrl = new URL(url);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			HttpURLConnection conn = null;
			InputStream is = null;
			try {
				conn = (HttpURLConnection) myFileUrl.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(10000);
				conn.setDoInput(true);
				conn.connect();
				is = conn.getInputStream();
				// getContentLength is -1 when the server sends no length, so such responses skip
				// decoding and the method returns null.
				int length = (int) conn.getContentLength();
				if (length >= 0) {
					byte[] imgData = new byte[length];
					int readLen = 0;
					int destPos = 0;
					// read may return fewer bytes than asked, so this keeps filling from destPos
					// until length bytes arrive or the stream ends, e.g. 5000 read as 4096 then
					// 904.
					while (destPos < length
							&& (readLen = is.read(imgData, destPos, length - destPos)) > 0) {
						destPos += readLen;
					}
					try {

						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						opt.inInputShareable = true;
						opt.inPurgeable = true;
						// Bodies over 1 MiB (1048576 bytes) are decoded as ARGB_4444 instead of
						// RGB_565.
						if (length > 1024 * 1024) {
							opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
						}
						bitmap = BitmapFactory.decodeByteArray(imgData, 0,
								imgData.length, opt);
					} catch (OutOfMemoryError e) {
						System.gc();
					}
					if (bitmap != null) {
						File dirFile = new File(FileUtils.getTempPath(url));
						// Writes only when no cache file exists yet, so an existing copy is kept;
						// a write error deletes the partial file and the rethrow makes the method
						// return null.
						if (!dirFile.exists() && dirFile.createNewFile()) {
							BufferedOutputStream bos1 = new BufferedOutputStream(
									new FileOutputStream(dirFile));
							try {
								bos1.write(imgData);
								bos1.flush();
							} catch (IOException e) {
								dirFile.delete();
								throw e;
							} finally {
								bos1.close();
							}
						}
					}
				}
			} catch (Exception e) {
				bitmap = null;
			}
			try {
				if (is != null) {
					is.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
			}
		} catch (Error e) {

		}

		return bitmap;
	}

	public static Bitmap loadImageFromUrl(String url) {
		Bitmap bitmap = null;

		if (TextUtils.isEmpty(url)) {
			return bitmap;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inInputShareable = true;
		opt.inPurgeable = true;
		try {
			// A missing or undecodable cache file gives null here and triggers the download below;
			// an OutOfMemoryError returns null without downloading.
			bitmap = BitmapFactory.decodeFile(FileUtils.getTempPath(url), opt);
		} catch (OutOfMemoryError e) {
			System.gc();
			return bitmap;
		}
		if (bitmap == null) {
			bitmap = DownloadImage(url);
		}

		return bitmap;

	}

	public static void saveFile(Bitmap bm, String path, int quality) {
		saveFile(bm, path, Bitmap.CompressFormat.JPEG, quality);
	}

	public static void saveFile(Bitmap bm, String path,
			Bitmap.CompressFormat compressFormat, int quality) {
		if (bm == null) {
			return;
		}
		// Only the upper bound is clamped; negative values reach compress unchanged.
		if (quality > 100) {
			quality = 100;
		}
		File myCaptureFile = new File(path);
		BufferedOutputStream bos;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			bm.compress(compressFormat, quality, bos);
			bos.flush();
			bos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if (myCaptureFile != null) {
				myCaptureFile.delete();
			}
		}

	}

}
