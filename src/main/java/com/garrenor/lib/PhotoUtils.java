/*
 * Builds Android intents for picking and cropping images, decodes bitmaps from streams or byte
 * arrays, and copies downloaded images into a gallery path. getSelectPicBitmap handles a picker
 * result: it uses the inline bitmap if one is present, and otherwise reads the content Uri through
 * readStream and decodes it with getPicFromBytes. saveBitmapToSD waits for ImageDownLoader to
 * report a loaded bitmap, copies the cached file on the thread pool, then calls fileScan so the
 * media store picks up the new file. The decode helpers swallow every Throwable and return null
 * instead of throwing.
 */
package com.garrenor.lib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.yuexinba.YueApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class PhotoUtils {
	
	/**
	 * Used as outputX and outputY in both crop intents; with the 1:1 aspect extras, it asks for a
	 * 512 by 512 square.
	 */
	private static int size = 512;
	
	/**
	 * The target path is wrapped as a file Uri in EXTRA_OUTPUT, alongside a JPEG output format.
	 */
	public static Intent getSelectAlbumIntent(String path) {
		Intent intentAlbum = new Intent(Intent.ACTION_GET_CONTENT);
		 intentAlbum.setType("image/*");
		 intentAlbum.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
		 intentAlbum.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());
		 return intentAlbum;
	}
	
	/**
	 * Passes the source image as a Bitmap in the "data" extra, whereas the Uri overload below sets
	 * it as the intent data; the crop extras are otherwise the same.
	 */
	public static Intent getCropImageIntent(Bitmap data,String path) {
	    Intent intent = new Intent("com.android.camera.action.CROP");
	    intent.setType("image/*");
	    intent.putExtra("data", data);
	    intent.putExtra("crop", "true");
	    intent.putExtra("aspectX", 1);
	    intent.putExtra("aspectY", 1);
	    intent.putExtra("outputX", size);
	    intent.putExtra("outputY", size);
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
	    intent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());
	    return intent;
	}
	
	public static Intent getCropImageIntent(Uri uri,String path) {
	    Intent intent = new Intent("com.android.camera.action.CROP");
	    intent.setDataAndType(uri, "image/*");
	    intent.putExtra("crop", "true");
	    intent.putExtra("aspectX", 1);
	    intent.putExtra("aspectY", 1);
	    intent.putExtra("outputX", size);
	    intent.putExtra("outputY", size);
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
	    intent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());
	    return intent;
	}
	
	/**
	 * Returns null for a null stream, a failed decode or any Throwable, including
	 * OutOfMemoryError. A null opts uses the default decode, and the stream is left open.
	 */
	public static Bitmap getPicFromInputStream(InputStream inStream, BitmapFactory.Options opts) {
		Bitmap ret = null;
		try {
			if(inStream != null) {
				if (opts != null) {
					ret = BitmapFactory.decodeStream(inStream, null, opts);
				} else {
					ret = BitmapFactory.decodeStream(inStream);
				}
			}
		}catch (java.lang.OutOfMemoryError e) {
		}catch(Throwable e) {
		}
		
		return ret;
	}
	
	/**
	 * Decodes the whole array with the same null handling as the stream variant; null bytes give
	 * null.
	 */
	public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {
		Bitmap ret = null;
		try {
			if(bytes != null) {
				if (opts != null) {
					ret = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
				} else {
					ret = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}
			}
    	}catch (java.lang.OutOfMemoryError e) {
    	} catch(Throwable e) {
		}
		
		return ret;
	}
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1. The finally block closes the
	 * input even when a read fails, and exceptions reach the caller.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {  
        byte[] buffer = new byte[1024];  
        int len = -1;  
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
        try {
            while ((len = inStream.read(buffer)) != -1) {  
                outStream.write(buffer, 0, len);  
            }  
            byte[] data = outStream.toByteArray();  
            outStream.close();  
            return data;  
        } finally {
            inStream.close();
        }
    } 
	
	/**
	 * Returns null on null data or any failure. When extra is non-empty, extra[0] receives the
	 * byte size of the content read from the Uri, so the caller can learn the file size.
	 */
	public static Bitmap getSelectPicBitmap(Intent data, int[] extra) {
		Bitmap photo = null;
		if (data != null) {
			try {
				photo = (Bitmap) data.getParcelableExtra("data");
				if(photo == null) {
					Uri originalUri = data.getData();
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					opts.inInputShareable = true;
					opts.inPurgeable = true;
					byte[] content = readStream(YueApplication.getAppContext().getContentResolver().openInputStream(Uri.parse(originalUri.toString())));
					// large images are decoded with a smaller pixel format
					if(content != null && content.length > 600*1024) {
						// The threshold is 600*1024 = 614400 bytes; RGB_565 stores 2 bytes per
						// pixel against 4 for ARGB_8888, halving the decoded size.
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
					}
					photo = PhotoUtils.getPicFromBytes(content, opts);
					if(extra != null && extra.length > 0) {
						extra[0] = content.length;
					}
				}
			}catch (java.lang.OutOfMemoryError e) { 
			}catch(Throwable e) {
			}
		}
		return photo;
	}
	
	/**
	 * The bitmap from the loader serves only as a success signal. The copy uses the file at
	 * FileUtils.getTempPath(url), runs off the callback thread, and a null url does nothing.
	 */
	public static void saveBitmapToSD(final String url) {
		if (url != null) {
			ImageDownLoader.getInstance().loadImage(url,
				new ImageDownLoader.OnImageLoaderListener() {

					@Override
					public void onImageLoader(Bitmap bitmap, String url) {
						if (bitmap != null) {
							ThreadPoolUtils.execute(new Runnable() {
								
								@Override
								public void run() {
									String originalPath = FileUtils.getTempPath(url);
									String path = AppUtils.getImagePath(url);
									AppUtils.copyFile(originalPath, path, false);
									fileScan(path);
								}
								
							});
						}
			
					}
				});
		}
	}
	
	public static void fileScan(String filePath) {
		if(!TextUtils.isEmpty(filePath)) {
			try {
				if(AndroidUtils.hasKitKat()) {
					MediaScannerConnection.scanFile(YueApplication.getAppContext(), new String[]{filePath}, null, null);
				} else {
					Uri data = Uri.parse("file://" + filePath);
					YueApplication.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
				}
			} catch (Throwable e) {
			}
		}
	}
	
	public static String getPhotoPath() {
		// The millisecond timestamp keeps names distinct unless two calls land in the same
		// millisecond.
		String path = FileUtils.getTempDir() + System.currentTimeMillis() + ".jpg";
		return path;
	}
}
