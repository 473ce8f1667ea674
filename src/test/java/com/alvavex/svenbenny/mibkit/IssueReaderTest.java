/*
 * Tests of ContentFragment reading an issue folder that the test writes into a temporary folder.
 * makeIssue writes three verticals: a tower with inline popups and a video, an HTML page, and a
 * dual-layout vertical whose deck holds three slides. makeMediaIssue adds an overlay mini player,
 * a playlist, a slideshow, an image sequence and a sound effect. open() hosts the fragment in
 * ReaderActivity. Tests then drive it mainly by posting events on the default EventBus through
 * post(), which idles the main looper for 500 ms after each event, and read back the pager, its
 * pages and their views. Every controller is kept so tearDown can shut each activity down and
 * clear sticky events before the next test.
 */
package com.alvavex.svenbenny.mibkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.alvavex.svenbenny.applib.AlvaVexActivity;
import com.alvavex.svenbenny.applib.fragments.ContentFragment;
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.OverlayAdapter;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.SearchJumpEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;
import com.alvavex.svenbenny.mibkit.views.OverlayViewPager;
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The issue reader: ContentFragment showing an issue folder as pages, jumps, hot zones, the
 * scrubber, triggers and bookmarks, popup slideshows, the mini player and the playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueReaderTest {

    /**
     * The rule deletes its folders after each test. The folder name, such as "123", appears as the
     * issue id in the bookmark and analytics checks.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Every controller that open() builds, in order, so tests can reach the first activity with
     * get(0).
     */
    private final ArrayList<ActivityController<ReaderActivity>> mControllers = new ArrayList<>();

    /** The app's activity with in-memory bookmarks. */
    public static class ReaderActivity extends AlvaVexActivity {
        /**
         * Bookmarks are keyed "issueId/verticalId", for example "123/images".
         */
        final HashSet<String> mBookmarks = new HashSet<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, so views created during creation use it.
            setTheme(com.alvavex.svenbenny.whitelabelapplication.R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // open() adds the fragment into this container's id.
            container.setId(android.R.id.custom);
            setContentView(container);
        }

        @Override
        public void enablePullTORefresh(boolean enable) {
        }

        @Override
        public boolean isIssueFavorite(String cdsId) {
            return false;
        }

        @Override
        public boolean isVerticalFavorite(String cdsId, String verticalId) {
            // Uses the same "issueId/verticalId" key that onFavoriteAdded stores, so a long press
            // can toggle it.
            return mBookmarks.contains(cdsId + "/" + verticalId);
        }

        @Override
        public void onFavoriteAdded(String cdsId, String title, String image, int type, int pin, String verticalId, boolean downloaded) {
            mBookmarks.add(cdsId + "/" + verticalId);
        }

        @Override
        public void onFavoriteRemoved(String cdsId, String verticalId) {
            mBookmarks.remove(cdsId + "/" + verticalId);
        }
    }

    /** Records the media actions posted (the media player is another area's). */
    public static class MediaRecorder {
        /**
         * The last media event as "id action", for example "m1 play".
         */
        String mLast;

        public void onEvent(MediaEvent event) {
            mLast = event.mMediaId + " " + event.mAction;
        }
    }

    @After
    public void tearDown() {
        for (ActivityController<ReaderActivity> controller : mControllers) {
            // Shuts down each activity still listed; a test that removes its controller has
            // already destroyed that activity itself.
            controller.pause().stop().destroy();
        }
        // Sticky events stay on the default EventBus between tests, so they are cleared here.
        EventBus.getDefault().removeAllStickyEvents();
    }

    private String makeIssue() throws Exception {
        File dir = mTmp.newFolder("123");
        // Three verticals with ids images, web and gallery point at the folders v1, v2 and v3. The
        // pages are expected in that order.
        write(dir, "issue.xml", "<issue guid=\"g123\" hot-zones=\"7\" jump-link-animation=\"0\">"
                + "<vertical id=\"images\" link=\"v1\" name=\"Images\"/><vertical id=\"web\" link=\"v2\" name=\"Web\"/>"
                + "<vertical id=\"gallery\" link=\"v3\" name=\"Gallery\"/></issue>");
        // Five blocks: top, mid (whose clickable t1 opens popup box1), the popups box1 and box2 in
        // radio group g1, and clip holding media m1.
        write(dir, "verticals/v1/vertical.xml", "<vertical><tower>"
                + "<block id=\"top\"><img src=\"a.png\"/></block>"
                + "<block id=\"mid\"><img src=\"a.png\"/><clickable id=\"t1\" action=\"popup\" target=\"box1\" param=\"open\"/></block>"
                + "<block id=\"box1\" popup-id=\"box1\" radio-group=\"g1\"><html src=\"box.html\"/></block>"
                + "<block id=\"box2\" popup-id=\"box2\" radio-group=\"g1\"><html src=\"box.html\"/></block>"
                + "<block id=\"clip\"><media id=\"m1\" type=\"0\" src=\"m.mp4\"/></block></tower></vertical>");
        write(dir, "verticals/v2/vertical.xml",
                "<vertical><tower><block id=\"h\"><html src=\"page.html\" transparent=\"1\"/></block></tower></vertical>");
        // The dual layout has a one-block tower and a deck of slides s1 to s3 holding blocks b1 to
        // b3. Which of the two shows depends on orientation.
        write(dir, "verticals/v3/vertical.xml", "<vertical dual-layout=\"1\"><tower><block id=\"t\"><img src=\"a.png\"/></block></tower><deck>"
                + "<slide slide-id=\"s1\"><block id=\"b1\"><img src=\"a.png\"/></block></slide>"
                + "<slide slide-id=\"s2\"><block id=\"b2\"><img src=\"a.png\"/></block></slide>"
                + "<slide slide-id=\"s3\"><block id=\"b3\"><img src=\"a.png\"/></block></slide></deck></vertical>");
        // Only v1 and v3 refer to a.png. Each gets a 40 × 80 PNG, and the test later checks that
        // width of 40.
        for (String link : new String[] {"v1", "v3"}) {
            File png = new File(dir, "verticals/" + link + "/assets/a.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return dir.getPath();
    }

    private static void write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        // Creates nested folders such as verticals/v1 before the file is written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private ContentFragment open(String path) {
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class).setup();
        mControllers.add(controller);
        // newInstance is reached through the Kotlin companion object.
        ContentFragment fragment = ContentFragment.Companion.newInstance(path);
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.custom, fragment, "content").commit();
        // commit() only schedules the transaction, so idling runs it and lets the pages load.
        idle();
        return fragment;
    }

    private static void idle() {
        // idleFor moves the looper clock ahead by 500 ms, so delayed posts due within that time
        // also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static IssueViewPager pager(ContentFragment fragment) {
        return (IssueViewPager) fragment.getView().findViewById(R.id.pager);
    }

    private static VerticalFragment page(ContentFragment fragment, int position) {
        return ((IssueViewerAdapter) pager(fragment).getAdapter()).getFragment(position);
    }

    /** The tower or the deck of a page. */
    private static View content(ContentFragment fragment, int position) {
        // A page's first child is its ScrollView tower or its ViewFlipper deck.
        return ((ViewGroup) page(fragment, position).getView()).getChildAt(0);
    }

    private static void post(Object event) {
        EventBus.getDefault().post(event);
        idle();
    }

    private static void jump(String path) {
        JumpEvent event = new JumpEvent();
        event.mPath = path;
        post(event);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void opensOnFirstPageThenWhereLeftThenAtARequestedPage() throws Exception {
        String path = makeIssue();
        ContentFragment fragment = open(path);
        IssueViewPager pager = pager(fragment);
        // One page for each of the three verticals.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        ViewGroup column = (ViewGroup) ((ScrollView) content(fragment, 0)).getChildAt(0);
        // All five blocks of v1 are in the tower column, popups included.
        assertEquals(5, column.getChildCount());
        ImageView image = (ImageView) ((ViewGroup) column.getChildAt(0)).getChildAt(0);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        View popup = column.findViewById(RenderUtils.getValidHashIdFromString("box1"));
        // Inline popups start INVISIBLE and the video starts GONE, as the next assertion checks.
        assertEquals(View.INVISIBLE, popup.getVisibility());
        assertEquals(View.GONE, column.findViewById(RenderUtils.getValidHashIdFromString("m1")).getVisibility());

        pager.setCurrentItem(1);
        idle();
        // the dual-layout vertical shows its tower in portrait
        assertTrue(content(fragment, 2) instanceof ScrollView);
        // Pausing and stopping the first activity while on page 1 is expected to save that
        // position for the next open.
        mControllers.get(0).pause().stop();
        assertEquals(1, pager(open(path)).getCurrentItem());

        // A StartingPosition entry keyed by the path overrides the saved page, and it must be
        // removed once it has been used.
        prefs("StartingPosition").edit().putInt(path, 2).commit();
        assertEquals(2, pager(open(path)).getCurrentItem());
        assertFalse(prefs("StartingPosition").contains(path));
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void folderWithoutIssueXmlGivesNoView() throws Exception {
        // With no issue.xml, the fragment creates no view and holds no issue.
        ContentFragment fragment = open(mTmp.newFolder("empty").getPath());
        assertNull(fragment.getView());
        assertNull(fragment.getMibIssue());
    }

    @Test
    public void parsedIssueSurvivesRecreation() throws Exception {
        String path = makeIssue();
        open(path);
        // Deleting issue.xml before recreation means the issue can only come from the fragment's
        // saved state.
        new File(path, "issue.xml").delete();
        mControllers.get(0).recreate();
        idle();
        ContentFragment fragment = (ContentFragment) mControllers.get(0).get().getSupportFragmentManager().findFragmentByTag("content");
        assertEquals("g123", fragment.getMibIssue().getIssueGUID());
        assertEquals(3, pager(fragment).getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void jumpPathsLandOnPageSlideOrBlock() throws Exception {
        ContentFragment fragment = open(makeIssue());
        IssueViewPager pager = pager(fragment);

        // "$last" picks the last page and b2 picks the slide holding that block, which is s2.
        jump("/$last/b2");
        assertEquals(2, pager.getCurrentItem());
        assertTrue(content(fragment, 2) instanceof ViewFlipper);
        assertEquals("s2", page(fragment, 2).getCurrentSlideId());
        // "$next" from the last page is expected to stay on page 2, while b3 still moves to s3.
        jump("/$next/b3");
        assertEquals(2, pager.getCurrentItem());
        assertEquals("s3", page(fragment, 2).getCurrentSlideId());
        // "$slide-2" picks the second slide, s2; "/$current/s3" below picks a slide by its id.
        jump("/$current/$slide-2");
        assertEquals("s2", page(fragment, 2).getCurrentSlideId());
        jump("/$current/s3");
        assertEquals("s3", page(fragment, 2).getCurrentSlideId());
        jump("/gallery/b1");
        assertEquals("s1", page(fragment, 2).getCurrentSlideId());

        // A vertical id and block id scroll the tower so that block's top is at the top of the
        // view.
        jump("/images/mid");
        assertEquals(0, pager.getCurrentItem());
        ScrollView tower = (ScrollView) content(fragment, 0);
        int mid = ((ViewGroup) tower.getChildAt(0)).getChildAt(1).getTop();
        // mid sits below the top block's image, so its top is above 0 and a real scroll is
        // checked.
        assertTrue(mid > 0);
        assertEquals(mid, tower.getScrollY());
        // "/" is expected to scroll back to 0, and "//mid", with the vertical left empty, scrolls
        // to mid again on the current page.
        jump("/");
        assertEquals(0, tower.getScrollY());
        jump("//mid");
        assertEquals(mid, tower.getScrollY());

        jump("/$next");
        assertEquals(1, pager.getCurrentItem());
        // the action goes to the block's items: the media item posts it for its id
        MediaRecorder recorder = new MediaRecorder();
        EventBus.getDefault().register(recorder);
        // The jump goes back to the images page and hands "play" to the clip block.
        jump("/images/clip/play");
        EventBus.getDefault().unregister(recorder);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("m1 play", recorder.mLast);
        // each jump link is an analytics row of its issue and vertical
        String rows = PushEventInDB.getInstance().getEvents(RuntimeEnvironment.getApplication()).toString();
        // The rows must hold analytics event id 3 with issue "123" and vertical "gallery".
        assertTrue(rows, rows.contains("\"analytics_event_id\":3") && rows.contains("\"issue_id\":\"123\"")
                && rows.contains("\"vertical_id\":\"gallery\""));
    }

    private static void popup(String id, String action) {
        PopupEvent event = new PopupEvent();
        event.mPopup = id;
        event.mAction = action;
        post(event);
    }

    @Test
    public void inlinePopupsOpenCloseAndToggleWithinTheirRadioGroup() throws Exception {
        View page = page(open(makeIssue()), 0).getView();
        View box1 = page.findViewById(RenderUtils.getValidHashIdFromString("box1"));
        View box2 = page.findViewById(RenderUtils.getValidHashIdFromString("box2"));

        // Opening box2 in group g1 hides box1. A second toggle hides box2, and close hides box1.
        popup("box1", "open");
        assertEquals(View.VISIBLE, box1.getVisibility());
        popup("box2", "toggle");
        assertEquals(View.VISIBLE, box2.getVisibility());
        assertEquals(View.INVISIBLE, box1.getVisibility());
        popup("box2", "toggle");
        assertEquals(View.INVISIBLE, box2.getVisibility());
        popup("box1", "open");
        popup("box1", "close");
        assertEquals(View.INVISIBLE, box1.getVisibility());
    }

    @Test
    public void aSearchResultMovesTheReaderThere() throws Exception {
        ContentFragment fragment = open(makeIssue());
        IssueViewPager pager = pager(fragment);
        SearchJumpEvent toPage = new SearchJumpEvent();
        // A search path naming the web vertical moves the pager to its page, index 1.
        toPage.mPath = "web/2/p:0";
        post(toPage);
        assertEquals(1, pager.getCurrentItem());

        // the second picture of the tower, as UnzipPdfData counts them
        SearchJumpEvent toImage = new SearchJumpEvent();
        toImage.mPath = "images/t:2/0";
        post(toImage);
        assertEquals(0, pager.getCurrentItem());
        ScrollView tower = (ScrollView) content(fragment, 0);
        // The scroll must end at the top of the tower's second block, which holds that picture.
        assertEquals(((ViewGroup) tower.getChildAt(0)).getChildAt(1).getTop(), tower.getScrollY());
    }

    @Test
    public void tapsInHotZonesMoveAndOtherTapsOpenTheScrubber() throws Exception {
        String path = makeIssue();
        ContentFragment fragment = open(path);
        IssueViewPager pager = pager(fragment);
        // The pager is laid out by now, so width gives the real hot-zone edges.
        int width = pager.getWidth();

        // A tap 2 px from the right edge moves forward one page; the one below, 2 px from the left
        // edge, moves back.
        tap(content(fragment, 0), width - 2, 200);
        assertEquals(1, pager.getCurrentItem());
        tap(content(fragment, 1), 2, 200);
        assertEquals(0, pager.getCurrentItem());
        ScrollView tower = (ScrollView) content(fragment, 0);
        tower.scrollTo(0, 300);
        // A tap at y = 5 near the top scrolls the tower back to 0 instead of changing page.
        tap(tower, width / 2, 5);
        assertEquals(0, tower.getScrollY());

        ScrubberDrawer scrubber = (ScrubberDrawer) fragment.getView().findViewById(R.id.scrubber_drawer);
        assertFalse(scrubber.isOpened());
        // A tap in the middle of the page opens the scrubber drawer.
        tap(tower, width / 2, 200);
        assertTrue(scrubber.isOpened());
        ListView list = (ListView) scrubber.getContent();
        // The scrubber list marks the current page, 0; clicking row 2 moves the pager to page 2.
        assertEquals(0, list.getCheckedItemPosition());
        list.performItemClick(null, 2, 2);
        idle();
        assertEquals(2, pager.getCurrentItem());

        // in landscape only the page's right edge is the east zone
        RuntimeEnvironment.setQualifiers("+land");
        fragment = open(path);
        pager = pager(fragment);
        pager.setCurrentItem(0);
        idle();
        // A tap at three quarters of the width is outside the east zone in landscape, so the page
        // does not change.
        tap(content(fragment, 0), pager.getWidth() * 3 / 4, 200);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void triggerFiresItsClickableAreaAndLongPressTogglesTheBookmark() throws Exception {
        ContentFragment fragment = open(makeIssue());
        TriggerEvent trigger = new TriggerEvent();
        // Firing t1 runs the clickable in block mid, whose popup action opens box1.
        trigger.mTriggerId = "t1";
        post(trigger);
        View popup = page(fragment, 0).getView().findViewById(RenderUtils.getValidHashIdFromString("box1"));
        assertEquals(View.VISIBLE, popup.getVisibility());

        View icon = page(fragment, 0).getView().findViewById(R.id.bookmarkIcon);
        // The bookmark icon is transparent until the current vertical is bookmarked.
        assertEquals(0f, icon.getAlpha(), 0f);
        // A long press bookmarks the current vertical, "123/images", and shows the icon on that
        // page only; a second press removes the bookmark.
        post(new LongPressEvent());
        ReaderActivity activity = (ReaderActivity) fragment.getActivity();
        assertTrue(activity.mBookmarks.contains("123/images"));
        assertEquals(1f, icon.getAlpha(), 0f);
        assertEquals(0f, page(fragment, 1).getView().findViewById(R.id.bookmarkIcon).getAlpha(), 0f);
        post(new LongPressEvent());
        assertTrue(activity.mBookmarks.isEmpty());
        assertEquals(0f, icon.getAlpha(), 0f);
    }

    /**
     * Counts SubscriberExceptionEvent, which EventBus posts when a subscriber throws; the test
     * registers itself only around the trigger.
     */
    private int mFailures;

    public void onEvent(SubscriberExceptionEvent event) {
        mFailures++;
    }

    @Test
    public void aTriggerWhileTheMiniPlayersPageIsGoneFailsNothing() throws Exception {
        OverlayViewPager overlay = (OverlayViewPager) open(makeMediaIssue().getPath()).getView().findViewById(R.id.overlay);
        OverlayAdapter adapter = (OverlayAdapter) overlay.getAdapter();
        // destroyItem followed by finishUpdate removes the mini player's fragment, so the trigger
        // finds no overlay page.
        adapter.destroyItem(overlay, 0, adapter.getFragment(0));
        adapter.finishUpdate(overlay);
        EventBus.getDefault().register(this);
        TriggerEvent trigger = new TriggerEvent();
        trigger.mTriggerId = "t1";
        post(trigger);
        EventBus.getDefault().unregister(this);
        assertEquals(0, mFailures);
    }

    /** Version 6.70: a mini player over page 1, a playlist, popups with a slideshow, an image sequence, a sound effect. */
    private File makeMediaIssue() throws Exception {
        File dir = mTmp.newFolder("124");
        // Vertical a carries overlay mini (linked to o1), and the playlist names two tracks under
        // shared_assets.
        write(dir, "issue.xml", "<issue version=\"6.70\"><vertical id=\"a\" link=\"v1\" name=\"A\" overlay=\"mini\"/>"
                + "<vertical id=\"b\" link=\"v2\" name=\"B\"/><overlay id=\"mini\" link=\"o1\" name=\"Mini\"/>"
                + "<playlist><media src=\"shared_assets/a.mp3\"/><media src=\"shared_assets/b.mp3\"/></playlist></issue>");
        // Popup "show" holds an autoplaying slideshow with a 1000 ms interval and an image
        // sequence with a 500 ms delay. Popup "fx" holds sound effect s with autostart.
        write(dir, "verticals/v1/vertical.xml", "<vertical><tower><block id=\"show\" popup-id=\"show\">"
                + "<slideshow autoplay=\"1\" interval=\"1000\"><img src=\"a.png\"/><img src=\"a.png\"/></slideshow>"
                + "<imagesequence delay=\"500\"><img src=\"a.png\"/><img src=\"a.png\"/></imagesequence></block>"
                + "<block id=\"fx\" popup-id=\"fx\"><media id=\"s\" type=\"4\" autostart=\"1\" src=\"fx.mp3\"/></block></tower></vertical>");
        // The same single-image page serves as vertical b and as the overlay's content.
        String page = "<vertical><tower><block id=\"p\"><img src=\"a.png\"/></block></tower></vertical>";
        write(dir, "verticals/v2/vertical.xml", page);
        write(dir, "verticals/o1/vertical.xml", page);
        return dir;
    }

    @Test
    public void openingAPopupStartsItsSlideshowAndAfterItsDelayItsImageSequence() throws Exception {
        ViewGroup box = (ViewGroup) page(open(makeMediaIssue().getPath()), 0).getView()
                .findViewById(RenderUtils.getValidHashIdFromString("show"));
        ViewFlipper slideshow = (ViewFlipper) box.getChildAt(0);
        // The box's second child shows the image sequence as an AnimationDrawable.
        AnimationDrawable sequence = (AnimationDrawable) ((ImageView) box.getChildAt(1)).getDrawable();
        // Robolectric's window reports GONE, which holds any flipper back
        box.getRootView().dispatchWindowVisibilityChanged(View.VISIBLE);
        PopupEvent open = new PopupEvent();
        open.mPopup = "show";
        open.mAction = "open";
        // Posted directly rather than through post(), so the clock can be advanced in two steps.
        EventBus.getDefault().post(open);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // At 400 ms neither the 500 ms sequence delay nor the 1000 ms slideshow interval has
        // passed.
        assertFalse(sequence.isRunning());
        assertEquals(0, slideshow.getDisplayedChild());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(sequence.isRunning());
        // At 1000 ms both have passed: the sequence runs and the slideshow has moved to its second
        // image.
        assertEquals(1, slideshow.getDisplayedChild());
        popup("show", "close");
        assertFalse(slideshow.isFlipping());
    }

    @Test
    public void theMiniPlayerShowsOverItsPageOnly() throws Exception {
        ContentFragment fragment = open(makeMediaIssue().getPath());
        OverlayViewPager overlay = (OverlayViewPager) fragment.getView().findViewById(R.id.overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNotNull(((OverlayAdapter) overlay.getAdapter()).getFragment(0).getView());
        IssueViewPager pager = pager(fragment);
        // a swipe to page 2 and back
        pager.setCurrentItem(1);
        // Scrolling with an offset of 0.6 after selecting page 1 is expected to hide the overlay;
        // 0.4 on the way back shows it again.
        pager.onPageScrolled(0, 0.6f, 192);
        assertEquals(View.GONE, overlay.getVisibility());
        pager.setCurrentItem(0);
        pager.onPageScrolled(0, 0.4f, 128);
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void thePlaylistPlaysInOrderAndASoundEffectPlaysOnItsOwnPlayer() throws Exception {
        File dir = makeMediaIssue();
        final ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every shadow player as it is created, so the newest one is always the last in
        // the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        DataSource[] sounds = new DataSource[3];
        String[] paths = {"shared_assets/a.mp3", "shared_assets/b.mp3", "verticals/v1/assets/fx.mp3"};
        // Registers 1000 ms media for both playlist tracks and the effect, at the paths the issue
        // resolves them to.
        for (int i = 0; i < 3; i++) {
            sounds[i] = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(dir, paths[i])));
            ShadowMediaPlayer.addMediaInfo(sounds[i], new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        open(dir.getPath());
        AudioPlaylistEvent play = new AudioPlaylistEvent();
        play.mAction = "play";
        post(play);
        // The newest player after play must hold the first playlist track.
        ShadowMediaPlayer first = players.get(players.size() - 1);
        assertEquals(sounds[0], first.getDataSource());
        assertTrue(first.isReallyPlaying());
        AudioPlaylistEvent pause = new AudioPlaylistEvent();
        pause.mAction = "pause";
        post(pause);
        assertFalse(first.isReallyPlaying());
        // resumed, the first track ends and the second plays
        post(play);
        // The first track played 500 ms before pausing and 500 ms after resuming; 100 ms more
        // takes it past its 1000 ms length, so the second track starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowMediaPlayer second = players.get(players.size() - 1);
        assertEquals(sounds[1], second.getDataSource());
        assertTrue(second.isReallyPlaying());

        popup("fx", "open");
        // Opening fx creates its own player for the effect while the playlist's second track keeps
        // playing.
        ShadowMediaPlayer effect = players.get(players.size() - 1);
        assertEquals(sounds[2], effect.getDataSource());
        assertTrue(effect.isReallyPlaying());
        assertTrue(second.isReallyPlaying());
        // closing the popup plays no sound
        int made = players.size();
        popup("fx", "close");
        assertEquals(made, players.size());
        // the playlist ends with the activity
        mControllers.get(0).get().finish();
        // Removed from the list so tearDown does not shut this activity down a second time; the
        // playlist must stop with it.
        mControllers.remove(0).pause().stop().destroy();
        assertFalse(second.isReallyPlaying());
    }
}
