package com.norveza.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

public class FileCharsetDetector {
	private boolean found = false;
	private String encoding = null;

	public FileCharsetDetector() {
	}

	private String geestFileEncoding(File file, nsDetector det)
			throws FileNotFoundException, IOException {
		// Each call starts afresh, so a reused detector does not return the previous file's answer.
		found = false;
		encoding = null;
		// Register an observer for detection.
		// The Notify() will be called when a matching charset is found.
		det.Init(new nsICharsetDetectionObserver() {
			public void Notify(String charset) {
				found = true;
				encoding = charset;
			}
		});

		BufferedInputStream imp =
			new BufferedInputStream(new FileInputStream(file));
		byte[] buf = new byte[1024];
		boolean done = false;
		boolean isAscii = true;

		int len;
		while ((len = imp.read(buf, 0, buf.length)) != -1) {
			// Check if the stream is only ascii.
			if (isAscii)
				isAscii = det.isAscii(buf, len);
			// DoIt if non-ascii and not done yet.
			if (!isAscii && !done)
				done = det.DoIt(buf, len, false);
		}
		det.DataEnd();
		if (isAscii) {
			encoding = "ASCII";
			found = true;
		}
		imp.close();
		if (!found) {
			String prob[] = det.getProbableCharsets();
			if (prob.length > 0) {
				// Nothing was confirmed. The probable list is in no useful order (short GBK and Big5
				// text list UTF-16LE first), so GBK, the fallback for Chinese text, is used.
				encoding = "GBK";
			} else {
				return null;
			}
		}
		return encoding;
	}

	public String guestFileEncoding(File file) throws FileNotFoundException,
	IOException {
		nsDetector det =
			new nsDetector();
		return geestFileEncoding(file, det);
	}

	public String guestFileEncoding(File file, int language)
	throws FileNotFoundException, IOException {
		nsDetector det = new nsDetector(language);
		return geestFileEncoding(file, det);
	}

	public String guestFileEncoding(String fileName)
			throws FileNotFoundException, IOException {
		File file = new File(fileName);
		return guestFileEncoding(file);
	}

	public String guestFileEncoding(String fileName, int language)
			throws FileNotFoundException, IOException {
		File file = new File(fileName);
		return guestFileEncoding(file, language);
	}

	public static void main(String[] args) throws Exception {
	}
}
