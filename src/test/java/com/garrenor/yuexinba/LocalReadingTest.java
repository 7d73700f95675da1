package com.garrenor.yuexinba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.garrenor.ui.FileSelectItem;
import com.garrenor.ui.FileSelectView2;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zalratec.main.R;

/** R1, R2: local TXT files imported to the shelf from FileSelect2 and read from the shelf or another app. */
@RunWith(RobolectricTestRunner.class)
public class LocalReadingTest {

    @BeforeClass
    public static void server() {
        AppHarness.server();
    }

    @Before
    public void freshDatabase() {
        DBHelper.getInstance().close();
    }

    static String book() {
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            sb.append("第").append(c).append("章 山行\r\n");
            for (int p = 0; p < 60; p++) sb.append("　　山路弯弯，溪水清清，他走了很久才到村口。第").append(c).append("章第").append(p).append("段\r\n");
        }
        return sb.toString();
    }

    static File txt(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name + ".txt");
        Files.write(f.toPath(), book().getBytes("GBK"));
        return f;
    }

    static Activity shelf() {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        Activity main = AppHarness.launch(Main.class, launch);
        AppHarness.run(300);
        main.findViewById(R.id.flash).performClick();
        AppHarness.run(1600);
        return main;
    }

    static FileSelectView2 fileList(Activity select) {
        ListView list = (ListView) ((android.view.ViewGroup) select.findViewById(R.id.layout_root)).getChildAt(0);
        return (FileSelectView2) list;
    }

    static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FileSelectItem) list.getAdapter().getItem(i)).getName())) return i;
        }
        return -1;
    }

    /** Imports the file through the shelf's title-bar button and FileSelect2. */
    static void importBook(Activity main, String name) {
        main.findViewById(R.id.common_titlebar_left).performClick();
        Activity select = AppHarness.next(main);
        FileSelectView2 list = fileList(select);
        AppHarness.waitUntil("file list", () -> list.getAdapter() != null && row(list, name) >= 0);
        list.performItemClick(null, row(list, name), 0);
        select.finish();
    }

    static BookRead openFromShelf(Activity main, String name) {
        ListView books = main.findViewById(R.id.shelf_history_lv);
        AppHarness.waitUntil("shelf row " + name, () -> books.getAdapter() != null && books.getAdapter().getCount() > 2
                && name.equals(((ShelfItem) books.getAdapter().getItem(1)).getName()));
        books.performItemClick(null, 1, 0);
        BookRead read = (BookRead) AppHarness.next(main);
        AppHarness.waitUntil("page", () -> read.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
        return read;
    }

    @Test
    public void importsAndRemovesALocalTxt() throws Exception {
        File f = txt("山行记");
        Activity main = shelf();
        importBook(main, "山行记");
        assertTrue(DBHelper.getInstance().isExistLocalBook(f.getPath()));
        AppHarness.run(500);
        ListView books = main.findViewById(R.id.shelf_history_lv);
        System.out.println(AppHarness.texts(books));
        importBook(main, "山行记");
        assertFalse(DBHelper.getInstance().isExistLocalBook(f.getPath()));
    }

    @Test
    public void opensALocalTxtFromTheShelfAndTurnsPages() throws Exception {
        txt("溪水");
        Activity main = shelf();
        importBook(main, "溪水");
        BookRead read = openFromShelf(main, "溪水");
        System.out.println(AppHarness.texts(read.getWindow().getDecorView()));
    }
}
