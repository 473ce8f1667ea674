/*
 * Robolectric tests that pin down MIBUtils' expected results for colour parsing, hit-testing
 * touches on views and bitmaps, hot zones of the page, directory deletion, image variant paths,
 * URL query building and device checks. Each test builds its own views, metrics or temporary
 * folders, so no state is shared between tests and they can run in any order.
 */
package com.alvavex.svenbenny.mibkit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MIBUtilsTest {

    @Test
    public void coloursAndAlpha() {
        // Alpha 0.5 gives 0x7F and "200,100,50" gives C8, 64 and 32, so the expected value is
        // 0x7FC86432. An unparsable alpha falls back to FF (opaque), and an empty colour string
        // yields 0 whatever the alpha.
        assertEquals(0x7FC86432, MIBUtils.parseARGBColor("0.5", "200,100,50"));
        assertEquals(0xFFC86432, MIBUtils.parseARGBColor("oops", "200,100,50"));
        assertEquals(0, MIBUtils.parseARGBColor("1", ""));
        assertEquals(254, MIBUtils.parseAlpha("2"));
    }

    /**
     * Builds a bare ACTION_DOWN at x, y; the touch-area test adds the root's screen location to
     * these coordinates.
     */
    private static MotionEvent tap(float x, float y) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    @Test
    public void touchAreasFindTheTopmostMatchingChild() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        TextView below = new TextView(activity);
        TextView above = new TextView(activity);
        root.addView(below, new FrameLayout.LayoutParams(100, 100));
        // The 50x50 child is added last, so it lies above the 100x100 one where the two overlap at
        // the top-left.
        root.addView(above, new FrameLayout.LayoutParams(50, 50));
        activity.setContentView(root);
        // Measuring and laying out by hand gives both children real bounds before any hit test
        // runs.
        root.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 200, 200);
        int[] loc = new int[2];
        root.getLocationOnScreen(loc);

        // (10,10) lies in both children and the upper one is expected; (80,80) lies only in the
        // lower one; (150,150) lies in neither.
        assertSame(above, MIBUtils.checkTouchArea(root, tap(loc[0] + 10, loc[1] + 10), TextView.class, 0));
        assertSame(below, MIBUtils.checkTouchArea(root, tap(loc[0] + 80, loc[1] + 80), TextView.class, 0));
        assertNull(MIBUtils.checkTouchArea(root, tap(loc[0] + 150, loc[1] + 150), TextView.class, 0));
        // with tolerance the area is stretched to the touch point
        assertSame(above, MIBUtils.checkTouchArea(root, tap(loc[0] + 150, loc[1] + 150), TextView.class, 1));
        // Once the root is GONE, even a point over both children finds nothing.
        root.setVisibility(View.GONE);
        assertNull(MIBUtils.checkTouchArea(root, tap(loc[0] + 10, loc[1] + 10), TextView.class, 0));
    }

    @Test
    public void touchOnOpaqueReadsTheBitmapsAlpha() {
        ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap starts fully transparent, so only pixel (0,0) is opaque.
        bitmap.setPixel(0, 0, Color.RED);
        image.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap));
        // The 10x10 bounds match the bitmap, so each touch coordinate maps straight onto one
        // pixel.
        image.layout(0, 0, 10, 10);

        assertTrue(MIBUtils.touchOnOpaque(image, tap(0, 0)));
        assertFalse(MIBUtils.touchOnOpaque(image, tap(5, 5)));
        // Without a drawable, any touch counts as opaque.
        image.setImageDrawable(null);
        assertTrue(MIBUtils.touchOnOpaque(image, tap(5, 5)));
    }

    @Test
    public void hotZones() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 1;
        metrics.widthPixels = 400;
        metrics.heightPixels = 800;
        IssueBorder border = new IssueBorder(400, 800, 0, 0);

        // With density 1 and a zone size of 20, a corner touch gives 1, the right edge gives 4,
        // the top edge gives 2 and the centre gives 0.
        assertEquals(1, MIBUtils.getHotZone(tap(5, 5), metrics, 20, border, false));
        assertEquals(4, MIBUtils.getHotZone(tap(390, 400), metrics, 20, border, false));
        assertEquals(2, MIBUtils.getHotZone(tap(200, 5), metrics, 20, border, false));
        assertEquals(0, MIBUtils.getHotZone(tap(200, 400), metrics, 20, border, false));
        // outside wide mode x is measured from the issue's edge, past the border
        IssueBorder bordered = new IssueBorder(400, 800, 100, 0);
        // With a border of 100, x 110 is 10 pixels into the issue, which is inside the zone of 20;
        // in wide mode the same x is far from any edge, so it gives 0.
        assertEquals(1, MIBUtils.getHotZone(tap(110, 400), metrics, 20, bordered, false));
        assertEquals(0, MIBUtils.getHotZone(tap(110, 400), metrics, 20, bordered, true));
    }

    @Test
    public void deleteDirRemovesTheWholeTree() throws Exception {
        File dir = Files.createTempDirectory("issue").toFile();
        new File(dir, "verticals/v1").mkdirs();
        // A file inside a nested folder makes the deletion recurse through a non-empty tree.
        Files.write(new File(dir, "verticals/v1/vertical.xml").toPath(), new byte[]{1});

        assertTrue(MIBUtils.deleteDir(dir));
        assertFalse(dir.exists());
    }

    @Test
    public void imageVariants() throws Exception {
        // Retina iPad and large iPhone names get a suffix. The 960x640 iPhone gets @2x only with
        // version "6.70", not "5.0", and an Android name gets none.
        assertEquals("@2x", MIBUtils.getAtX("iPadRetina_2048x1536_x", "6"));
        assertNull(MIBUtils.getAtX("iPad_1024x768_x", "6"));
        assertEquals("@3x", MIBUtils.getAtX("iPhone_2208x1242_x", "6"));
        assertNull(MIBUtils.getAtX("iPhone_960x640_x", "5.0"));
        assertEquals("@2x", MIBUtils.getAtX("iPhone_960x640_x", "6.70"));
        assertNull(MIBUtils.getAtX("Android_1080x1920_x", "6"));

        // The suffix goes before a .png extension; a .gif path and a null suffix leave the path as
        // it is.
        assertEquals("/a/b@2x.png", MIBUtils.getCorrectImagePath("/a/b.png", "@2x"));
        assertEquals("/a/b.gif", MIBUtils.getCorrectImagePath("/a/b.gif", "@2x"));
        assertEquals("/a/b.png", MIBUtils.getCorrectImagePath("/a/b.png", null));

        File dir = Files.createTempDirectory("img").toFile();
        File plain = new File(dir, "cover.png");
        Files.write(plain.toPath(), new byte[]{1});
        File twoX = new File(dir, "page@2x.jpg");
        Files.write(twoX.toPath(), new byte[]{1});
        // a missing @3x falls back to the variants below it
        assertEquals(plain.getPath(), MIBUtils.thumbnailValidate(dir + "/cover@3x.png", 3));
        assertEquals(twoX.getPath(), MIBUtils.thumbnailValidate(dir + "/page@3x.jpg", 3));
        // an x near the end that is no size suffix stays
        File index = new File(dir, "index@2x.png");
        Files.write(index.toPath(), new byte[]{1});
        // A plain name asked for at level 2 finds the @2x file beside it.
        assertEquals(index.getPath(), MIBUtils.thumbnailValidate(dir + "/index.png", 2));
        // a folder's own @2x stays
        File retina = new File(dir, "images@2x");
        retina.mkdir();
        Files.write(new File(retina, "cover.png").toPath(), new byte[]{1});
        assertEquals(retina + "/cover.png", MIBUtils.thumbnailValidate(retina + "/cover@2x.png", 1));
    }

    @Test
    public void urlParameters() {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // An empty map leaves the URL unchanged, a null value is written as an empty one, and a
        // trailing "&" is not doubled.
        assertEquals("/p", MIBUtils.addPostEntriesToUrl("/p", params));
        params.put("a", "1");
        params.put("b", null);
        assertEquals("/p?a=1&b=", MIBUtils.addPostEntriesToUrl("/p", params));
        assertEquals("/p?x=1&a=1&b=", MIBUtils.addPostEntriesToUrl("/p?x=1", params));
        assertEquals("/p?x=1&a=1&b=", MIBUtils.addPostEntriesToUrl("/p?x=1&", params));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void deviceChecksOnATablet() {
        assertTrue(MIBUtils.isTablet(RuntimeEnvironment.getApplication()));
        assertFalse(MIBUtils.isKindle());
        assertTrue(MIBUtils.isVersionLollipop());
    }

    @Test
    public void deviceChecksOnAPhone() {
        assertFalse(MIBUtils.isTablet(RuntimeEnvironment.getApplication()));
    }
}
