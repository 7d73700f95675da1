/*
 * Builds and caches the text styles and face images the doodle screen offers, parsed from two raw
 * JSON resources. Both public getters call checkInit, which uses double-checked locking on a
 * volatile flag so concurrent first callers run doInit only once. doInit reads each file as text
 * and maps each image file name to an R.drawable id by reflection. It keeps only entries whose ids
 * pass canUse. The getters return the static lists themselves.
 */
package com.tencent.qqlive.doodle.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;

import cn.zalratec.main.R;

import com.garrenor.yuexinba.YueApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoodleImageUtil {

	private static final String TAG = "DoodleImageUtil";

	private static final String CHARSET = "UTF-8";
	private static final String FILE_DOT = ".";
	private static final String DEFAULT_COLOR = "#000000";

	/**
	 * Cleared only after doInit returns; volatile makes that write visible to threads that then
	 * skip the lock.
	 */
	private static volatile boolean isNotInited = true;
	/**
	 * 字体图片数据
	 */
	private static final List<TextImage> textImages = new ArrayList<TextImage>();

	/**
	 * 表情图片数据
	 */
	private static final List<FaceImage> faceImages = new ArrayList<FaceImage>();

	public static List<FaceImage> getFaceImage() {
		checkInit();
		return faceImages;
	}

	public static List<TextImage> getTextImage() {
		checkInit();
		return textImages;
	}

	private static void checkInit() {
		if (isNotInited) {
			synchronized (DoodleImageUtil.class) {
				// The second check stops a thread that waited on the lock from parsing again and
				// appending duplicate entries.
				if (isNotInited) {
					doInit();
					isNotInited = false;
				}
			}
		}
	}

	private static void doInit() {
		// 解析字体图片数据
		textImages.add(new TextImage());
		// A default TextImage is already first in the list, so the text list is never empty even
		// when this file is empty or fails to parse.
		String text = readResourceFile(R.raw.doodle_text_images);
		// readResourceFile yields an empty string when the resource cannot be opened, and parsing
		// is then skipped.
		if (!TextUtils.isEmpty(text)) {
			try {
				JSONObject jsonObj = new JSONObject(text);
				if (jsonObj.has("TextArray")) {
					JSONArray textArray = jsonObj.getJSONArray("TextArray");
					JSONObject oj;
					int len = textArray.length();
					String imgName;
					for (int i = 0; i < len; i++) {
						TextImage ti = new TextImage();
						oj = textArray.getJSONObject(i);
						if (oj.has("shadow_color")) {
							// Color.parseColor throws IllegalArgumentException for a malformed
							// color; the catch below then ends the whole loop, keeping the entries
							// already added.
							ti.shadowColor = Color.parseColor(oj.optString(
									"shadow_color", DEFAULT_COLOR));
						}
						if (oj.has("stroke_color")) {
							ti.strokeColor = Color.parseColor(oj.optString(
									"stroke_color", DEFAULT_COLOR));
						}
						if (oj.has("text_color")) {
							ti.textColor = Color.parseColor(oj.optString(
									"text_color", DEFAULT_COLOR));
						}
						if (oj.has("needShadow")) {
							ti.needShadow = oj.optBoolean("needShadow", false);
						}
						if (oj.has("needStroke")) {
							ti.needStroke = oj.optBoolean("needStroke", false);
						}
						if (oj.has("thumb_img")) {
							imgName = oj.optString("thumb_img", "");
							if (!TextUtils.isEmpty(imgName)) {
							    // The extension is cut at the last dot, so "star.png" becomes
							    // "star", which must match a field name in R.drawable.
							    if(imgName.lastIndexOf(FILE_DOT)!=-1){
					                    imgName=imgName.substring(0, imgName.lastIndexOf(FILE_DOT));
					            }
								// A name with no matching field yields -1, which canUse refuses.
								ti.thumbImg = getResId(imgName, R.drawable.class);
							}

						}
						if (oj.has("origin_img")) {
							imgName = oj.optString("origin_img", "");
							if (!TextUtils.isEmpty(imgName)) {
							    if(imgName.lastIndexOf(FILE_DOT)!=-1){
	                                     imgName=imgName.substring(0, imgName.lastIndexOf(FILE_DOT));
	                                }
								ti.originImg = getResId(imgName, R.drawable.class);

							}

						}
						// canUse holds when either id is nonzero and neither is -1. thumbImg starts
						// at R.drawable.doodle_text_default.
						if (ti.canUse()) {
							textImages.add(ti);
						}
					}
				}
			} catch (JSONException e) {
				// A JSON error ends parsing of the text file only; the face file below is still
				// read.
				e.printStackTrace();

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		// 解析表情图片数据
		text = readResourceFile(R.raw.doodle_emoji_images);
		if (!TextUtils.isEmpty(text)) {
			try {
				JSONObject jsonObj = new JSONObject(text);
				if (jsonObj.has("ImageArray")) {
					JSONArray textArray = jsonObj.getJSONArray("ImageArray");
					JSONObject oj;
					int len = textArray.length();
					String imgName;
					for (int i = 0; i < len; i++) {
						// thumbImg starts at doodle_text_default, so an entry without thumb_img
						// keeps that thumbnail.
						FaceImage fi = new FaceImage();
						oj = textArray.getJSONObject(i);
						if (oj.has("thumb_img")) {
							imgName = oj.optString("thumb_img", "");
							if (!TextUtils.isEmpty(imgName)) {
							    if(imgName.lastIndexOf(FILE_DOT)!=-1){
                                         imgName=imgName.substring(0, imgName.lastIndexOf(FILE_DOT));
                                    }
								fi.thumbImg = getResId(imgName, R.drawable.class);
							}

						}
						if (oj.has("origin_img")) {
							imgName = oj.optString("origin_img", "");
							if (!TextUtils.isEmpty(imgName)) {
							    
							    if(imgName.lastIndexOf(FILE_DOT)!=-1){
                                     imgName=imgName.substring(0, imgName.lastIndexOf(FILE_DOT));
                                }
								fi.originImg = getResId(imgName, R.drawable.class);

							}

						}
						if (fi.canUse()) {
							faceImages.add(fi);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

	}

	private static String readResourceFile(int res) {
		Resources rs = YueApplication.getAppContext().getResources();
		InputStream in = null;
		BufferedReader br = null;
		// Each line is re-joined with "\n", so the text ends with a newline; after a read error,
		// whatever was read so far is returned.
		StringBuffer sb = new StringBuffer();
		try {
			in = rs.openRawResource(res);
			br = new BufferedReader(new InputStreamReader(in, CHARSET));
			String str;
			while ((str = br.readLine()) != null) {
				sb.append(str);
				sb.append("\n");
			}

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
			}
		}

		return sb.toString();
	}

	public static int getResId(String variableName, Class<?> c) {
		int resId = -1;
		try {
			Field idField = c.getDeclaredField(variableName);
			// getInt on a static field ignores its object argument, so passing the Field works; an
			// unknown name throws NoSuchFieldException, caught here, leaving -1.
			resId = idField.getInt(idField);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resId;
	}

	/**
	 * Inherits both ids and canUse from FaceImage and adds paint colors and stroke and shadow
	 * flags; these defaults stay whenever the JSON omits the key.
	 */
	public static class TextImage extends FaceImage {
		public boolean needStroke = true;
		public boolean needShadow = true;
		public int textColor = Color.parseColor("#ffea00");
		public int shadowColor = Color.parseColor("#000000");
		public int strokeColor = Color.parseColor("#000000");

	}

	public static class FaceImage {

		public int originImg = 0;
		public int thumbImg = R.drawable.doodle_text_default;

		public boolean canUse() {
			return originImg != -1 && thumbImg != -1 && (originImg != 0 || thumbImg != 0);
		}
	}
}
