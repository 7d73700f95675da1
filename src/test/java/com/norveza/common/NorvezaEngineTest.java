package com.norveza.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norveza.beans.BookContentInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertEquals("ASCII", det.guestFileEncoding(write("a.txt", "chapter one".getBytes("US-ASCII"))));
        assertEquals("GBK", det.guestFileEncoding(write("g.txt", "第一章 你好".getBytes("GBK"))));
        assertEquals("UTF-8", det.guestFileEncoding(write("u.txt", "第一章 你好，世界。这是一个测试。".getBytes("UTF-8"))));
    }

    /** Bag layout for sizes "35": body, then the first 8 bytes as 3 + sep + 5 + sep at the end. */
    private static byte[] bag(byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(data, 8, data.length - 8);
        o.write(data, 0, 3); o.write('#');
        o.write(data, 3, 5); o.write('#');
        return o.toByteArray();
    }

    @Test
    public void bagDecodesShortAndBlockMultipleFiles() throws Exception {
        for (int n : new int[] {100, 4096 - 10, 6146 - 10, 5000}) {
            byte[] data = new byte[n];
            for (int i = 0; i < n; i++) data[i] = (byte) (i * 31 + 7);
            File f = write("b" + n + ".sqb.zip", bag(data));
            assertArrayEquals("size " + n, data, BookBagUtil.decode2Zip3(f.getPath(), "35").toByteArray());
        }
    }

    @Test
    public void firstChapterPrefetchesTheNextOne() throws Exception {
        final File dir = tmp.newFolder();
        for (int c = 1; c <= 3; c++) {
            String xml = "<Chapters><Chapter bookid=\"9\" chapterid=\"" + c + "\" chaptername=\"第" + c + "章\""
                    + " prechapterid=\"" + (c == 1 ? "" : String.valueOf(c - 1)) + "\" nextchapterid=\"" + (c + 1)
                    + "\">text " + c + "</Chapter></Chapters>";
            Files.write(new File(dir, c + ".xml").toPath(), xml.getBytes("UTF-8"));
        }
        Context ctx = RuntimeEnvironment.getApplication();
        BookContentPageCache cache = new BookContentPageCache(ctx) {
            @Override
            public String getUrl(Context context, String[] args, boolean firstTime) {
                return new File(dir, args[1] + ".xml").getPath();
            }
        };
        BookContentInfo params = new BookContentInfo();
        params.setBookid("9");
        params.setChapterid("1");
        assertEquals("text 1", cache.getCurPage(ctx, params, null).getChaptercontent());
        BookContentInfo next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            next = cache.getPage(ctx, true, null);
        }
        assertNotNull(next);
        assertEquals("2", next.getChapterid());
    }
}
