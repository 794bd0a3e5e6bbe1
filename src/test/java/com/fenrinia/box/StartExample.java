package com.fenrinia.box;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start example (README): does the host's part only. It starts the local servers, launches
 * MainActivity as the launcher does, prints the texts on screen and writes PNGs of the window:
 * first the consent dialog, then the home tab after 同意并进入.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test public void start() throws Exception {
        LocalServer.start();
        // The MAIN intent with the LAUNCHER category starts MainActivity the way the home screen
        // does.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // The consent dialog must have been posted and shown before getLatestDialog can return it.
        TestViews.idle();
        Dialog consent = ShadowDialog.getLatestDialog();
        show("consent", consent.getWindow().getDecorView());
        TestViews.click(consent.getWindow().getDecorView(), "同意并进入");
        TestViews.idle();
        show("home", TestViews.root(app.get()));
    }

    static void show(String name, View root) throws Exception {
        System.out.println("== " + name + " ==\n" + TestViews.texts(root));
        // A view that has not been laid out has width or height 0, and createBitmap rejects that,
        // so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/start-" + name + ".png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("wrote target/start-" + name + ".png");
    }
}
