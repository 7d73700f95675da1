/*
 * Tests BookPage over a generated three-chapter text file written in GBK or UTF-8 to a temporary
 * folder. It covers paging forward and back, charset switching, progress seeks and background
 * chapter scanning. open builds a 480x800 page with fixed font and line sizes and reopens the
 * file. The offsets checked are byte offsets in the encoded file, as the progress and chapter
 * tests compute them from encoded bytes.
 */
package com.garrenor.ui;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.garrenor.yuexinba.AppHarness;
import com.garrenor.yuexinba.BookChapterItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class BookPageTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private String book() {
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            // CRLF line ends; the progress test strips them to compare text that spans a page
            // break.
            sb.append("第").append(c).append("章 风起\r\n");
            for (int p = 0; p < 40; p++) sb.append("　　山中的夜很静，溪水流过石头，他看了很久很久才回去。第").append(p).append("段\r\n");
        }
        // The end marker lets tests recognise the last page.
        return sb.append("全书完\r\n").toString();
    }

    private BookPage open(String text, String charset) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes(charset));
        BookPage page = new BookPage(480, 800, f.getPath(), "书");
        page.setM_fontSize(24);
        page.setM_lineSize(8);
        // Reopening must succeed, or every later assertion would be reading an empty page.
        assertTrue(page.reOpenBook(f.getPath(), true));
        return page;
    }

    @Test
    public void pagesForwardToTheEndAndBackToTheSameOffsets() throws Exception {
        BookPage page = open(book(), "GBK");
        // Draws the first page once before any offsets are read.
        page.DrawPage(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        ArrayList<Integer> begins = new ArrayList<>();
        // The cap of 500 makes paging that never reaches the last page fail instead of looping
        // forever.
        while (begins.size() < 500) {
            begins.add(page.getM_mbBufBegin());
            page.nextPage();
            if (page.islastPage()) break;
        }
        assertTrue(page.islastPage() && begins.size() > 3);
        assertTrue(page.getPageText().contains("全书完"));
        // Walks back from the second-last recorded start; each prePage must land exactly on the
        // offset recorded going forward.
        for (int i = begins.size() - 2; i >= 0; i--) {
            page.prePage();
            assertEquals(begins.get(i).intValue(), page.getM_mbBufBegin());
        }
        // One more step back from begins[0] must report the first page.
        page.prePage();
        assertTrue(page.isfirstPage());
    }

    @Test
    public void readsGbkAndUtf8AndSwitchesCharset() throws Exception {
        assertTrue(open(book(), "GBK").getPageText().contains("山中的夜很静"));
        BookPage utf8 = open(book(), "UTF-8");
        assertTrue(utf8.getPageText().contains("山中的夜很静"));
        utf8.switchCharSet();
        // Reading UTF-8 bytes under the other charset garbles the text, and switching twice
        // restores it.
        assertFalse(utf8.getPageText().contains("山中的夜很静"));
        utf8.switchCharSet();
        assertTrue(utf8.getPageText().contains("山中的夜很静"));
    }

    @Test
    public void progressLandsOnTheCharacterThereAndPagesBackToTheTextBefore() throws Exception {
        String text = book();
        for (String charset : new String[] {"GBK", "UTF-8"}) {
            byte[] bytes = text.getBytes(charset);
            BookPage page = open(text, charset);
            page.setProgress(50);
            int at = page.getM_mbBufBegin();
            // 50% should land within 3 bytes of half the file length. The slack lets the seek move
            // to a character boundary, since each Chinese character here takes 2 bytes in GBK and
            // 3 in UTF-8.
            assertEquals(bytes.length / 2, at, 3);
            // Decoding the prefix and matching it against the original shows the offset sits on a
            // character boundary.
            String before = new String(bytes, 0, at, charset);
            assertTrue(charset, text.startsWith(before));
            assertTrue(charset, text.substring(before.length()).startsWith(page.getPageText().split("\n")[0]));
            // Line breaks are removed so the last four characters before the seek can be found in
            // the previous page's text, whose lines are joined with \n.
            String tail = before.replace("\r\n", "");
            page.prePage();
            assertTrue(charset, page.getPageText().replace("\n", "").contains(tail.substring(tail.length() - 4)));
        }
        BookPage page = open(text, "GBK");
        // The assertions fit progress = (preSize + offset) / fileLength. 50% of 4000 is 2000, less
        // the 1000 pre-size gives offset 1000, and (1000 + 1000) / 4000 = 0.5.
        page.SetPreSize(1000);
        page.SetFileLength(4000);
        page.setProgress(50);
        assertEquals(1000, page.getM_mbBufBegin(), 2);
        assertEquals(0.5f, page.getProgress(), 0.001f);
    }

    @Test
    public void progressAtTheEndShowsTheLastPage() throws Exception {
        BookPage page = open(book(), "GBK");
        page.setProgress(100);
        assertTrue(page.getPageText().contains("全书完"));
    }

    @Test
    public void generateChapterReportsTheChapterOffsetsOnTheMainThread() throws Exception {
        String text = book();
        BookPage page = open(text, "UTF-8");
        ArrayList<ArrayList<BookChapterItem>> got = new ArrayList<>();
        // The listener checks the task id and that it runs on the main looper, so a callback
        // straight from the scanning thread fails the test.
        page.setChapterListListener((taskId, alls) -> {
            assertEquals("7", taskId);
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            got.add(alls);
        });
        page.GenerateChapter("7");
        AppHarness.waitUntil("the chapters", () -> !got.isEmpty());
        ArrayList<BookChapterItem> alls = got.get(0);
        assertEquals(3, alls.size());
        assertEquals("第2章 风起", alls.get(1).getContent());
        // The expected position is the UTF-8 byte length of everything before chapter 2's heading.
        int pos = text.substring(0, text.indexOf("第2章")).getBytes("UTF-8").length;
        assertEquals(pos, alls.get(1).getPos());
    }
}
