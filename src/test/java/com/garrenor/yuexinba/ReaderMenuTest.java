/*
 * Opens local TXT files from the shelf with helpers statically imported from LocalReadingTest
 * (txt, shelf, openFromShelf, touch, book) and drives BookRead's menu, bookmark list, table of
 * contents and speech buttons. The tests check both the views and what was stored: the yuexininfo
 * shared preferences, DBHelper's bookmark table, the window attributes, and the BookPage position
 * read through book(read). Position is compared as the buffer start, getM_mbBufBegin, before and
 * after each action. The server is set up once per class and the DBHelper instance is closed
 * before each test.
 */
package com.garrenor.yuexinba;

import static com.garrenor.yuexinba.LocalReadingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrenor.lib.AppUtils;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import cn.zalratec.main.R;

/** R3 the reader's menu, R4 bookmarks, R5 table of contents, R7 text-to-speech, on a local TXT opened from the shelf. */
@RunWith(RobolectricTestRunner.class)
public class ReaderMenuTest {

    @BeforeClass
    public static void server() {
        AppHarness.server();
    }

    /**
     * Closes the DBHelper instance before each test; the bookmark tests later reach it again
     * through getInstance.
     */
    @Before
    public void freshDatabase() {
        DBHelper.getInstance().close();
    }

    private static BookRead open(String name) throws Exception {
        // The file is written first so the shelf has it to show when openFromShelf looks it up by
        // name.
        txt(name);
        return openFromShelf(shelf(), name);
    }

    private static String text(Activity a, int id) {
        // Casts without a check, so id must name a TextView in the activity.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void menuChangesSizeSpacingColoursModesAnimationAndCharset() throws Exception {
        // Mode 0 is MODE_PRIVATE; the reader's settings asserted below are all read from this same
        // preferences file.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("yuexininfo", 0);
        // Stored before opening so the reader starts at size 99; the checks below then see 100
        // after two increases and 99 after one decrease.
        prefs.edit().putInt("txtsize", 99).commit();
        BookRead read = open("菜单");
        // A touch at the centre brings up the bottom menu, while touches near the right edge turn
        // pages.
        touch(read, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, read.findViewById(R.id.readsettingb).getVisibility());

        read.findViewById(R.id.l1).performClick();
        SeekBar seek = read.findViewById(R.id.mseekbar);
        while (seek.getProgress() < 50) seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0.5f, book(read).getProgress(), 0.03f);
        assertTrue(text(read, R.id.textprogress).startsWith("50"));
        // "+" and "-" each step about 0.1% of the file, inside a paragraph too
        long bytes = new File(android.os.Environment.getExternalStorageDirectory(), "菜单.txt").length();
        int at = book(read).getM_mbBufBegin();
        read.findViewById(R.id.progress_increase).performClick();
        int up = book(read).getM_mbBufBegin();
        assertEquals(bytes / 1000.0, up - at, 3);
        // Measured from up, so the decrease has to undo roughly the same distance the increase
        // moved.
        read.findViewById(R.id.progress_decrease).performClick();
        assertEquals(bytes / 1000.0, up - book(read).getM_mbBufBegin(), 3);

        read.findViewById(R.id.l2).performClick();
        read.findViewById(R.id.textb).performClick();
        read.findViewById(R.id.textb).performClick();
        assertEquals("字号：100", text(read, R.id.wordsize_tv));
        read.findViewById(R.id.texts).performClick();
        assertEquals(99, book(read).getM_fontSize());
        int line = book(read).getM_lineSize();
        read.findViewById(R.id.lineadd).performClick();
        // lineadd stores the reader's line size plus one under linesize.
        assertEquals(line + 1, prefs.getInt("linesize", 0));

        read.findViewById(R.id.l3).performClick();
        GridView colours = read.findViewById(R.id.colorgrid);
        colours.performItemClick(null, 2, 0);
        ((GridView) read.findViewById(R.id.themegrid)).performItemClick(null, 3, 0);
        ((SeekBar) read.findViewById(R.id.mseekbar2)).setProgress(50);
        // The grid positions clicked, 2 and 3, are saved as they are under txtcolor and readbg,
        // and the slider value as light.
        assertEquals(2, prefs.getInt("txtcolor", 0));
        assertEquals(3, prefs.getInt("readbg", 0));
        assertEquals(50, prefs.getInt("light", 0));
        read.findViewById(R.id.mode_night_layout).performClick();
        assertEquals(0, prefs.getInt("read_mode", 1));
        // Night mode stores read_mode 0 and sets window brightness to 0.2, although the light
        // slider was just set to 50.
        assertEquals(0.2f, read.getWindow().getAttributes().screenBrightness, 0.001f);

        read.findViewById(R.id.l4).performClick();
        read.findViewById(R.id.t3).performClick();
        // The third animation choice, t3, is saved as 2.
        assertEquals(2, prefs.getInt("animationtype", 0));

        read.findViewById(R.id.l5).performClick();
        read.findViewById(R.id.btn_screen_on).performClick();
        assertTrue(AppUtils.getScreenOn(read));
        // Keep-screen-on is checked both as AppUtils' stored setting and as the flag actually set
        // on the window.
        assertTrue((read.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        read.findViewById(R.id.switch_charset).performClick();
        assertFalse(book(read).getPageText().contains("山路"));
        read.findViewById(R.id.switch_charset).performClick();
        // One charset switch decodes the file so a known phrase is gone from the page; a second
        // switch brings it back.
        assertTrue(book(read).getPageText().contains("山路"));

        read.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        // The position after the first press is only a baseline; the second press must move the
        // buffer start forward.
        int begin = book(read).getM_mbBufBegin();
        read.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        assertTrue(book(read).getM_mbBufBegin() > begin);
        read.findViewById(R.id.volume_page).performClick();
        // Volume paging was on, since the presses above turned the page, and one click on
        // volume_page turns it off.
        assertFalse(AppUtils.getVolumePageTurn(read));
    }

    @Test
    public void addsListsJumpsToAndDeletesABookmark() throws Exception {
        BookRead read = open("书签");
        read.findViewById(R.id.layout_show_mark_list).performClick();
        assertEquals(View.VISIBLE, read.findViewById(R.id.book_mark_empty).getVisibility());
        read.findViewById(R.id.showback).performClick();
        touch(read, 0.95f, 0.5f);
        // After a touch near the right edge turns the page, mark records where the bookmark is
        // then added.
        int mark = book(read).getM_mbBufBegin();
        read.findViewById(R.id.layout_add_mark).performClick();
        touch(read, 0.95f, 0.5f);
        // Turning once more moves away from the mark, so jumping back to it later is a real
        // change.
        assertNotEquals(mark, book(read).getM_mbBufBegin());

        read.findViewById(R.id.layout_show_mark_list).performClick();
        ListView marks = read.findViewById(R.id.b2);
        assertEquals(1, marks.getAdapter().getCount());
        marks.performItemClick(null, 0, 0);
        assertEquals(mark, book(read).getM_mbBufBegin());

        read.findViewById(R.id.layout_show_mark_list).performClick();
        // The long-click listener is called directly with a null view; btn_one in the dialog it
        // opens confirms the delete.
        marks.getOnItemLongClickListener().onItemLongClick(marks, null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getWindow().findViewById(R.id.btn_one).performClick();
        assertEquals(View.VISIBLE, read.findViewById(R.id.book_mark_empty).getVisibility());
        // Bookmarks are looked up by the file's full path, and none may remain for it after the
        // delete.
        Cursor left = DBHelper.getInstance().queryBookMark(new File(android.os.Environment.getExternalStorageDirectory(), "书签.txt").getPath());
        assertEquals(0, left.getCount());
        left.close();
    }

    @Test
    public void aBookmarkWithoutTextIsNotSaved() throws Exception {
        File f = new File(android.os.Environment.getExternalStorageDirectory(), "空白.txt");
        // The file holds only line breaks and a full-width space, so the page has no visible text
        // and adding a mark on it must store no row.
        java.nio.file.Files.write(f.toPath(), "\r\n\r\n　　\r\n".getBytes("GBK"));
        BookRead read = openFromShelf(shelf(), "空白");
        read.findViewById(R.id.layout_add_mark).performClick();
        Cursor marks = DBHelper.getInstance().queryBookMark(f.getPath());
        assertEquals(0, marks.getCount());
        marks.close();
        read.findViewById(R.id.layout_show_mark_list).performClick();
        assertEquals(View.VISIBLE, read.findViewById(R.id.book_mark_empty).getVisibility());
    }

    @Test
    public void tableOfContentsIsReadyAtOpenAndJumpsToAChapter() throws Exception {
        BookRead read = open("目录");
        ListView chapters = read.findViewById(R.id.chapter_listview);
        // The adapter is awaited before the list is shown, so the chapters are found when the book
        // opens rather than on the click.
        AppHarness.waitUntil("chapters found at open", () -> chapters.getAdapter() != null);
        read.findViewById(R.id.layout_show_chapter_list).performClick();
        assertEquals(View.VISIBLE, read.findViewById(R.id.layout_chapter_list).getVisibility());
        // Three chapters are expected; picking index 1 puts the second chapter's heading at the
        // top of the page and hides the list again.
        assertEquals(3, chapters.getAdapter().getCount());
        chapters.performItemClick(null, 1, 0);
        assertTrue(book(read).getPageText().startsWith("第2章 山行"));
        assertEquals(View.INVISIBLE, read.findViewById(R.id.layout_chapter_list).getVisibility());
    }

    @Test
    public void readsAloudWithTheEngineAndOpensItsSettings() throws Exception {
        PackageInfo engine = new PackageInfo();
        engine.packageName = "com.iflytek.tts";
        engine.versionCode = 1;
        // A package with the engine's name is installed in the shadow package manager and Chinese
        // is made available to the shadow TextToSpeech, so the reader finds both.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(engine);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        BookRead read = open("听书");
        read.findViewById(R.id.btn_speak).performClick();
        // Speak first asks for a voice-data check by starting an activity for a result; the shadow
        // records that intent and the test answers it with a pass.
        Intent check = shadowOf(read).getNextStartedActivityForResult().intent;
        assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", check.getAction());
        shadowOf(read).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        AppHarness.advance(300);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // onInit is called by hand with SUCCESS, and the first spoken text has to begin with the
        // first chapter's heading.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String first = tts.getLastSpokenText();
        assertTrue(first.startsWith("第1章 山行"));
        // the engine tells of a spoken page on its own thread: the page turns on the UI thread
        String shown = book(read).getPageText();
        Thread speaking = new Thread(() -> tts.getUtteranceProgressListener().onDone("page"));
        speaking.start();
        // join ensures onDone has returned before the page is compared, so an unchanged page shows
        // the turn was posted rather than done on the speaking thread.
        speaking.join();
        assertEquals(shown, book(read).getPageText());
        AppHarness.waitUntil("the next page", () -> !shown.equals(book(read).getPageText()));
        AppHarness.advance(300);
        // More than one spoken text means the next page was also read aloud after the turn.
        assertTrue(tts.getSpokenTextList().size() > 1);
        read.findViewById(R.id.btn_speak).performClick();
        // A second click on speak stops reading and shuts the engine down.
        assertTrue(tts.isShutdown());

        read.findViewById(R.id.btn_speak_setting).performClick();
        Activity settings = AppHarness.next(read);
        assertTrue(settings instanceof TingshuSetting);
        settings.findViewById(R.id.layout_voice_set).performClick();
        // The voice row in TingshuSetting starts the engine package's Settings activity, checked
        // by class name.
        assertEquals("com.iflytek.tts.Settings", shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
