package com.alvavex.svenbenny.whitelabelapplication;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.alvavex.svenbenny.testing.BackendStubRule;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -q test -Dtest=AppStart): the launcher against the backend stand-in;
 * prints the screen's texts and writes it to target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h1920dp")
public class AppStart {

    @Rule
    public BackendStubRule backend = new BackendStubRule();

    @Test
    public void start() throws Exception {
        View screen = AppHost.start().get().getWindow().getDecorView();
        Thread.sleep(1000); // the covers
        AppHost.layout(screen);
        for (String text : AppHost.texts(screen)) {
            System.out.println(text);
        }
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
