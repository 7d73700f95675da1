/*
 * Drives the circle's publish screen and its doodle editor in a Robolectric run with native
 * graphics, so strokes, stamps and stickers become real pixels in the saved picture. Each test
 * starts from CircleBase's fresh login and feed, opens the publish screen, and plays the album
 * itself by writing a plain blue JPEG to the file the app asked for. The editor is then built from
 * the intent the publish screen started, and its tools are driven by item clicks and taps. Saving
 * uploads the picture to the stub Store. The tests then check the post at the top of the feed, or
 * use marks to count the points of the upload that are not blue.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.garrenor.data.NewThingsItem;
import com.garrenor.lib.Config;
import com.tencent.qqlive.doodle.ui.DoodleAddTextActivity;
import com.tencent.qqlive.doodle.ui.MasterDoodleActivity;
import com.tencent.qqlive.doodle.util.TextLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.zalratec.main.R;
import stubserver.Store;

/** F2 and F3: a post with text, smileys and a doodled picture (drawn for real, so native graphics). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleTest extends CircleBase {

    /**
     * The feed's publish button starts NewThingsPublish, and AppHarness.next hands back that
     * started activity, so a feed must already be open.
     */
    NewThingsPublish openPublish(NewThings feed) {
        feed.findViewById(R.id.titlebar_btn_punlish).performClick();
        return (NewThingsPublish) AppHarness.next(feed);
    }

    @Test
    public void f2PublishesTextSmileysAndAPictureButRefusesAnEmptyPost() throws Exception {
        NewThings feed = openFeed();
        NewThingsPublish publish = openPublish(feed);
        // The new account's timeline as the server holds it, read by direct request so the check
        // does not depend on the app's lists.
        String mine = Config.REQUEST_URL + "circle/get_person_timeline.php?page=up&id=0&account=" + account;

        // Publishing with no text and no picture must only show the empty-post toast and leave the
        // screen open.
        publish.findViewById(R.id.titlebar_btn_punlish).performClick();
        AppHarness.settle();
        assertTrue(AppHarness.texts(ShadowToast.getLatestToast().getView()).contains("亲，你还没写状态内容呢！/smile00"));
        assertFalse(publish.isFinishing());
        // A fresh account has no posts, so an empty items array shows the refused post was never
        // sent.
        assertTrue(com.garrenor.lib.HttpRequest.getResultForHttpGet(mine, 1).contains("\"items\":[]"));

        ((EditText) publish.findViewById(R.id.content_et)).setText("第一条说说");
        publish.findViewById(R.id.add_smile_btn).performClick();
        // The smiley panel's first child is taken as its grid; clicking cell 0 adds
        // Config.smile_mes_str[0] after the typed words, which the final content check expects.
        GridView smiles = (GridView) ((ViewGroup) publish.findViewById(R.id.st_smile)).getChildAt(0);
        smiles.performItemClick(smiles.getChildAt(0), 0, 0);
        Activity doodle = pickPicture(publish);
        // The upload count is taken before saving, so the wait sees a new upload and not one left
        // in the shared Store by an earlier test.
        int uploads = Store.uploads.size();
        doodle.findViewById(R.id.doodle_save).performClick();
        // All three must hold: the editor finished, a new upload stored, and the publish screen's
        // progress bar no longer visible.
        AppHarness.waitUntil("the picture uploaded", () -> doodle.isFinishing() && Store.uploads.size() > uploads
                && publish.findViewById(R.id.upload_progressbar).getVisibility() != View.VISIBLE);
        AppHarness.advance(300);

        publish.findViewById(R.id.titlebar_btn_punlish).performClick();
        AppHarness.waitUntil("posted", publish::isFinishing);
        ListView list = list(feed);
        // The feed already held its first page when opened, so get(0) has an item; the wait ends
        // once the newest post, this account's, is on top.
        AppHarness.waitUntil("the post on top", () -> account.equals(items(list).get(0).getAccount()));
        NewThingsItem top = items(list).get(0);
        assertEquals("第一条说说" + Config.smile_mes_str[0], top.getContent());
        // The picture URL points into the stub server's uploads, so the saved doodle really went
        // through the upload.
        assertTrue(top.imgUrl.startsWith(AppHarness.server() + "uploads/pic"));
    }

    /** The album answers with a plain blue picture written where the app asked for it; the doodle editor opens. */
    static MasterDoodleActivity pickPicture(Activity publish) throws Exception {
        return pickedPicture(publish).get();
    }

    /** As pickPicture, giving the editor's controller. */
    static ActivityController<MasterDoodleActivity> pickedPicture(Activity publish) throws Exception {
        // Tapping the picture button must start a GET_CONTENT request carrying an EXTRA_OUTPUT
        // file Uri; the test writes the picture to that file itself.
        publish.findViewById(R.id.selectIv).performClick();
        Intent album = shadowOf(publish).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        File out = new File(((Uri) album.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        out.getParentFile().mkdirs();
        // A 120 by 160 picture filled with rgb 40, 120, 200 only, the colour that marks measures
        // against.
        Bitmap picture = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        // The result carries an empty Intent, so the app must find the picture through the output
        // file it chose, not through result data.
        shadowOf(publish).receiveResult(album, Activity.RESULT_OK, new Intent());

        // The editor starts some time after the result is delivered, so the test waits until a
        // started activity is queued.
        AppHarness.waitUntil("the doodle editor", () -> shadowOf(publish).peekNextStartedActivity() != null);
        Intent doodle = shadowOf(publish).peekNextStartedActivity();
        assertFalse(doodle == publish.getIntent());
        // getNextStartedActivity takes the queued intent off the queue; setup and visible bring
        // the editor up with its window attached before any taps.
        ActivityController<MasterDoodleActivity> editor = Robolectric.buildActivity(MasterDoodleActivity.class,
                shadowOf(publish).getNextStartedActivity()).setup().visible();
        // Half a second of clock lets the editor load the picture before callers use it.
        AppHarness.advance(500);
        return editor;
    }

    /** How many sampled points of the sent picture are not its plain blue: what was drawn on it. */
    static int marks(Bitmap got) {
        int other = 0;
        // Every fourth pixel in both directions is sampled, so a 120 by 160 picture gives 30 times
        // 40 = 1200 points at most.
        for (int x = 0; x < got.getWidth(); x += 4) {
            for (int y = 0; y < got.getHeight(); y += 4) {
                int c = got.getPixel(x, y);
                // A point counts as drawn when its three channel differences from 40, 120, 200 add
                // up to more than 60. For example, 50, 125, 190 gives 10 + 5 + 10 = 25 and stays
                // blue, while white gives 215 + 135 + 55 = 405 and counts.
                if (Math.abs(Color.red(c) - 40) + Math.abs(Color.green(c) - 120) + Math.abs(Color.blue(c) - 200) > 60) {
                    other++;
                }
            }
        }
        return other;
    }

    /**
     * A down and then an up 50 ms later at the same point, dispatched straight to the view,
     * followed by 200 ms of clock for the view to react.
     */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.advance(200);
    }

    static void pick(Activity editor, int position) {
        AdapterView<?> tools = (AdapterView<?>) editor.findViewById(R.id.ctrl_horizontal_list);
        // The clicked view is passed as null, so only the position, and the same number as id,
        // reach the tool list's listener.
        tools.performItemClick(null, position, position);
        AppHarness.advance(300);
    }

    /** The text tool with a bubble style, its stamp tapped: the request for the stamp's words. */
    static Intent askStampWords(MasterDoodleActivity editor) {
        // The character button opens the text tools, item 1 is taken as the bubble style, and a
        // tap at the canvas centre places a stamp.
        editor.findViewById(R.id.character).performClick();
        AppHarness.advance(300);
        pick(editor, 1);
        View canvas = editor.findViewById(R.id.doodle_view);
        tap(canvas, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        // The stamp's words are asked for through a started activity, whose intent is returned,
        // and taken off the queue, for the caller to answer.
        return shadowOf(editor).getNextStartedActivity();
    }

    @Test
    public void f3DoodlesATextStampAndAFaceThenPostsIt() throws Exception {
        NewThings feed = openFeed();
        NewThingsPublish publish = openPublish(feed);
        MasterDoodleActivity editor = pickPicture(publish);

        // text: a bubble style, then the stamp tapped and its words typed
        Intent ask = askStampWords(editor);
        assertEquals(DoodleAddTextActivity.class.getName(), ask.getComponent().getClassName());
        // The words screen is launched from the request intent on its own. Its result code and
        // intent are then handed back to the editor by hand with receiveResult.
        DoodleAddTextActivity input = AppHarness.launch(DoodleAddTextActivity.class, ask);
        ((EditText) input.findViewById(R.id.stamp_input)).setText("书友你好");
        input.findViewById(R.id.stamp_ok).performClick();
        shadowOf(editor).receiveResult(ask, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        assertEquals("书友你好", editor.getContentString());

        // face: the first sticker
        editor.findViewById(R.id.phiz).performClick();
        AppHarness.advance(300);
        // The face tool's first sticker is added on top of the stamp.
        pick(editor, 0);

        int uploads = Store.uploads.size();
        editor.findViewById(R.id.doodle_save).performClick();
        AppHarness.waitUntil("the picture uploaded", () -> editor.isFinishing() && Store.uploads.size() > uploads
                && publish.findViewById(R.id.upload_progressbar).getVisibility() != View.VISIBLE);
        publish.findViewById(R.id.titlebar_btn_punlish).performClick();
        AppHarness.waitUntil("posted", publish::isFinishing);
        ListView list = list(feed);
        AppHarness.waitUntil("the post on top", () -> account.equals(items(list).get(0).getAccount()));
        String url = items(list).get(0).imgUrl;
        // Store keys an upload by its file name, the part of the post's URL after the last slash;
        // the stored bytes are what the app sent.
        byte[] sent = Store.uploads.get(url.substring(url.lastIndexOf('/') + 1));
        // More than 20 off-blue sampled points show the drawing reached the uploaded picture, not
        // only the editor's screen.
        assertTrue("the stamp and the sticker are drawn on the picture",
                marks(BitmapFactory.decodeByteArray(sent, 0, sent.length)) > 20);
    }

    @Test
    public void aStampWhoseWordsAreCancelledIsNotSavedWithItsPlaceholder() throws Exception {
        NewThings feed = openFeed();
        NewThingsPublish publish = openPublish(feed);
        MasterDoodleActivity editor = pickPicture(publish);
        // The words request is answered with RESULT_CANCELED and no data, leaving a stamp with no
        // words typed.
        shadowOf(editor).receiveResult(askStampWords(editor), Activity.RESULT_CANCELED, null);

        Set<String> before;
        // The upload names are copied under the Store class lock, the same lock the tests take
        // around Store elsewhere.
        synchronized (Store.class) {
            before = new HashSet<>(Store.uploads.keySet());
        }
        editor.findViewById(R.id.doodle_save).performClick();
        AppHarness.waitUntil("the picture uploaded", () -> editor.isFinishing() && Store.uploads.size() > before.size());
        byte[] sent = null;
        synchronized (Store.class) {
            // The loop keeps the one upload whose name was not there before; if several are new,
            // the last one iterated wins.
            for (String name : Store.uploads.keySet()) {
                sent = before.contains(name) ? sent : Store.uploads.get(name);
            }
        }
        // Zero marks means the saved picture is still plain blue: the cancelled stamp left nothing
        // drawn.
        assertEquals(0, marks(BitmapFactory.decodeByteArray(sent, 0, sent.length)));
    }

    /** A configuration change recreates the editor, which shows the picture again instead of closing. */
    @Test
    public void theEditorRecreatedByAConfigurationChangeShowsThePictureAgain() throws Exception {
        NewThings feed = openFeed();
        ActivityController<MasterDoodleActivity> editor = pickedPicture(openPublish(feed));
        // A copy of the current configuration, turned to landscape, so only the orientation
        // differs.
        Configuration turned = new Configuration(editor.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        editor.configurationChange(turned).visible();
        AppHarness.advance(500);
        // After the change, get() gives the editor as it now stands, and that editor must not be
        // closing.
        assertFalse(editor.get().isFinishing());
    }

    @Test
    public void backInAnEditedDoodleAsksBeforeGivingUp() throws Exception {
        NewThings feed = openFeed();
        NewThingsPublish publish = openPublish(feed);
        MasterDoodleActivity editor = pickPicture(publish);
        // Picking the first tool counts as an edit, so back must ask first and keep the editor
        // open.
        pick(editor, 0);
        editor.onBackPressed();
        AppHarness.advance(200);
        assertFalse(editor.isFinishing());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(AppHarness.texts(ask.getWindow().getDecorView()).contains("放弃本次涂鸦？"));
        // Confirming the dialog finishes the editor, and the publish screen's picture button stays
        // visible because no picture was taken.
        ask.findViewById(R.id.btn_ok).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(View.VISIBLE, publish.findViewById(R.id.selectIv).getVisibility());
    }

    @Test
    public void aStampLineHoldsAsManyCharactersAsFitItsWidth() {
        Paint p = new Paint();
        p.setTextSize(TextLayout.mMaxFontSize);
        Paint.FontMetrics fm = p.getFontMetrics();
        // The box is four widths of one wide character plus one pixel, and one and a half line
        // heights tall, both at the maximum font size, so the four characters fit on one line
        // without shrinking the font.
        List<TextLayout.TextLayoutItem> lines = TextLayout.layoutInRect("书友你好",
                p.measureText("国") * 4 + 1, (fm.bottom - fm.top) * 1.5f);
        assertEquals(1, lines.size());
        assertEquals("书友你好", lines.get(0).mText);
        assertEquals(TextLayout.mMaxFontSize, lines.get(0).mFontSize, 0.01f);
    }
}
