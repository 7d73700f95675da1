/*
 * Loads bitmaps from app resources, local files, a temp-file copy of a URL or the network, and
 * keeps them in one LRU memory cache sized in bytes. On a miss, the asynchronous loads decode on a
 * lazily built fixed thread pool. They then post the listener callback through a Handler bound to
 * the thread that built the singleton, and store the result in the cache. Their return value is
 * only the bitmap already in the cache, or null. The static helpers tag an ImageView with the
 * requested id or URL and apply a late result only if the tag still matches, so a reused view does
 * not show an older request's image.
 */
package com.garrenor.image.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrenor.lib.AndroidUtils;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.HttpDownloader;
import com.garrenor.lib.Mlog;
import com.garrenor.yuexinba.YueApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownLoader {
    /**
     * Created lazily by getInstance; every static helper goes through it, so they all share one
     * cache and one pool.
     */
    private static ImageDownLoader instance;
    /**
     * Keys are URLs or file paths as given, or a resource id followed by "resId" (id 42 gives
     * "42resId"), so resource entries and URL entries never collide in this one cache.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * 内存缓存占最大内存的 1/imageSize
     */
    private int imageSize = 4;
    private ExecutorService mImageThreadPool = null;
    private Handler handler = null;
    private static final String TAG = "ImageDownLoader";

    public ImageDownLoader() {
        // The budget is a quarter of the heap limit in bytes, e.g. a 64 MB heap gives a 16 MB
        // cache; sizeOf must also report bytes for the units to match.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / imageSize);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Bytes per row times rows is the bitmap's pixel memory, so eviction tracks real
                // memory rather than the number of entries.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        // A Handler built with no Looper argument binds to the current thread's Looper, so
        // callbacks run on whichever thread first called getInstance, and construction throws on a
        // thread without a Looper.
        handler = new Handler();
    }

    public static ImageDownLoader getInstance() {
        if (instance == null) {
            instance = new ImageDownLoader();
        }
        return instance;
    }

    public void clearCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
            Mlog.i(TAG, "Memory cache cleared");
        }
    }

    /**
     * Double-checked creation keeps concurrent first calls from building two pools; the pool has 5
     * threads when AndroidUtils.hasHoneycomb() is true, otherwise 3.
     */
    ExecutorService getThreadPool() {
        if (mImageThreadPool == null) {
            synchronized (ExecutorService.class) {
                if (mImageThreadPool == null) {
                    // 为了下载图片更加的流畅，使用单独的线程池去下载图片
                    if (AndroidUtils.hasHoneycomb()) {
                        mImageThreadPool = Executors.newFixedThreadPool(5);
                    } else {
                        mImageThreadPool = Executors.newFixedThreadPool(3);
                    }
                }
            }
        }
        return mImageThreadPool;
    }

    /** 将图片加入到内存缓存 */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry is kept and the new bitmap is discarded, so the first bitmap stored
        // under a key stays until it is evicted or removed.
        if (getBitmapFromMemCache(key) == null) {
            if (bitmap != null) {
                mMemoryCache.put(key, bitmap);
            }
        }
    }

    /** 根据key来获取内存中的图片 */
    public Bitmap getBitmapFromMemCache(String key) {
        // Empty or null keys miss without touching the cache.
        return TextUtils.isEmpty(key) ? null : mMemoryCache.get(key);
    }

    /**
     * Synchronous: on a miss it decodes on the calling thread; any failure, including
     * OutOfMemoryError, is swallowed and yields null.
     */
    public Bitmap loadImage(final int resId) {
        String key = resId + "resId";
        Bitmap bitmap = getBitmapFromMemCache(key);
        if (bitmap == null) {
            try {
                bitmap = BitmapFactory.decodeResource(YueApplication
                        .getAppContext().getResources(), resId);
                if (bitmap != null) {
                    addBitmapToMemoryCache(key, bitmap);
                }
            } catch (Throwable e) {
            }
        }
        return bitmap;
    }

    public interface OnImageLoaderListener {
        void onImageLoader(Bitmap bitmap, String url);
    }

    /**
     * On a cache hit the listener is called right away on the calling thread; on a miss,
     * downloadImage calls it later from the handler's thread.
     */
    public void loadImage(final String url,
            final OnImageLoaderListener listener) {
        Bitmap bitmap = this.downloadImage(url, listener);
        if (bitmap != null && listener != null) {
            listener.onImageLoader(bitmap, url);
        }
    }

    public Bitmap sycLoadImage(final String url) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(url)) {
            bitmap = getBitmapFromMemCache(url);
            if (bitmap == null && !TextUtils.isEmpty(url)) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving memory
                // for images that need no alpha.
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                opt.inInputShareable = true;
                opt.inPurgeable = true;
                // 是否是在线图片
                if (url.startsWith("http://")) {
                    try {
                        String path = FileUtils.getTempPath(url);
                        if (!TextUtils.isEmpty(path)
                                && FileUtils.isFileExist(path)) {
                            bitmap = BitmapFactory
                                    .decodeFile(path, opt);
                        }
                    } catch (OutOfMemoryError e) {
                    }
                    // Reached when no temp copy exists, or when decoding it ran out of memory and
                    // left bitmap null, so the image is fetched over the network instead.
                    if (bitmap == null) {
                        bitmap = HttpDownloader.DownloadImage(url);
                    }
                } else {
                    if (FileUtils.isFileExist(url)) {
                        try {
                            bitmap = BitmapFactory
                                    .decodeFile(url, opt);
                        } catch (Throwable e) {
                        }
                    }
                }
                if (bitmap != null) {
                    addBitmapToMemoryCache(url, bitmap);
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns a cached bitmap at once, and in that case the listener is not called. On a miss it
     * returns null, decodes on the pool and calls the listener later, passing the id as a decimal
     * string in the url argument. A resId of 0 returns null and starts no work.
     */
    public Bitmap downloadResImage(final int resId,
            final OnImageLoaderListener listener) {
        Bitmap bitmap = null;
        if (resId != 0) {
            final String key = resId + "resId";
            bitmap = getBitmapFromMemCache(key);
            if (bitmap == null) {
                getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap = BitmapFactory
                                .decodeResource(YueApplication.getAppContext()
                                        .getResources(), resId);
                        if (bitmap != null) {
                            // The callback is posted before the bitmap is cached, so it may run
                            // before or after the cache holds the entry.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onImageLoader(bitmap, resId
                                                + "");
                                    }
                                }
                            });
                            addBitmapToMemoryCache(key, bitmap);
                        }
                    }
                });
            }
        }
        return bitmap;
    }

    /**
     * Returns null for an empty URL and on a cache miss; the real result then arrives only through
     * the listener. http and https URLs try the temp-file copy first and then the network.
     * Anything else is treated as a local path, and if that file is missing the listener is never
     * called.
     */
    public Bitmap downloadImage(final String url,
            final OnImageLoaderListener listener) {
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        bitmap = getBitmapFromMemCache(url);
        if (bitmap == null) {
            getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        String path = FileUtils
                                .getTempPath(url);
                        if (!TextUtils.isEmpty(path)
                                && FileUtils.isFileExist(path)) {
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inPreferredConfig = Bitmap.Config.RGB_565;
                            opt.inInputShareable = true;
                            opt.inPurgeable = true;
                            try {
                                final Bitmap bitmap = BitmapFactory
                                        .decodeFile(FileUtils.getTempPath(url),
                                                opt);
                                if (bitmap != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onImageLoader(bitmap, url);
                                            }
                                        }
                                    });
                                    addBitmapToMemoryCache(url, bitmap);
                                    // Returning here skips the network download once the temp copy
                                    // has decoded.
                                    return;
                                }
                            } catch (Throwable e) {
                            }
                        }
                        final Bitmap bitmap = HttpDownloader
                                .DownloadImage(url);
                        // Posted with whatever DownloadImage returned, so the listener can receive
                        // null here; addBitmapToMemoryCache below ignores a null bitmap.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onImageLoader(bitmap, url);
                                }
                            }
                        });
                        addBitmapToMemoryCache(url, bitmap);
                    } else {
                        if (FileUtils.isFileExist(url)) {
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inPreferredConfig = Bitmap.Config.RGB_565;
                            opt.inInputShareable = true;
                            opt.inPurgeable = true;
                            // A decode failure here is swallowed and the listener is not called.
                            try {
                                final Bitmap bitmap = BitmapFactory
                                        .decodeFile(url, opt);
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onImageLoader(bitmap, url);
                                        }
                                    }
                                });
                                addBitmapToMemoryCache(url, bitmap);
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
            });
        }
        return bitmap;
    }

    /**
     * Interrupts running loads and drops the pool; the next getThreadPool call builds a fresh one,
     * so loading still works afterwards.
     */
    public synchronized void cancelTask() {
        if (mImageThreadPool != null) {
            mImageThreadPool.shutdownNow();
            mImageThreadPool = null;
        }
    }

    /**
     * The tag is set to the id's decimal string before loading. The callback compares against it,
     * so if the view was re-tagged for another request meanwhile, the late bitmap is dropped. A
     * cache hit is applied directly below.
     */
    public static void loadImage(final int resId, final ImageView imageView) {
        if (resId != 0 && imageView != null) {
            imageView.setTag(resId + "");
            Bitmap bitmap = ImageDownLoader.getInstance().downloadResImage(
                    resId, new OnImageLoaderListener() {

                        @Override
                        public void onImageLoader(Bitmap bitmap, String url) {
                            if (String.valueOf(resId)
                                    .equals(imageView.getTag())) {
                                if (bitmap != null) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        }
                    });
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    public static void loadImage(String url) {
        loadImage(url, null, 0);
    }

    public static void loadImage(String url, final ImageView imageView,
            int defaultSrcId) {
        loadImage(url, imageView, null, 0, defaultSrcId, 0, 0);
    }

    public static void loadImage(final String url, final ImageView imageView,
            final ViewGroup.LayoutParams params, final int fillWidth, int defaultSrcId,
            final int viewWidth, final int viewHeight) {
        if (imageView == null || url == null) {
            return;
        }
        imageView.setTag(url);
        // The URL was stored as the view's tag just above, and the callback applies the bitmap
        // only while the view still carries this request's URL, so a view reused for another URL
        // keeps its newer image.
        Bitmap bitmap = ImageDownLoader.getInstance().downloadImage(url,
                new OnImageLoaderListener() {

                    @Override
                    public void onImageLoader(Bitmap bitmap, String u_rl) {
                        if (imageView.getTag() == u_rl) {
                            ImageViewHelper.setImageData(bitmap, imageView,
                                    params, fillWidth);
                        }
                    }
                });
        // On a miss the default resource is decoded synchronously and shown as a placeholder until
        // the callback replaces it; a defaultSrcId of 0 leaves the view unchanged.
        if (bitmap != null) {
            ImageViewHelper.setImageData(bitmap, imageView, params, fillWidth);
        } else if (imageView != null && defaultSrcId != 0) {
            try {
                bitmap = ImageDownLoader.getInstance().loadImage(defaultSrcId);
                if (bitmap != null) {
                    ImageViewHelper.setImageData(bitmap, imageView, params,
                            fillWidth);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * The bitmap is recycled before it is removed, and a recycled bitmap cannot be drawn, so any
     * view still showing it must be given another bitmap first. Empty keys skip the removal.
     */
    public void removeBitmapFromCache(String cachedFileUrl) {
        Bitmap bitmap = this.getBitmapFromMemCache(cachedFileUrl);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (!TextUtils.isEmpty(cachedFileUrl)) {
            this.mMemoryCache.remove(cachedFileUrl);
        }
    }

}
