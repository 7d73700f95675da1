package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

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
        AppHarness.run(500);
        main.findViewById(R.id.flash).performClick();
        AppHarness.run(1600);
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
}
