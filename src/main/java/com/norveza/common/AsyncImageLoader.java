/*
 * Loads images from URLs through two cache levels: soft references in a per-instance map, and one
 * file per image on external storage. loadDrawable answers from memory at once. Otherwise it
 * returns null and starts a thread that runs loadImageFromUrl, stores a non-null result and posts
 * it through a Handler to the callback. loadImageFromUrl picks a folder by cover and either reads
 * a cached file or downloads one. It decodes straight from the network when storage is not mounted
 * or the folder cannot be made.
 */
package com.norveza.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.norveza.refactoring.http.HttpManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class AsyncImageLoader {
	/**
	 * Keyed by image URL; soft references let the collector drop drawables under memory pressure,
	 * and each access is synchronized on the map because loader threads write to it.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	
	/**
	 * 图像加载完成后的回调
	 */
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/**
	 * cover picks the cache folder: 0 covers, 1 book-index covers, 2 loading pictures, and any
	 * other value covers. Returns null for a null or empty url and after any caught failure.
	 */
	public static final Drawable loadImageFromUrl(String url, int cover,
			Context context) {
		Drawable d = null;
		// 以防引起崩溃
		try {
			if (null == url || "".equals(url))
				return d;
			if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
					.getExternalStorageState())) {
				File dir;
				if (0 == cover) {
					dir = new File(Config.DEFAULT_COVER_PATH);
				} else if (1 == cover) {
					dir = new File(Config.DEFAULT_BOOKINDEXCOVER_PATH);
				} else if (2 == cover) {
					dir = new File(Config.DEFAULT_LOADINGPIC_PATH);
				} else {
					dir = new File(Config.DEFAULT_COVER_PATH);
				}

				if (!dir.exists()) {
					// Without a usable folder the image is decoded directly from the URL stream
					// and nothing is written to disk.
					if (!dir.mkdirs()) {
						InputStream bitmapIs = null;
						try {
							bitmapIs = (InputStream) new URL(url).getContent();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							d = Drawable.createFromStream(bitmapIs, "src");
						} finally {
							closeQuietly(bitmapIs);
						}
						return d;
					}
				}
				// 获得缓存文件名称
				String cacheFileName = url.substring(url.lastIndexOf("/") + 1,
						url.lastIndexOf("."));
				// 获得指定的缓存文件夹中查找是否存在缓存图片
				File cacheFile = new File(dir, cacheFileName);
				if (cacheFile.exists()) {
					d = Drawable.createFromPath(cacheFile.getAbsolutePath());
					return d;
				} else {
					// The download is written to a _bak file and renamed only after the full copy,
					// so a broken transfer never leaves a file the exists() check would take as
					// complete.
					File tmpFile = new File(dir, cacheFileName + "_bak");
					InputStream is = null;
					FileOutputStream fileOutput = null;
					try {
						URL u = new URL(url);
						URLConnection con = HttpManager.getHttpURLConnectionFromURL(u, context);
						is = con.getInputStream();
						fileOutput = new FileOutputStream(
								tmpFile);
						byte[] buf = new byte[1024];
						int readcnt;
						while (true) {
							readcnt = is.read(buf);
							if (-1 == readcnt)
								break;
							fileOutput.write(buf, 0, readcnt);
						}
						fileOutput.flush();
						is.close();
						fileOutput.close();
						File file = new File(dir, cacheFileName);
						tmpFile.renameTo(file);
						d = Drawable.createFromPath(file.getAbsolutePath());
						return d;
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						if (null != tmpFile)
							try {
								// Removes the partial temp file; the method then falls through and
								// returns null.
								tmpFile.delete();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						e.printStackTrace();
					} finally {
						// On success both streams were already closed before the rename; these
						// calls cover the failure paths and skip null.
						closeQuietly(is);
						closeQuietly(fileOutput);
					}
				}
			} else {
				InputStream bitmapIs = null;
				try {
					bitmapIs = (InputStream) new URL(url).getContent();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					d = Drawable.createFromStream(bitmapIs, "src");
				} finally {
					closeQuietly(bitmapIs);
				}
				return d;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Null is ignored and a close failure is only printed, so cleanup never throws.
	 */
	private static void closeQuietly(Closeable c) {
		if (null == c)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback, final int cover, final Context context) {
		// A hit with a live reference returns at once, with no thread or callback; a cleared
		// reference falls through to a reload.
		synchronized (imageCache) {
			if (imageCache.containsKey(imageUrl)) {
				SoftReference<Drawable> softReference = imageCache.get(imageUrl);
				Drawable drawable = null;
				try {
					drawable = softReference.get();
				} catch (Exception e) {
				}
				if (drawable != null) {
					return drawable;
				}
			}
		}

		// The no-argument Handler binds to the calling thread's Looper, so imageLoaded runs on
		// that thread, which must have one.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (imageCallback != null)
					imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = AsyncImageLoader.loadImageFromUrl(imageUrl,
						cover, context);
				// A null result is neither cached nor reported, so the callback never fires for a
				// failed load.
				if (drawable != null) {
					synchronized (imageCache) {
						imageCache
								.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				}
			}
		}.start();
		// Null means the image is pending. Each miss starts its own thread, even for a URL already
		// being fetched.
		return null;
	}
}
