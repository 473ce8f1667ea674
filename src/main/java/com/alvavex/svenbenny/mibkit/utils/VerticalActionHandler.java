/*
 * Carries out the actions that interactive content on a vertical asks for: media commands on
 * video, audio and sound-effect blocks, opening, closing and toggling popups, firing
 * clickable-area triggers, and passing jump-link actions to block items. handlePopupAction is the
 * richest path: it finds the popup's block, shows or hides it, keeps radio groups exclusive
 * through closeAllPopupsInRadioGroup, then starts or stops the items inside, handing media items
 * to handleMediaAction. Analytics leave by two routes: AnalyticsEvent objects posted on the
 * default EventBus by sendVideoAnalytics, and VerticalEvents rows written through PushEventInDB by
 * saveMediaAnalytics. State shared across calls lives outside the class: the fragment tagged
 * MODAL_POPUP_TAG, the view held by the HandlePopUpModalInlineVideo singleton, and the audio
 * player the caller passes in.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.activities.MediaActivity;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.fragments.PopupDialogFragment;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Helper methods that carry out media, popup, trigger and jump link actions on a vertical's blocks.
 */
public class VerticalActionHandler {
    /**
     * Used only for the debug logs in the audio branch of handleMediaAction.
     */
    private static final String LOG_TAG = "VerticalActionHandler";
    /**
     * Modal popups are shown under this tag and found again by it, so an open modal is removed
     * before the next one is shown and only one tagged popup is left open.
     */
    private static final String MODAL_POPUP_TAG = "modal_popup";

    /**
     * Actions are compared with equalsIgnoreCase, so "Play" and "PLAY" both match. In
     * handleMediaAction any action other than play, pause or stop takes the toggle branch; in
     * handlePopupAction anything other than open or close toggles. TOGGLE itself is never
     * compared.
     */
    public static final String PLAY = "play";
    public static final String STOP = "stop";
    public static final String PAUSE = "pause";
    public static final String OPEN = "open";
    public static final String CLOSE = "close";
    public static final String TOGGLE = "toggle";


    /**
     * Lets handlePopupAction get a separate player for each auto-started sound effect, so sound
     * effects never take over the shared audio player.
     */
    public interface SoundEffectPlayerCreator {
        AlvavexMediaPlayer createPlayer();
    }


    /**
     * Switches on the block's media type: 0 embedded video, 1 fullscreen video, 2 external video,
     * 3 audio, 4 sound effect; any other value does nothing. The view is searched only for
     * embedded video, while the player is driven for audio and sound effects and supplies the URL
     * and duration that saveMediaAnalytics records for every type.
     */
    public static void handleMediaAction(Context context, View view, AlvavexMediaPlayer player, final MediaBlock mediaBlock, String action, final String verticalId, final String issueId) {
        switch (mediaBlock.getMediaType()) {
            case 0: // embedded video

                // Try to find the video view in the passed-in view. If it isn't
                // found there, it is probably inside a popup, so we'll try looking within the
                // inline media modal popup instead.
                AlvaVexVideoView videoView = (AlvaVexVideoView) view.findViewById(mediaBlock.getViewId());
                // When the view does not contain the video, the inline modal's view is searched;
                // if neither holds it, the method returns with no playback change, no analytics
                // and no completion listener.
                if (videoView == null) {
                    if (HandlePopUpModalInlineVideo.getInstance().getView() == null) {
                        return;
                    }

                    videoView = (AlvaVexVideoView) HandlePopUpModalInlineVideo.getInstance().getView().findViewById(mediaBlock.getViewId());
                    if (videoView == null) {
                        return;
                    }
                }

                // An explicit play disables the view and makes it non-clickable, while the toggle
                // branch below enables it; a video that is already playing is left as it is.
                if (PLAY.equalsIgnoreCase(action)) {
                    videoView.setClickable(false);
                    videoView.setEnabled(false);
                    if (!videoView.isPlaying()) {
                        //track video starts
                        if (videoView.getDuration() == 0) {
                            sendVideoAnalytics(issueId, verticalId, mediaBlock.getId(), 1);
                            saveMediaAnalytics(context, issueId, verticalId, player, true);
                        }

                        videoView.setVisibility(View.VISIBLE);
                        videoView.start();

                        //track video plays
                        sendVideoAnalytics(issueId, verticalId, mediaBlock.getId(), 0);
                    }
                }
                else if (PAUSE.equalsIgnoreCase(action)) {
                    // Pausing a video that is not playing does nothing, so a repeated pause is
                    // harmless.
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                }
                else if (STOP.equalsIgnoreCase(action)) {
                    // Stop hides and stops the video only while it plays; a paused video stays
                    // visible and keeps its position.
                    if (videoView.isPlaying()) {
                        videoView.setVisibility(View.GONE);
                        videoView.stopPlayback();
                    }
                }
                else {
                    // Toggle branch: starts a video that isn't playing, with the same start and
                    // play analytics as an explicit play, and re-enables taps on it.
                    if (!videoView.isPlaying()) {
                        //track video starts
                        if (videoView.getDuration() == 0) {
                            sendVideoAnalytics(issueId, verticalId, mediaBlock.getId(), 1);
                            saveMediaAnalytics(context, issueId, verticalId, player, true);
                        }

                        videoView.setClickable(true);
                        videoView.setEnabled(true);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.start();

                        //track video plays
                        sendVideoAnalytics(issueId, verticalId, mediaBlock.getId(), 0);
                    }
                    else if (mediaBlock.isRestartOnToggle()){
                        // With restart-on-toggle, a toggle on a playing video stops it instead of
                        // pausing it, so the next toggle plays it again. Stopping releases the
                        // player, so the video is set again.
                        videoView.stopPlayback();
                        videoView.setVideoURI(mediaBlock.getUri());
                    }
                    else {
                        videoView.pause();
                    }
                }

                //track complete
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    // Reports "Video Complete" (code 2). The listener is set again on every call
                    // for this view, whatever the action, so each call replaces the one set
                    // before.
                    @Override public void onCompletion(MediaPlayer mp) {
                        sendVideoAnalytics(issueId, verticalId, mediaBlock.getId(), 2);
                    }
                });

                break;
            case 1: // fullscreen video
                // The action is ignored: any action opens MediaActivity, and SINGLE_TOP keeps a
                // second copy from being stacked when it is already on top. Played, start and the
                // DB record are sent on launch, not when playback begins.
                Intent intent = new Intent(context, MediaActivity.class);
                intent.putExtras(MediaActivity.createBundle(mediaBlock, issueId, verticalId));
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);

                //track video plays and starts
                sendVideoAnalytics(issueId, verticalId, mediaBlock.getId(), 0);
                sendVideoAnalytics(issueId, verticalId, mediaBlock.getId(), 1);
                saveMediaAnalytics(context, issueId, verticalId, player, true);

                break;
            case 2: // external video
                Intent intentExternalVideo;
                // Only http and https URIs are passed to the viewer as they are. Any other URI,
                // including one with no scheme, is turned into a content URI by
                // MIBContentProvider, and the launched activity is kept out of recents.
                String scheme = mediaBlock.getUri().getScheme();
                if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                    intentExternalVideo = new Intent(Intent.ACTION_VIEW);
                    intentExternalVideo.setDataAndType(mediaBlock.getUri(), "video/*");
                }
                else {
                    intentExternalVideo = new Intent(Intent.ACTION_VIEW);
                    intentExternalVideo.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intentExternalVideo.setDataAndType(MIBContentProvider.getContentUri(context, mediaBlock.getUri()), "video/*");
                }
                // The use_external_fullscreen_video resource chooses between another app's video
                // player and MediaActivity; when no app can handle the intent, MediaActivity is
                // started instead, here without the SINGLE_TOP flag used for type 1.
                if(context.getResources().getBoolean(R.bool.use_external_fullscreen_video)) {
                    try {
                        context.startActivity(intentExternalVideo);
                    } catch (ActivityNotFoundException e) {
                        Intent videoActivityIntent = new Intent(context, MediaActivity.class);
                        videoActivityIntent.putExtras(MediaActivity.createBundle(mediaBlock, issueId, verticalId));
                        context.startActivity(videoActivityIntent);
                    }
                }
                else {
                    Intent videoActivityIntent = new Intent(context, MediaActivity.class);
                    videoActivityIntent.putExtras(MediaActivity.createBundle(mediaBlock, issueId, verticalId));
                    context.startActivity(videoActivityIntent);
                }

                //track video plays and starts
                sendVideoAnalytics(issueId, verticalId, mediaBlock.getId(), 0);
                sendVideoAnalytics(issueId, verticalId, mediaBlock.getId(), 1);
                saveMediaAnalytics(context, issueId, verticalId, player, true);

                break;
            case 3: // audio

                // Playlist audio is announced on the EventBus with its URI, action and loop flag
                // and recorded as audio analytics; the code then still goes on to drive the local
                // player below.
                if(mediaBlock.isAddToPlayList()) {
                    AudioPlaylistEvent event = new AudioPlaylistEvent();
                    event.mUri = mediaBlock.getUri();
                    event.mAction = action;
                    event.mLoop = mediaBlock.isRepeatMediaAtEnd();
                    EventBus.getDefault().post(event);
                    saveMediaAnalytics(context, issueId, verticalId, player, false);
                }

                // The player is set up again only when it was never set up or holds a different
                // URI, so repeated actions on the same block keep its position. A failed setup is
                // only logged, and the action below still runs.
                if (!player.isInitialized() || !mediaBlock.getUri().equals(player.getUri())) {
                    if (!player.initialize(mediaBlock.getUri(), mediaBlock.isRepeatMediaAtEnd(), false, mediaBlock.isRestartOnToggle())) {
                        LogUtils.d(LOG_TAG, "Unable to initialize audio player");
                    }
                }
                // Before starting, a URI-less pause event is posted so that playlist audio pauses
                // and the two sources do not play at once.
                if (PLAY.equalsIgnoreCase(action)) {
                    LogUtils.d(LOG_TAG, "Sending pause playlist event");
                    AudioPlaylistEvent event = new AudioPlaylistEvent();
                    event.mAction = PAUSE;
                    EventBus.getDefault().post(event);
                    player.start();
                    saveMediaAnalytics(context, issueId, verticalId, player, false);
                }
                else if (PAUSE.equalsIgnoreCase(action)) {
                    player.pause();
                }
                else if (STOP.equalsIgnoreCase(action)) {
                    player.stop();
                }
                else {
                    // Toggle on playing audio either restarts it from 0 (restart-on-toggle) or
                    // pauses it. On stopped audio, playlist blocks are not started here, because
                    // the playlist event above already carried the action.
                    if (player.isPlaying()) {
                        if (mediaBlock.isRestartOnToggle()) {
                            player.seekTo(0);
                            player.start();
                        }
                        else {
                            player.pause();
                        }
                    }
                    else if (!mediaBlock.isAddToPlayList()) {
                        player.start();
                    }
                }
                break;
            // For a sound effect the action is ignored and only initialize(Uri) is called; no
            // start call is made here.
            case 4: // sound effect
                player.initialize(mediaBlock.getUri());
                break;
        }
    }

    // startOrEndEvent: 0 = played, 1 = start, 2 = complete
    public static void sendVideoAnalytics(String issueId, String articleId, String videoId, int startOrEndEvent)
    {
        // Codes: 0 played, 1 start, 2 complete. Any other code leaves the description unset, but
        // the event is still posted with its three parameters. Callers pass the vertical id as
        // articleId.
        AnalyticsEvent event = new AnalyticsEvent();
        if(startOrEndEvent == 0) {
           event.mEventDescription = "Video Played";
        }
        else if(startOrEndEvent == 1) {
            event.mEventDescription = "Video Start";
        }
        else if(startOrEndEvent == 2) {
            event.mEventDescription = "Video Complete";
        }
        event.mParameters.put("issue", issueId);
        event.mParameters.put("article", articleId);
        event.mParameters.put("video id", videoId);
        EventBus.getDefault().post(event);
    }

    /**
     * Looks up the event id by name, "Play video media" or "Play audio media", and fills the row
     * from the player: the URL only when the player has a URI, and the duration as a string. The
     * values come from the passed player, even for video types.
     */
    private static void saveMediaAnalytics(Context context, String issueId, String articleId, AlvavexMediaPlayer player, boolean isVideo){
        VerticalEvents event = new VerticalEvents();
        AlvaVexAnalyticsEvents analyticEvent = new AlvaVexAnalyticsEvents();
        if(isVideo){
            event.setAnalytics_event_id(analyticEvent.getEventId("Play video media"));
        }
        else{
            event.setAnalytics_event_id(analyticEvent.getEventId("Play audio media"));
        }

        event.setIssue_id(issueId);
        event.setVertical_id(articleId);
        if(player.getUri() != null) {
            event.setUrl(player.mUri.toString());
        }
        event.setDuration(String.valueOf(player.getDuration()));
        PushEventInDB.getInstance().insertInDB(context, event);
    }

    /**
     * Finds the block by its click reference; an unknown reference does nothing. Modal popups are
     * shown as a dialog fragment and return early, while inline popups are views in contentView
     * whose contents are started or stopped after the visibility change.
     */
    public static void handlePopupAction(FragmentManager fragmentManager,
                                         Activity activity,
                                         AlvavexMediaPlayer audioPlayer,
                                         SoundEffectPlayerCreator soundEffectPlayerCreator,
                                         View contentView,
                                         Vertical currentVertical,
                                         String clickReferenceId,
                                         String action,
                                         String issueId){
        Block target = currentVertical.getClickReferenceHashMap().get(clickReferenceId);
        if (target == null) {
            return;
        }

        // A null radio group means the popup belongs to no group. The block's popup info must be
        // present here.
        String radioGroupName = target.getPopupInfo().getRadioGroup();

        boolean areMediaAndHtmlAnimationsActive = false;
        // For a modal, any previous modal is removed first. Close stops there, and every other
        // action shows a new popup, so toggling a modal always reopens it. The loop over the
        // popup's items at the end is never reached for modals.
        if (target.getPopupInfo().getPopupType() == PopupInfo.PopupType.MODAL) {
            PopupDialogFragment popup = PopupDialogFragment.newInstance(target, currentVertical.isDualLayout(), soundEffectPlayerCreator, audioPlayer, currentVertical.getVerticalId(), issueId);
            if (radioGroupName != null) {
                // If this item is part of a radio group, close all other popups in that group.
                closeAllPopupsInRadioGroup(contentView, currentVertical, radioGroupName, target.getPopupInfo().getPopupType());
            }

            // Close any open modal popup.
            Fragment previousPopup = fragmentManager.findFragmentByTag(MODAL_POPUP_TAG);
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state.
            if (previousPopup != null) {
                fragmentManager.beginTransaction().remove(previousPopup).commitAllowingStateLoss();
            }

            if (CLOSE.equalsIgnoreCase(action)) {
                return;
            }

            // ModalPopup is the default style; only ZOOM and FLIP choose another, and a null or
            // other transition type keeps the default.
            int style = R.style.ModalPopup;
            if (target.getPopupInfo().getPopupTransitionType() != null) {
                switch (target.getPopupInfo().getPopupTransitionType()) {
                    case ZOOM:
                        style = R.style.ModalPopup_zoom;
                        break;
                    case FLIP:
                        style = R.style.ModalPopup_flip;
                        break;
                }
            }
            popup.setStyle(DialogFragment.STYLE_NO_TITLE, style);
            popup.show(fragmentManager, MODAL_POPUP_TAG);
            return;
        }
        else {
            // Inline popups are found by the view id derived from the popup id; if no such view
            // exists, the method returns with nothing changed.
            View popup = contentView.findViewById( RenderUtils.getValidHashIdFromString(target.getPopupId()) );
            if (popup != null) {
                if (OPEN.equalsIgnoreCase(action)) {
                    if (radioGroupName != null) {
                        closeAllPopupsInRadioGroup(contentView, currentVertical, radioGroupName, target.getPopupInfo().getPopupType());
                    }
                    popup.setVisibility(View.VISIBLE);
                    areMediaAndHtmlAnimationsActive = true;
                }
                else if (CLOSE.equalsIgnoreCase(action)) {
                    popup.setVisibility(View.INVISIBLE);
                    areMediaAndHtmlAnimationsActive = false;
                    // Closing pauses only embedded video (type 0) and audio (type 3) items in the
                    // popup, through the same handleMediaAction used for taps.
                    for (AbstractBlockItem item : target.getBlockItemList()) {
                        if (MediaBlock.class.isInstance(item)) {
                            MediaBlock mediaBlock = (MediaBlock) item;
                            // Fullscreen and external videos and sound effects are left alone
                            if (mediaBlock.getMediaType() != 2 && mediaBlock.getMediaType() != 1 && mediaBlock.getMediaType() != 4) {
                                handleMediaAction(activity, contentView, audioPlayer, mediaBlock, PAUSE, currentVertical.getVerticalId(), issueId);
                            }
                        }
                    }
                }
                else{
                    // Toggle follows the view's current visibility: a visible popup is hidden and
                    // its media paused as on close, otherwise it opens as on open. INVISIBLE keeps
                    // the popup's layout space.
                    if (popup.getVisibility() == View.VISIBLE) {
                        popup.setVisibility(View.INVISIBLE);
                        areMediaAndHtmlAnimationsActive = false;

                        for (AbstractBlockItem item : target.getBlockItemList()) {
                            if (MediaBlock.class.isInstance(item)) {
                                MediaBlock mediaBlock = (MediaBlock) item;
                                // Fullscreen and external videos and sound effects are left alone
                                if (mediaBlock.getMediaType() != 2 && mediaBlock.getMediaType() != 1 && mediaBlock.getMediaType() != 4) {
                                    handleMediaAction(activity, contentView, audioPlayer, mediaBlock, PAUSE, currentVertical.getVerticalId(), issueId);
                                }
                            }
                        }
                    }
                    else {
                        if (radioGroupName != null) {
                            closeAllPopupsInRadioGroup(contentView, currentVertical, radioGroupName, target.getPopupInfo().getPopupType());
                        }
                        popup.setVisibility(View.VISIBLE);
                        areMediaAndHtmlAnimationsActive = true;
                    }
                }
            }
            else {
                return;
            }
        }

        // After an inline popup opens: auto-start media plays, HTML blocks are told they are in
        // view, clickable areas with the Visible trigger fire, image sequences are asked to start
        // after their delay, and auto-play slideshows start.
        if (areMediaAndHtmlAnimationsActive) {
            for (AbstractBlockItem item : target.getBlockItemList()) {
                if (MediaBlock.class.isInstance(item)) {
                    MediaBlock mediaBlock = (MediaBlock) item;
                    if (mediaBlock.getAutoStart() != 0) {
                        // Handle sound effects
                        if (mediaBlock.getMediaType() == 4) {

                            // Each sound effect gets a new player from the creator, so several can
                            // sound at once and none disturbs audioPlayer.
                            AlvavexMediaPlayer temporaryPlayer = soundEffectPlayerCreator.createPlayer();
                            handleMediaAction(activity, contentView, temporaryPlayer, mediaBlock,
                                    PLAY, currentVertical.getVerticalId(), issueId);
                        }
                        else {
                            handleMediaAction(activity, contentView, audioPlayer, mediaBlock, PLAY, currentVertical.getVerticalId(), issueId);
                        }
                    }
                }
                else if (HtmlBlock.class.isInstance(item)) {
                    HtmlBlock htmlBlock = (HtmlBlock) item;
                    htmlBlock.notifyInView(true);
                }
                else if (ClickableAreaBlock.class.isInstance(item)) {
                    // If the clickable area was set to auto-trigger on reveal, then do the needful:
                    ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) item;
                    if (clickableAreaBlock.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Visible) {
                        clickableAreaBlock.trigger(activity);
                    }
                }
                else if (ImageSequenceBlock.class.isInstance(item)) {
                    ImageSequenceBlock imageSequenceBlock = (ImageSequenceBlock) item;
                    ImageSequenceDelayStartEvent imageSequenceDelayStartEvent = new ImageSequenceDelayStartEvent(imageSequenceBlock);
                    EventBus.getDefault().post(imageSequenceDelayStartEvent);

                }
                else if (SlideShowBlock.class.isInstance(item)) {

                    SlideShowBlock slideShowBlock = (SlideShowBlock) item;
                    if(slideShowBlock.isAutoPlay()){
                        slideShowBlock.start();
                    }
                }
            }
        }
        else {
            // Media was already paused above, so only HTML blocks and auto-play slideshows need to
            // be told here.
            for (AbstractBlockItem item : target.getBlockItemList()) {
                // The popup was hidden: tell HTML blocks they are out of view and stop auto-playing slideshows.
                if (HtmlBlock.class.isInstance(item)) {
                    HtmlBlock htmlBlock = (HtmlBlock) item;
                    htmlBlock.notifyInView(false);
                }
                else if (SlideShowBlock.class.isInstance(item)) {
                    SlideShowBlock slideShowBlock = (SlideShowBlock) item;
                    if(slideShowBlock.isAutoPlay()){
                        slideShowBlock.stop();
                    }
                }
            }
        }
    }

    /**
     * Hides every popup view whose block's radio group matches, ignoring case; this includes the
     * target's own popup, which the caller then shows. The popup type passed in is applied to all
     * matches: GONE for modal, INVISIBLE otherwise. Missing views are skipped, and media inside
     * hidden popups is not paused.
     */
    static void closeAllPopupsInRadioGroup(View root, Vertical vertical, String radioGroup, PopupInfo.PopupType popupType) {
        ArrayList<View> matches = new ArrayList<View>();
        // The click-reference values are copied into a list before they are searched.
        ArrayList<Block> targets = new ArrayList<Block>(vertical.getClickReferenceHashMap().values());
        for (Iterator<Block> i = targets.iterator(); i.hasNext(); ) {
            Block target = i.next();
            PopupInfo popupInfo = target.getPopupInfo();
            if (popupInfo != null && radioGroup.equalsIgnoreCase(popupInfo.getRadioGroup()) ) {
                View popup = root.findViewById( RenderUtils.getValidHashIdFromString(target.getPopupId()) );
                matches.add(popup);
            }
        }

        for (Iterator<View> i = matches.iterator(); i.hasNext(); ) {
            View popup = i.next();
            if (popup != null) {
                if (popupType == PopupInfo.PopupType.MODAL) {
                    popup.setVisibility(View.GONE);
                }
                else {
                    popup.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Walks the active deck's slides, then their blocks and block items, and returns the first
     * clickable area with the id; null when there is no deck, no slide list or no match.
     */
    private static ClickableAreaBlock findDeckTriggerTarget(final Vertical vertical, final String clickableAreaId) {
        if (vertical.getActiveDeck() == null) {
            return null;
        }
        if (vertical.getActiveDeck().getSlideList() == null) {
            return null;
        }

        // Search all clickable areas for one whose ID matches the ID passed in.
        for (Iterator<Slide> i = vertical.getActiveDeck().getSlideList().iterator(); i.hasNext();) {
            Slide slide = i.next();
            for (Iterator<Block> j = slide.getBlockList().iterator(); j.hasNext();) {
                Block block = j.next();
                for (Iterator<AbstractBlockItem> k = block.getBlockItemList().iterator(); k.hasNext();) {
                    AbstractBlockItem blockItem = k.next();
                    if (ClickableAreaBlock.class.isInstance(blockItem)) {
                        ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock)blockItem;
                        if (clickableAreaId.equals(clickableAreaBlock.getId())) {
                            return clickableAreaBlock;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same search over the tower's blocks; a null tower gives null.
     */
    private static ClickableAreaBlock findTowerTriggerTarget(final Tower tower, final String clickableAreaId) {
        if (tower == null) {
            return null;
        }

        for (Iterator<Block> i = tower.getBlockList().iterator(); i.hasNext();) {
            Block block = i.next();
            for (Iterator<AbstractBlockItem> j = block.getBlockItemList().iterator(); j.hasNext();) {
                AbstractBlockItem blockItem = j.next();
                if (ClickableAreaBlock.class.isInstance(blockItem)) {
                    ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock)blockItem;
                    if (clickableAreaId.equals(clickableAreaBlock.getId())) {
                        return clickableAreaBlock;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The deck is searched before the tower, so when an id exists in both the deck's block wins.
     * When neither has it, nothing happens.
     */
    public static void handleTriggerAction(Activity activity, Vertical vertical, String clickableAreaId){
        ClickableAreaBlock clickableAreaBlock = findDeckTriggerTarget(vertical, clickableAreaId);
        if (clickableAreaBlock == null) {
            clickableAreaBlock = findTowerTriggerTarget(vertical.getActiveTower(), clickableAreaId);
        }
        if(clickableAreaBlock != null) {
            clickableAreaBlock.trigger(activity);
        }
    }

    /**
     * A null or empty action is ignored; otherwise each item of the block gets the action and
     * decides for itself what it means. The target must not be null.
     */
    public static void handleJumpLinkAction(Block target, String action) {

        if (TextUtils.isEmpty(action)) {
            return;
        }

        for (AbstractBlockItem item : target.getBlockItemList()) {
            item.handleAction(action);
        }
    }

}
