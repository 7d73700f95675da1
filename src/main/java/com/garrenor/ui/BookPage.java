package com.garrenor.ui;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.garrenor.yuexinba.BookChapterItem;
import com.norveza.common.FileCharsetDetector;

/**
 * The reader's engine for a TXT file: it maps the file, reads it in GBK or UTF-8, lays out one
 * page of lines for the screen, font size and line spacing, and draws it with the title, the
 * progress and the battery. Positions are byte offsets into the file.
 */
public class BookPage {

	/** Told on the main thread when GenerateChapter has found the chapters of a book. */
	public interface ChapterListListener {
		public void finished(String taskId, ArrayList<BookChapterItem> alls);
	}

	private static final String CHARSET_GBK = "GBK";
	private static final String CHARSET_UTF8 = "UTF-8";
	/** A chapter heading: 第…章/回/节/卷/集/部/篇, or "Chapter N". */
	private static final Pattern CHAPTER = Pattern.compile(
			"^\\s*(第[0-9０-９零〇一二三四五六七八九十百千万两]+[章回节卷集部篇]|chapter\\s*([0-9]+|[ivxlc]+)\\b)",
			Pattern.CASE_INSENSITIVE);

	private String filePath = null;
	private String fileName = null;
	private String title = null;
	private MappedByteBuffer m_mbBuf = null;
	private int m_mbBufLen = 0;
	private int m_mbBufBegin = 0;
	private int m_mbBufEnd = 0;
	private String m_strCharsetName = CHARSET_GBK;
	private Bitmap m_book_bg = null;
	private int m_fontSize = 20;
	private int m_lineSize = 10;
	private int m_textColor = Color.BLACK;
	private int m_backColor = 0xfff7efdc;
	private int mWidth;
	private int mHeight;
	private int marginWidth;
	private int infoSize;
	private int mVisibleWidth;
	private int mVisibleHeight;
	private int mLineCount;
	private boolean m_isfirstPage = false;
	private boolean m_islastPage = false;
	private ArrayList<String> m_lines = new ArrayList<String>();
	private Paint mPaint;
	private Paint mInfoPaint;
	private int batterylevel = -1;
	private boolean progressSelf = false;
	private String progressStr = null;
	private int preSize = 0;
	private int fileLength = 0;
	private ChapterListListener chapterListListener = null;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean destroyed = false;

	/** One laid-out line and the bytes [begin,end) it covers. */
	private static class Line {
		String text;
		int begin;
		int end;
	}

	public BookPage(int w, int h, String path, String name) {
		mWidth = w;
		mHeight = h;
		filePath = path;
		fileName = name;
		marginWidth = Math.max(8, w / 24);
		infoSize = Math.max(10, w / 30);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Align.LEFT);
		mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mInfoPaint.setTextAlign(Align.LEFT);
		mInfoPaint.setTextSize(infoSize);
		applyLayout();
	}

	/** Opens a file: next=true shows its first page, false its last page. */
	public boolean reOpenBook(String path, boolean next) throws IOException {
		File file = new File(path);
		if (!file.isFile()) {
			return false;
		}
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			long len = raf.length();
			m_mbBuf = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, len);
			m_mbBufLen = (int) len;
		} finally {
			raf.close();
		}
		filePath = path;
		m_strCharsetName = guessCharset(file);
		m_lines.clear();
		m_isfirstPage = false;
		m_islastPage = false;
		if (next) {
			m_mbBufBegin = 0;
			m_mbBufEnd = 0;
		} else {
			m_mbBufBegin = m_mbBufLen;
			pageUp();
			pageDown();
		}
		return true;
	}

	/** The detector's guess (a new one a call); GBK when it finds no UTF-8. */
	private static String guessCharset(File file) {
		String guess = null;
		try {
			guess = new FileCharsetDetector().guestFileEncoding(file);
		} catch (IOException e) {
		}
		return CHARSET_UTF8.equalsIgnoreCase(guess) ? CHARSET_UTF8 : CHARSET_GBK;
	}

	/** Toggles between GBK and UTF-8. */
	public void switchCharSet() {
		m_strCharsetName = CHARSET_GBK.equals(m_strCharsetName) ? CHARSET_UTF8 : CHARSET_GBK;
		m_lines.clear();
	}

	private byte byteAt(MappedByteBuffer buf, int i) {
		return buf.get(i);
	}

	/** The bytes [start,end) of the book. */
	private byte[] bytes(int start, int end) {
		byte[] b = new byte[end - start];
		for (int i = 0; i < b.length; i++) {
			b[i] = byteAt(m_mbBuf, start + i);
		}
		return b;
	}

	/** Bytes of the character that starts at i, in the given charset. */
	private static int charLen(byte[] b, int i, int end, boolean utf8) {
		int c = b[i] & 0xff;
		int n;
		if (utf8) {
			n = c < 0x80 ? 1 : c >= 0xf0 ? 4 : c >= 0xe0 ? 3 : c >= 0xc0 ? 2 : 1;
		} else {
			n = (c >= 0x81 && c <= 0xfe) ? 2 : 1;
		}
		return Math.min(n, end - i);
	}

	/** The offset just after the end of the paragraph that holds from. */
	private int paragraphEnd(int from) {
		int i = from;
		while (i < m_mbBufLen) {
			if (byteAt(m_mbBuf, i++) == 0x0a) {
				break;
			}
		}
		return i;
	}

	/** The start of the paragraph that holds the byte before end. */
	private int paragraphStart(int end) {
		int i = end - 1;
		if (i >= 0 && byteAt(m_mbBuf, i) == 0x0a) {
			i--;
		}
		while (i >= 0 && byteAt(m_mbBuf, i) != 0x0a) {
			i--;
		}
		return i + 1;
	}

	/** Lays out the bytes [start,end) as the text of one paragraph. */
	private ArrayList<Line> layout(int start, int end) {
		ArrayList<Line> lines = new ArrayList<Line>();
		byte[] b = bytes(start, end);
		boolean utf8 = CHARSET_UTF8.equals(m_strCharsetName);
		Charset cs = Charset.forName(m_strCharsetName);
		StringBuilder sb = new StringBuilder();
		int[] offs = new int[b.length * 2 + 1];
		int i = 0;
		while (i < b.length) {
			int n = charLen(b, i, b.length, utf8);
			if (n == 1 && (b[i] & 0xff) < 0x80) {
				char c = (char) b[i];
				if (c != '\r' && c != '\n') {
					offs[sb.length()] = start + i;
					sb.append(c);
				}
			} else {
				String s = new String(b, i, n, cs);
				for (int k = 0; k < s.length(); k++) {
					if (s.charAt(k) != '\ufeff') {
						offs[sb.length()] = start + i;
						sb.append(s.charAt(k));
					}
				}
			}
			i += n;
		}
		String text = sb.toString();
		if (text.length() == 0) {
			Line l = new Line();
			l.text = "";
			l.begin = start;
			l.end = end;
			lines.add(l);
			return lines;
		}
		int pos = 0;
		while (pos < text.length()) {
			int n = mPaint.breakText(text, pos, text.length(), true, mVisibleWidth, null);
			if (n <= 0) {
				n = 1;
			}
			if (pos + n < text.length() && Character.isHighSurrogate(text.charAt(pos + n - 1))) {
				n++;
			}
			Line l = new Line();
			l.text = text.substring(pos, pos + n);
			l.begin = offs[pos];
			pos += n;
			l.end = pos < text.length() ? offs[pos] : end;
			lines.add(l);
		}
		return lines;
	}

	/** Lays out the page that starts at m_mbBufBegin and sets m_mbBufEnd. */
	private void pageDown() {
		m_lines.clear();
		int pos = m_mbBufBegin;
		// Enough bytes for more than one page, so a long paragraph is not laid out whole.
		int cap = mLineCount * (mVisibleWidth * 2 / Math.max(1, m_fontSize) + 2) * 4 + 1024;
		while (m_lines.size() < mLineCount && pos < m_mbBufLen) {
			int end = Math.min(paragraphEnd(pos), pos + cap);
			ArrayList<Line> lines = layout(pos, end);
			for (Line l : lines) {
				if (m_lines.size() >= mLineCount) {
					break;
				}
				m_lines.add(l.text);
				pos = l.end;
			}
		}
		m_mbBufEnd = pos;
	}

	/** Moves m_mbBufBegin back by one page's lines. */
	private void pageUp() {
		ArrayList<Line> back = new ArrayList<Line>();
		int pos = m_mbBufBegin;
		while (back.size() < mLineCount && pos > 0) {
			int start = paragraphStart(pos);
			back.addAll(0, layout(start, pos));
			pos = start;
		}
		if (back.size() > mLineCount) {
			pos = back.get(back.size() - mLineCount).begin;
		}
		m_mbBufBegin = pos;
	}

	public void prePage() throws IOException {
		if (m_mbBufBegin <= 0) {
			m_mbBufBegin = 0;
			m_isfirstPage = true;
			return;
		}
		m_isfirstPage = false;
		pageUp();
		pageDown();
	}

	public void nextPage() throws IOException {
		if (m_lines.size() == 0) {
			pageDown();
		}
		if (m_mbBufEnd >= m_mbBufLen) {
			m_islastPage = true;
			return;
		}
		m_islastPage = false;
		m_mbBufBegin = m_mbBufEnd;
		pageDown();
	}

	public boolean isfirstPage() {
		return m_isfirstPage;
	}

	public boolean islastPage() {
		return m_islastPage;
	}

	/** Draws the current page: background, title, lines, progress and battery. */
	public void DrawPage(Canvas c) {
		if (c == null) {
			return;
		}
		if (m_lines.size() == 0 && m_mbBuf != null) {
			pageDown();
		}
		if (m_book_bg != null) {
			c.drawBitmap(m_book_bg, null, new Rect(0, 0, mWidth, mHeight), null);
		} else {
			c.drawColor(m_backColor);
		}
		mInfoPaint.setColor(m_textColor);
		String head = title != null ? title : fileName;
		if (head != null) {
			c.drawText(head, marginWidth, infoSize * 3 / 2, mInfoPaint);
		}
		int y = infoSize * 2;
		for (String line : m_lines) {
			y += m_fontSize;
			c.drawText(line, marginWidth, y, mPaint);
			y += m_lineSize;
		}
		int baseline = mHeight - infoSize / 2;
		String pro;
		if (progressSelf) {
			pro = (progressStr == null ? "0" : progressStr) + "%";
		} else {
			pro = new DecimalFormat("#0.0").format(getProgress() * 100) + "%";
		}
		c.drawText(pro, marginWidth, baseline, mInfoPaint);
		if (batterylevel >= 0) {
			// A battery outline, filled to the level, with the figure beside it.
			int bw = infoSize * 2;
			int bh = infoSize;
			int right = mWidth - marginWidth;
			int left = right - bw;
			int top = baseline - bh;
			Paint p = new Paint(mInfoPaint);
			p.setStyle(Paint.Style.STROKE);
			c.drawRect(left, top, right - bh / 4, baseline, p);
			p.setStyle(Paint.Style.FILL);
			c.drawRect(right - bh / 4, top + bh / 3, right, baseline - bh / 3, p);
			c.drawRect(left + 2, top + 2, left + 2 + (bw - bh / 4 - 4) * Math.min(100, batterylevel) / 100,
					baseline - 2, p);
			String level = batterylevel + "%";
			c.drawText(level, left - mInfoPaint.measureText(level) - infoSize / 2, baseline, mInfoPaint);
		}
	}

	/** The text of the current page, for reading aloud. */
	public String getPageText() {
		if (m_mbBuf == null) {
			return "";
		}
		if (m_lines.size() == 0) {
			pageDown();
		}
		StringBuilder sb = new StringBuilder();
		for (String line : m_lines) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	/** The first text from begin on, for a bookmark; null when there is none. */
	public String GetMarkTextFromBegin(int begin) {
		if (m_mbBuf == null || begin < 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int pos = begin;
		while (pos < m_mbBufLen && sb.length() < 30) {
			int end = Math.min(paragraphEnd(pos), pos + 256);
			StringBuilder para = new StringBuilder();
			for (Line l : layout(pos, end)) {
				para.append(l.text);
			}
			String t = para.toString().replace('\u3000', ' ').trim();
			if (t.length() > 0) {
				sb.append(sb.length() > 0 ? " " : "").append(t);
			}
			pos = end;
		}
		String text = sb.toString().trim();
		if (text.length() == 0) {
			return null;
		}
		return text.length() > 30 ? text.substring(0, 30) : text;
	}

	/** Fraction 0..1 of the book before this page; a book in numbered files counts them all. */
	public float getProgress() {
		if (fileLength > 0) {
			return Math.min(1f, (float) (preSize + m_mbBufBegin) / fileLength);
		}
		if (m_mbBufLen <= 0) {
			return 0;
		}
		return (float) m_mbBufBegin / m_mbBufLen;
	}

	/** Jumps to a percentage (0..100): to the start of the character at that place in the file. */
	public void setProgress(float percent) {
		if (m_mbBuf == null) {
			return;
		}
		long pos;
		if (fileLength > 0) {
			pos = (long) (percent / 100 * fileLength) - preSize;
		} else {
			pos = (long) (percent / 100 * m_mbBufLen);
		}
		pos = Math.max(0, Math.min(pos, m_mbBufLen));
		int p = (int) pos;
		if (p > 0 && p < m_mbBufLen) {
			p = charStart(p);
		}
		setM_mbBufBegin(p);
		if (p >= m_mbBufLen) {
			pageUp();
			pageDown();
		}
	}

	/** The start of the character that holds byte p, read in the charset from its paragraph's start. */
	private int charStart(int p) {
		int start = paragraphStart(p + 1);
		byte[] b = bytes(start, p + 1);
		boolean utf8 = CHARSET_UTF8.equals(m_strCharsetName);
		int i = 0;
		int n;
		while (i + (n = charLen(b, i, b.length, utf8)) < b.length) {
			i += n;
		}
		return start + i;
	}

	/**
	 * Finds the chapter headings in the background and tells the listener on the main thread.
	 */
	public void GenerateChapter(final String taskId) {
		final MappedByteBuffer buf = m_mbBuf;
		final int len = m_mbBufLen;
		final String charset = m_strCharsetName;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<BookChapterItem> alls = new ArrayList<BookChapterItem>();
				if (buf != null) {
					Charset cs = Charset.forName(charset);
					int pos = 0;
					while (pos < len && !destroyed) {
						int end = pos;
						while (end < len && buf.get(end) != 0x0a) {
							end++;
						}
						// Only short lines can be headings.
						if (end - pos <= 200) {
							byte[] b = new byte[end - pos];
							for (int i = 0; i < b.length; i++) {
								b[i] = buf.get(pos + i);
							}
							String line = new String(b, cs).replace("\ufeff", "").trim();
							if (line.length() > 0 && CHAPTER.matcher(line).find()) {
								alls.add(new BookChapterItem(line, pos));
							}
						}
						pos = end + 1;
					}
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!destroyed && chapterListListener != null) {
							chapterListListener.finished(taskId, alls);
						}
					}
				});
			}
		}).start();
	}

	public void setChapterListListener(ChapterListListener listener) {
		this.chapterListListener = listener;
	}

	/** Recomputes the text area and the lines a page holds. */
	private void applyLayout() {
		mPaint.setTextSize(m_fontSize);
		mPaint.setColor(m_textColor);
		mVisibleWidth = mWidth - marginWidth * 2;
		mVisibleHeight = mHeight - infoSize * 4;
		mLineCount = Math.max(1, (mVisibleHeight + m_lineSize) / (m_fontSize + m_lineSize));
		m_lines.clear();
	}

	public int getM_mbBufBegin() {
		return m_mbBufBegin;
	}

	public void setM_mbBufBegin(int begin) {
		m_mbBufBegin = Math.max(0, Math.min(begin, m_mbBufLen));
		m_isfirstPage = false;
		m_islastPage = false;
		m_lines.clear();
	}

	public int getM_fontSize() {
		return m_fontSize;
	}

	public void setM_fontSize(int size) {
		m_fontSize = Math.max(1, size);
		applyLayout();
	}

	public int getM_lineSize() {
		return m_lineSize;
	}

	public void setM_lineSize(int size) {
		m_lineSize = Math.max(0, size);
		applyLayout();
	}

	public void setM_textColor(int color) {
		m_textColor = color;
		mPaint.setColor(color);
	}

	public Bitmap getM_book_bg() {
		return m_book_bg;
	}

	public void setM_book_bg(Bitmap bg) {
		m_book_bg = bg;
	}

	public void setBatterylevel(int level) {
		batterylevel = level;
	}

	public boolean isProgressSelf() {
		return progressSelf;
	}

	public void setProgressSelf(boolean self) {
		progressSelf = self;
	}

	public String getProgressStr() {
		return progressStr;
	}

	public void setProgressStr(String str) {
		progressStr = str;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFileName(String name) {
		fileName = name;
	}

	/** Size of the numbered files before this one, for the progress of the whole book. */
	public void SetPreSize(int size) {
		preSize = size;
	}

	/** Size of the whole book when it is kept as numbered files. */
	public void SetFileLength(int length) {
		fileLength = length;
	}

	public void destroy() {
		destroyed = true;
		m_mbBuf = null;
		m_mbBufLen = 0;
		m_lines.clear();
		chapterListListener = null;
	}
}
