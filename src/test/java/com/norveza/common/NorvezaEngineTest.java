/*
 * Exercises the reading engine: encoding detection, decoding of the bag layout, chapter loading
 * with prefetch through BookContentPageCache, and page layout and drawing through
 * BookContentPageModel. Files live in a TemporaryFolder that JUnit empties after each test. reader
 * swaps BookContent's page view for one whose picture records every drawText string, so drawing
 * can be checked as text.
 */
package com.norveza.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;

import com.garrenor.yuexinba.AppHarness;
import com.norveza.app.BookContentLocalApp_TXT;
import com.norveza.beans.BookContentInfo;
import com.norveza.beans.BookContentLineInfo;
import com.norveza.controller.BookContent;
import com.norveza.view.BookContentPageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class NorvezaEngineTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, byte[] b) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), b);
        return f;
    }

    @Test
    public void charsetGuessStartsAfreshAndFallsBackToGbk() throws Exception {
        FileCharsetDetector det = new FileCharsetDetector();
        // One detector is reused for all three files, so each guess must not carry over the
        // previous file's result.
        assertEquals("ASCII", det.guestFileEncoding(write("a.txt", "chapter one".getBytes("US-ASCII"))));
        assertEquals("GBK", det.guestFileEncoding(write("g.txt", "第一章 你好".getBytes("GBK"))));
        assertEquals("UTF-8", det.guestFileEncoding(write("u.txt", "第一章 你好，世界。这是一个测试。".getBytes("UTF-8"))));
    }

    /** Bag layout for sizes "35": body, then the first 8 bytes as 3 + sep + 5 + sep at the end. */
    private static byte[] bag(byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // For 100 bytes: bytes 8 to 99 (92 bytes), then bytes 0 to 2, '#', bytes 3 to 7, '#', 102
        // bytes in all; data must hold at least 8 bytes.
        o.write(data, 8, data.length - 8);
        o.write(data, 0, 3); o.write('#');
        o.write(data, 3, 5); o.write('#');
        return o.toByteArray();
    }

    @Test
    public void bagDecodesShortAndBlockMultipleFiles() throws Exception {
        for (int n : new int[] {100, 4096 - 10, 6146 - 10, 5000}) {
            byte[] data = new byte[n];
            // The pattern i*31+7, cut to a byte, makes neighbouring bytes differ, so a shifted or
            // misplaced block shows as a mismatch.
            for (int i = 0; i < n; i++) data[i] = (byte) (i * 31 + 7);
            File f = write("b" + n + ".sqb.zip", bag(data));
            assertArrayEquals("size " + n, data, BookBagUtil.decode2Zip3(f.getPath(), "35").toByteArray());
        }
    }

    @Test
    public void firstChapterPrefetchesTheNextOne() throws Exception {
        final File dir = tmp.newFolder();
        for (int c = 1; c <= 3; c++) {
            // Chapter c links back to c-1 (empty for chapter 1) and forward to c+1, so chapter 1's
            // next id is 2.
            String xml = "<Chapters><Chapter bookid=\"9\" chapterid=\"" + c + "\" chaptername=\"第" + c + "章\""
                    + " prechapterid=\"" + (c == 1 ? "" : String.valueOf(c - 1)) + "\" nextchapterid=\"" + (c + 1)
                    + "\">text " + c + "</Chapter></Chapters>";
            Files.write(new File(dir, c + ".xml").toPath(), xml.getBytes("UTF-8"));
        }
        Context ctx = RuntimeEnvironment.getApplication();
        BookContentPageCache cache = new BookContentPageCache(ctx) {
            @Override
            public String getUrl(Context context, String[] args, boolean firstTime) {
                // args[1] carries the chapter id here, so each chapter is read from its local XML
                // file instead of a network address.
                return new File(dir, args[1] + ".xml").getPath();
            }
        };
        BookContentInfo params = new BookContentInfo();
        params.setBookid("9");
        params.setChapterid("1");
        assertEquals("text 1", cache.getCurPage(ctx, params, null).getChaptercontent());
        BookContentInfo[] found = new BookContentInfo[1];
        // getPage is polled until the prefetched chapter is ready; the one-slot array lets the
        // lambda store it.
        AppHarness.waitUntil("the next chapter", () -> (found[0] = cache.getPage(ctx, true, null)) != null);
        BookContentInfo next = found[0];
        assertNotNull(next);
        assertEquals("2", next.getChapterid());

        // A chapter that cannot be read is reported, not shown as the chapter read before it.
        params.setChapterid("7");
        // A missing chapter 7 may return null or throw IOException; both pass, but getting chapter
        // 1 back would fail.
        try {
            assertNull(cache.getCurPage(ctx, params, null));
        } catch (java.io.IOException expected) {
        }
    }

    /** The reader as BookContent builds it, its page view keeping the texts drawn on the page. */
    private static BookContentPageSettings reader(BookContent bc, final List<String> drawn) {
        // Only getDefaultPagePicture is overridden: it returns one Picture whose recording canvas
        // appends each drawn string to drawn.
        bc.mView = new BookContentPageView(bc) {
            final Picture page = new Picture() {
                @Override
                public Canvas beginRecording(int w, int h) {
                    return new Canvas() {
                        @Override
                        public void drawText(String t, float x, float y, Paint p) {
                            drawn.add(t);
                        }
                    };
                }
            };

            @Override
            public Picture getDefaultPagePicture() {
                return page;
            }
        };
        bc.model = new BookContentPageModel(bc, bc.mView);
        BookContentPageSettings s = new BookContentPageSettings(bc);
        bc.model.setPageSettings(s);
        return s;
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void pageLayoutBreaksAtWidthAndNewlineAndShowsPercentOfLastRow() {
        BookContent bc = Robolectric.buildActivity(BookContent.class).create().get();
        List<String> drawn = new ArrayList<>();
        BookContentPageSettings s = reader(bc, drawn);
        BookContentPageModel m = bc.model;
        float[] w = new float[1];
        m.paint.getTextWidths("字", w);
        // n is how many of this character fit between the margins, so a row of n+3 must wrap after
        // n.
        int n = (int) ((m.getViewWidth() - s.getLeftSpace() - s.getRightSpace()) / w[0]);
        StringBuilder full = new StringBuilder();
        for (int i = 0; i < n + 3; i++) full.append('字');
        // From index 100: row one spans 100 to 99+n and row two the 3 left over, 100+n to 102+n.
        // The newline at 103+n ends that row, and the last two characters take 104+n and 105+n.
        List<BookContentLineInfo> rows = m.resolve(null, full + "\n甲乙", 100, true);
        assertEquals(3, rows.size());
        int[][] spans = {{100, 99 + n}, {100 + n, 102 + n}, {104 + n, 105 + n}};
        for (int r = 0; r < 3; r++) {
            assertEquals(spans[r][0], rows.get(r).getFirstIndex());
            assertEquals(spans[r][1], rows.get(r).getEndIndex());
        }
        float[] xs = rows.get(0).getXys(); // a full row is justified to the right margin
        // xs holds x,y pairs, so index 2n-2 is the n-th character's x, one width left of the right
        // margin.
        assertEquals(m.getViewWidth() - s.getRightSpace() - w[0], xs[2 * n - 2], 0.01f);
        // The short second row is not stretched: its second character sits one width past the left
        // margin.
        assertEquals(s.getLeftSpace() + w[0], rows.get(1).getXys()[2], 0.01f);

        // A forced break at prevTotal: the row starting there becomes the current row.
        List<BookContentLineInfo> page = new ArrayList<>(rows.subList(0, 2));
        // After the two rows already there come 一二三, 四, 五六 and 七八九, since index 5 is forced to
        // start a row; 五六 is then at position 4.
        m.resolve(page, "一二三\n四五六\n七八九", 0, false, 5);
        assertEquals(4, bc.index);
        assertEquals(5, page.get(bc.index).getFirstIndex());
        // A forced break before the last character lays that character out in a row of its own.
        assertEquals("了", m.resolve(null, "灯塔亮了", 0, false, 3).get(1).getContentStr());

        // A local TXT shows the end of the last visible row over the book's length.
        bc.currContent = m.resolve(null, "一二三\n四五六\n七八九", 0, true);
        bc.index = 0;
        bc.linesNum = 2;
        final BookContentInfo book = new BookContentInfo();
        book.setTotalNumber(10);
        // Double-brace initialisation sets the inherited bookInfos so the TXT app knows the book's
        // length of 10.
        bc.app = new BookContentLocalApp_TXT() {{ bookInfos = book; }};
        // With two rows visible from index 0, the last one, 四五六, ends at index 6, and 6 of 10
        // draws as 60%.
        m.preparePicture(0, 0, true);
        assertTrue(drawn.toString(), drawn.contains("60%"));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void scrollPageDrawsBeforeTheBookInfoIsLoaded() {
        BookContent bc = Robolectric.buildActivity(BookContent.class).create().get();
        List<String> drawn = new ArrayList<>();
        reader(bc, drawn);
        bc.currContent = bc.model.resolve(null, "一二三\n四五六", 0, true);
        bc.index = 0;
        bc.linesNum = 2;
        // No book info is set on this app; the test passes if preparePicture draws without
        // throwing.
        bc.app = new BookContentLocalApp_TXT();
        bc.model.preparePicture(4, 0, true);
    }
}
