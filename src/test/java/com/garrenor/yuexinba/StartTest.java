package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.zalratec.main.R;

/** S1: the program starts from the manifest's launcher, shows its flash screen and opens. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @BeforeClass
    public static void server() {
        AppHarness.server();
    }

    @Test
    public void startsShowsTheFlashScreenAndOpensOnTheShelf() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof YueApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = AppHarness.launch(Main.class.getName().equals(launch.getComponent().getClassName())
                ? Main.class : null, launch);
        AppHarness.run(500);
        View flash = main.findViewById(R.id.flash);
        assertEquals(View.VISIBLE, flash.getVisibility());
        save(main, "start-flash.png");

        flash.performClick();
        AppHarness.run(1600);
        assertEquals(View.GONE, flash.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.frame_shujia).getVisibility());

        List<String> texts = AppHarness.texts(main.getWindow().getDecorView());
        System.out.println("On screen: " + texts);
        save(main, "start.png");
    }

    static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target", name);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Saved " + out.getAbsolutePath());
    }
}
