package com.norveza.common;

import android.content.Context;
import android.provider.Settings;

import com.sq.sdk.version.ConfigVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Helpers of the engine: MD5, the device id, reading a stream. */
public class Util {

	public static String MD5(String s) {
		return CitysData.MD5(s);
	}

	/** The device id sent with logins: the Android id, or ConfigVersion.IMEI when there is none. */
	public static String getIMEI(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? ConfigVersion.IMEI : id;
	}

	/** All bytes of the stream, or null when is is null. */
	public static byte[] getBytes(InputStream is) throws IOException {
		if (is == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
