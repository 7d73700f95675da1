package com.garrenor.yuexinba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;

import cn.zalratec.main.R;

import com.garrenor.lib.AppUtils;

import stubserver.Store;

/** Test steps shared by the store tests: the program's start, a login through Login, the store's latest list. */
final class StoreSteps {

    private static int accounts;

    private StoreSteps() {
    }

    /** Starts Main, opens the flash screen, makes a new server account and logs in with it through Settings › Login. */
    static Activity startAndLogin() {
        Activity main = AppHarness.launch(Main.class, new Intent(Intent.ACTION_MAIN));
        AppHarness.open(main);
        String account = "store2_" + System.nanoTime() + "_" + (accounts++);
        synchronized (Store.class) {
            Store.newUser(account, "pw123", "店测" + accounts);
        }
        main.findViewById(R.id.layout_bottom_tab4).performClick();
        main.findViewById(R.id.layout_perinfo).performClick();
        Activity login = AppHarness.next(main);
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText("pw123");
        login.findViewById(R.id.login_custom).performClick();
        AppHarness.waitUntil("login", () -> AppUtils.isLogined() && login.isFinishing());
        // Main asks for the daily bonus on login; the tests set coins only after it came
        AppHarness.waitUntil("the daily bonus", () -> Store.today().equals(me().bonusDay));
        return main;
    }

    /** The server's record of the logged-in account. */
    static Store.User me() {
        synchronized (Store.class) {
            return Store.user(AppUtils.getAccount());
        }
    }

    /** Store tab › latest books › the book of that name: its BookDetail. */
    static BookDetail openBook(Activity main, String name) {
        main.findViewById(R.id.layout_bottom_tab2).performClick();
        main.findViewById(R.id.layout_bookstore_tab2).performClick();
        ListView last = main.findViewById(R.id.last_lv);
        AppHarness.waitUntil("latest books", () -> last.getAdapter() != null && last.getAdapter().getCount() > 1);
        for (int i = 0; i < last.getAdapter().getCount(); i++) {
            Object item = last.getAdapter().getItem(i);
            if (item instanceof BookItem && name.equals(((BookItem) item).getName())) {
                last.performItemClick(last.getAdapter().getView(i, null, last), i, i);
                return (BookDetail) AppHarness.next(main);
            }
        }
        throw new AssertionError("no " + name + " in the latest books");
    }

    /** Writes a txt under the storage root, picks it in the FileSelect the given screen started, and hands the result back. */
    static File pickTxt(Activity from, String name, String text) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name + ".txt");
        Files.write(file.toPath(), text.getBytes(Charset.forName("GBK")));
        Intent request = shadowOf(from).peekNextStartedActivity();
        Activity select = AppHarness.next(from);
        ViewGroup root = select.findViewById(R.id.layout_root);
        ListView files = (ListView) root.getChildAt(root.getChildCount() - 1);
        AppHarness.waitUntil("the txt listed", () -> position(files, file) >= 0);
        int at = position(files, file);
        files.performItemClick(files.getAdapter().getView(at, null, files), at, at);
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        return file;
    }

    private static int position(ListView files, File file) {
        for (int i = 0; files.getAdapter() != null && i < files.getAdapter().getCount(); i++) {
            Object item = files.getAdapter().getItem(i);
            if (item instanceof Map && file.getPath().equals(((Map<?, ?>) item).get("path"))) {
                return i;
            }
        }
        return -1;
    }
}
