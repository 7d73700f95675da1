/*
 * Writes the multipart body by hand in a fixed order: the four text fields through writeField,
 * then the file part streamed in 8 KB chunks, then the closing delimiter; the status and reply are
 * read only after the body stream is closed.
 */
package com.garrenor.yuexinba.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Uploads a chat picture as a multipart POST: the file in the part "file", and the form fields
 * from, to, width, height. Returns the reply body (JSON with errCode and path), or null when the
 * upload fails or the server doesn't answer 200.
 */
public class SendPicUtils {
	/**
	 * 20 seconds, used for both the connect and the read timeout.
	 */
	private static final int TIME_OUT = 20 * 1000;
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	public static String uploadFile(File file, String url, String from, String to, int width, int height) {
		// A missing file returns null before any connection is opened.
		if (file == null || !file.exists()) {
			return null;
		}
		// A random UUID makes it unlikely that the boundary occurs inside the picture bytes; the
		// same string must appear in the header and in every delimiter.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "utf-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			writeField(out, boundary, "from", from);
			writeField(out, boundary, "to", to);
			writeField(out, boundary, "width", String.valueOf(width));
			writeField(out, boundary, "height", String.valueOf(height));

			StringBuilder sb = new StringBuilder();
			sb.append(PREFIX).append(boundary).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"")
					.append(LINE_END);
			sb.append("Content-Type: application/octet-stream").append(LINE_END);
			sb.append(LINE_END);
			out.write(sb.toString().getBytes("utf-8"));
			InputStream is = new FileInputStream(file);
			try {
				byte[] bytes = new byte[8192];
				int len;
				while ((len = is.read(bytes)) != -1) {
					out.write(bytes, 0, len);
				}
			} finally {
				// Closed in finally so the file handle is released even when writing to the
				// connection fails.
				is.close();
			}
			// The CRLF ends the file part; the delimiter with the trailing "--" ends the whole
			// body.
			out.write(LINE_END.getBytes("utf-8"));
			out.write((PREFIX + boundary + PREFIX + LINE_END).getBytes("utf-8"));
			out.flush();
			out.close();

			// Any status other than 200, including other 2xx codes, gives null.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream input = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = input.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			input.close();
			return bos.toString("utf-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Example: name "width" and value 480 give "--boundary", CRLF, the Content-Disposition line,
	 * an empty line, then "480" and CRLF; a null value is sent as an empty string.
	 */
	private static void writeField(DataOutputStream out, String boundary, String name, String value)
			throws java.io.IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(PREFIX).append(boundary).append(LINE_END);
		sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_END);
		sb.append(LINE_END);
		sb.append(value == null ? "" : value).append(LINE_END);
		out.write(sb.toString().getBytes("utf-8"));
	}
}
