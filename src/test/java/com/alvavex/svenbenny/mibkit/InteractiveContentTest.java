/*
 * Tests of VerticalActionHandler driving media and modal popups from a FragmentActivity. The page
 * is a FrameLayout that is never attached to the activity. act() sends an action string for a
 * media block with the fixed vertical "story" and issue "101". popupAction() opens, toggles or
 * closes popups, idles the looper and returns whatever fragment holds the "modal_popup" tag.
 * Results are read from video view shadows, the shared media player, started intents, analytics
 * events collected by onEvent while the test is registered on EventBus, and rows stored by
 * PushEventInDB and formatted by rows().
 */
package com.alvavex.svenbenny.mibkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.activities.MediaActivity;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.fragments.PopupDialogFragment;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;
import com.alvavex.svenbenny.mibkit.utils.HandlePopUpModalInlineVideo;
import com.alvavex.svenbenny.mibkit.utils.MIBContentProvider;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Media and modal popups as VerticalActionHandler drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class InteractiveContentTest {

    /**
     * setup() takes the activity through create, start and resume, so its fragment manager can
     * commit popup dialogs.
     */
    private final ActivityController<FragmentActivity> mController = Robolectric.buildActivity(FragmentActivity.class).setup();
    /**
     * Not final, because the recreation test swaps in the new activity so later lookups use its
     * fragment manager.
     */
    private FragmentActivity mActivity = mController.get();
    /**
     * One player serves every act() call in a test, so audio state carries over from one action to
     * the next.
     */
    private final AlvavexMediaPlayer mPlayer = new AlvavexMediaPlayer(mActivity);
    private final FrameLayout mPage = new FrameLayout(mActivity);
    private final List<String> mEvents = new ArrayList<String>();

    /**
     * EventBus finds this method by its onEvent name once the test registers itself. Each entry
     * reads "description id", for example "Video Start clip".
     */
    public void onEvent(AnalyticsEvent event) {
        mEvents.add(event.mEventDescription + " " + event.mParameters.get("video id"));
    }

    @Test
    public void inlineVideoPlaysPausesAndStopsWithItsAnalytics() {
        MediaBlock video = media("clip", 0, "file:///issue/clip.mp4");
        AlvaVexVideoView view = new AlvaVexVideoView(mActivity);
        // The view takes the block's view id so the handler can find it inside the page.
        view.setId(video.getViewId());
        mPage.addView(view);
        // Registered only around the actions, so that only their events are collected.
        EventBus.getDefault().register(this);

        act(video, VerticalActionHandler.PLAY);
        assertTrue(view.isPlaying());
        act(video, VerticalActionHandler.PAUSE);
        assertFalse(view.isPlaying());
        act(video, VerticalActionHandler.TOGGLE);
        assertTrue(view.isPlaying());
        act(video, VerticalActionHandler.STOP);
        assertEquals(ShadowVideoView.STOP, shadowOf(view).getCurrentVideoState());
        assertEquals(View.GONE, view.getVisibility());
        // Robolectric does not play the clip, so completion is fired through the shadow's
        // listener.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        EventBus.getDefault().unregister(this);

        // The expected events are Start and Played on PLAY, nothing on PAUSE, Start and Played
        // again when TOGGLE resumes, nothing on STOP, then Complete.
        assertEquals(Arrays.asList("Video Start clip", "Video Played clip", "Video Start clip", "Video Played clip",
                "Video Complete clip"), mEvents);
        // Two rows, one for each start. The video rows have no url, so optString falls back to
        // "null".
        assertEquals(Arrays.asList("4 101 story null", "4 101 story null"), rows());
    }

    @Test
    public void aRestartOnToggleVideoTakesItsClipAgainWhenStopped() {
        MediaBlock video = media("clip", 0, "file:///issue/clip.mp4");
        video.setRestartOnToggle(true);
        AlvaVexVideoView view = new AlvaVexVideoView(mActivity);
        view.setId(video.getViewId());
        mPage.addView(view);
        // With restart on toggle, the first toggle starts the clip and the second stops it, as the
        // STOP state below shows.
        act(video, VerticalActionHandler.TOGGLE);
        act(video, VerticalActionHandler.TOGGLE);
        // stopPlayback lets the player go, so the next toggle needs the clip set again
        assertEquals(ShadowVideoView.STOP, shadowOf(view).getCurrentVideoState());
        assertEquals("file:///issue/clip.mp4", shadowOf(view).getVideoURIString());
    }

    @Test
    public void audioPlaysAndPausesThroughThePlayer() throws Exception {
        MediaBlock audio = media("theme", 3, "file:///issue/theme.mp3");
        // without media the player stays idle
        assertFalse(mPlayer.initialize(audio.getUri(), false, true, false));
        mPlayer.start();
        assertFalse(mPlayer.isPlaying());

        // A 1000 ms media entry for the URI lets the shadow player prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mActivity, audio.getUri()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        act(audio, VerticalActionHandler.PLAY);
        assertTrue(mPlayer.isPlaying());
        act(audio, VerticalActionHandler.PAUSE);
        assertFalse(mPlayer.isPlaying());
        act(audio, VerticalActionHandler.TOGGLE);
        // The toggle resumes playback and STOP then halts it, so the next PLAY must start it
        // again.
        act(audio, VerticalActionHandler.STOP);
        assertFalse(mPlayer.isPlaying());
        act(audio, VerticalActionHandler.PLAY);
        assertTrue(mPlayer.isPlaying());
        // Exactly two rows are expected, each carrying the audio URI.
        assertEquals(Arrays.asList("5 101 story file:///issue/theme.mp3", "5 101 story file:///issue/theme.mp3"), rows());
    }

    @Test
    public void fullscreenVideoPlaysInMediaActivityAndFinishesUnlessItLoops() {
        // Runs once without looping and once with it; both passes share mEvents.
        for (boolean loop : new boolean[] {false, true}) {
            MediaBlock video = media("film", 1, "file:///issue/film.mp4");
            video.setRepeatMediaAtEnd(loop);
            act(video, VerticalActionHandler.PLAY);

            // The PLAY action starts an activity, and its intent is replayed to build
            // MediaActivity.
            Intent intent = shadowOf(mActivity).getNextStartedActivity();
            MediaActivity activity = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
            // The content frame's first child is the layout root, and the root's first child is
            // the video view.
            ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            ShadowVideoView view = shadowOf((AlvaVexVideoView) root.getChildAt(0));
            assertEquals("file:///issue/film.mp4", view.getVideoURIString());
            EventBus.getDefault().register(this);
            view.getOnCompletionListener().onCompletion(null);
            EventBus.getDefault().unregister(this);

            // The activity must finish on completion only when the block does not repeat.
            assertEquals(!loop, activity.isFinishing());
        }
        // One Complete event from each pass, whether or not it loops.
        assertEquals(Arrays.asList("Video Complete film", "Video Complete film"), mEvents);
    }

    @Test
    public void externalVideoFileIsServedReadOnlyByTheProvider() throws Exception {
        File file = new File(mActivity.getFilesDir(), "clip.mp4");
        Files.write(file.toPath(), "frames".getBytes("UTF-8"));
        // Wraps the file URI in the provider's content URI; reading and typing both go through the
        // resolver.
        Uri content = MIBContentProvider.getContentUri(mActivity, Uri.fromFile(file));
        ContentResolver resolver = mActivity.getContentResolver();
        // left open: closing a provider's descriptor needs java.io opened to Robolectric on Java 17
        assertEquals("frames", IOUtils.toString(resolver.openInputStream(content), "UTF-8"));
        assertEquals("video/mp4", resolver.getType(content));
        try {
            // Opening for writing must throw FileNotFoundException; if it returns instead, the
            // AssertionError fails the test.
            resolver.openOutputStream(content);
            throw new AssertionError("opened for writing");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void modalPopupOpensInItsTransitionStyleAndTheNextReplacesIt() {
        Vertical vertical = new Vertical();
        // Popups are found by click reference, so each key maps to a block carrying modal popup
        // info.
        vertical.getClickReferenceHashMap().put("p1", popup(PopupInfo.PopupTransitionType.ZOOM));
        vertical.getClickReferenceHashMap().put("p2", popup(PopupInfo.PopupTransitionType.FLIP));
        MediaBlock video = media("pop", 0, "file:///issue/pop.mp4");
        // With autostart set, the popup's copy of the video is expected to play as soon as the
        // popup opens.
        video.setAutoStart(1);
        vertical.getClickReferenceHashMap().get("p1").getBlockItemList().add(video);

        PopupDialogFragment first = popupAction(vertical, "p1", VerticalActionHandler.OPEN);
        // The ZOOM transition maps to the ModalPopup_zoom dialog theme.
        assertEquals(R.style.ModalPopup_zoom, first.getTheme());
        assertTrue(first.getDialog().isShowing());
        AlvaVexVideoView popupVideo = (AlvaVexVideoView) first.getView().findViewById(video.getViewId());
        assertTrue(popupVideo.isPlaying());
        // the page has no such video: the one in the popup answers
        act(video, VerticalActionHandler.PAUSE);
        assertFalse(popupVideo.isPlaying());

        // Opening p2 while p1 shows must remove p1 and leave only the new dialog under the tag.
        PopupDialogFragment second = popupAction(vertical, "p2", VerticalActionHandler.TOGGLE);
        assertFalse(first.isAdded());
        assertEquals(R.style.ModalPopup_flip, second.getTheme());
        // The popup video helper singleton must point at the view of the popup now showing.
        assertSame(second.getView(), HandlePopUpModalInlineVideo.getInstance().getView());

        // CLOSE removes the fragment, so the tag lookup returns null and the singleton lets go of
        // the view.
        assertNull(popupAction(vertical, "p2", VerticalActionHandler.CLOSE));
        assertNull(HandlePopUpModalInlineVideo.getInstance().getView());

        // a popup is not restored: re-created without its block it goes away
        popupAction(vertical, "p1", VerticalActionHandler.OPEN);
        // Recreation rebuilds the activity; the field is replaced so the lookup below uses the new
        // fragment manager.
        mActivity = mController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("modal_popup"));
    }

    private PopupDialogFragment popupAction(Vertical vertical, String popupId, String action) {
        // Runs the action and then idles the main looper, so the fragment transaction has been
        // committed before the lookup.
        VerticalActionHandler.handlePopupAction(mActivity.getSupportFragmentManager(), mActivity, mPlayer, null,
                mPage, vertical, popupId, action, "101");
        shadowOf(Looper.getMainLooper()).idle();
        return (PopupDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("modal_popup");
    }

    private void act(MediaBlock mediaBlock, String action) {
        // "story" and "101" are the vertical and issue ids that appear in the analytics rows.
        VerticalActionHandler.handleMediaAction(mActivity, mPage, mPlayer, mediaBlock, action, "story", "101");
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        // Each row becomes "eventId issueId verticalId url", with "null" when no url is stored.
        for (JSONObject row : PushEventInDB.getInstance().getEvents(mActivity)) {
            rows.add(row.optLong("analytics_event_id") + " " + row.optString("issue_id") + " "
                    + row.optString("vertical_id") + " " + row.optString("url", "null"));
        }
        return rows;
    }

    private static MediaBlock media(String id, int type, String uri) {
        MediaBlock mediaBlock = new MediaBlock();
        mediaBlock.setId(id);
        mediaBlock.setMediaType(type);
        mediaBlock.setUri(Uri.parse(uri));
        return mediaBlock;
    }

    /**
     * Returns an otherwise empty block, so media must be added to its item list to appear in the
     * popup.
     */
    private static Block popup(PopupInfo.PopupTransitionType transition) {
        PopupInfo popupInfo = new PopupInfo();
        popupInfo.setPopupType(PopupInfo.PopupType.MODAL);
        popupInfo.setPopupTransitionType(transition);
        Block block = new Block();
        block.setPopupInfo(popupInfo);
        return block;
    }
}
