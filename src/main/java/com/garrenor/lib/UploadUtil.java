/*
 * Builds the multipart body by hand: a precomputed head, the file's bytes streamed in 4 KB blocks,
 * then a closing tail. Progress is kept in one static percentage shared by all calls, which
 * another thread can poll while the upload runs.
 */
package com.garrenor.lib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Uploads one file as a multipart/form-data POST: the part "file" and the form field "account".
 */
public class UploadUtil {
	private static final String TAG = "UploadUtil";
	private static final int TIME_OUT = 30 * 1000;
	private static final String CHARSET = "UTF-8";
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	/** Percentage (0 to 100) of the current upload's bytes that have been sent. */
	private static volatile int sendedPercentage = 0;

	public static int getSendedPercentage() {
		return sendedPercentage;
	}

	/**
	 * Returns the server's reply, or null when the file is missing, the upload fails or the
	 * server does not answer 200.
	 */
	public static String uploadFile(File file, String requestURL, String account) {
		// Reset first, so a poller sees 0 even when the file turns out to be missing.
		sendedPercentage = 0;
		if (file == null || !file.exists()) {
			return null;
		}
		// A random UUID as boundary makes it very unlikely that the file's bytes contain it.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		InputStream fileIn = null;
		try {
			byte[] head = (PREFIX + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"account\"" + LINE_END + LINE_END
					+ (account == null ? "" : account) + LINE_END
					+ PREFIX + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
					+ "\"" + LINE_END
					+ "Content-Type: application/octet-stream" + LINE_END + LINE_END)
					.getBytes(CHARSET);
			byte[] tail = (LINE_END + PREFIX + boundary + PREFIX + LINE_END).getBytes(CHARSET);
			// The exact body size that fixed-length streaming needs; e.g. a 200-byte head, a
			// 10,000-byte file and a 44-byte tail give 10,244.
			long total = head.length + file.length() + tail.length;

			conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The body is streamed rather than buffered, and the count must match total exactly;
			// writing more or fewer bytes makes the upload fail.
			conn.setFixedLengthStreamingMode(total);

			OutputStream out = conn.getOutputStream();
			long sent = 0;
			out.write(head);
			sent += head.length;
			fileIn = new FileInputStream(file);
			byte[] buf = new byte[4096];
			int len;
			while ((len = fileIn.read(buf)) != -1) {
				out.write(buf, 0, len);
				sent += len;
				// Head and file bytes count against total, so the value stays below 100 until the
				// tail goes out; e.g. 5,200 of 10,244 sent gives 50.
				sendedPercentage = (int) (sent * 100 / total);
			}
			out.write(tail);
			out.flush();
			out.close();
			// Reaches 100 once the whole body has been written, before the response is read.
			sendedPercentage = 100;

			// A non-200 reply returns null just like a failure, so callers cannot tell the two
			// apart.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Mlog.e(TAG, "upload response " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((len = in.read(buf)) != -1) {
				body.write(buf, 0, len);
			}
			in.close();
			return body.toString(CHARSET);
		} catch (Exception e) {
			Mlog.e(TAG, "upload failed: " + e);
			return null;
		} finally {
			try {
				if (fileIn != null) fileIn.close();
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
