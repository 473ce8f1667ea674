/*
 * A ViewPager that pages through the verticals of one issue, sets a fragment per page through
 * IssueViewerAdapter, and acts as an EventBus subscriber from attach to detach. Jump, popup,
 * media, trigger, hot-zone and search events are turned into page changes, block or slide scrolls,
 * and calls on the current fragment and, when it is visible, the current fragment of the sibling
 * overlay pager. The settled page is tracked in mCurrentPage and announced as a sticky
 * VerticalSelectedEvent. Scroll callbacks keep the overlay pager on the overlay of the page being
 * approached, close recorded popups when the page changes, and can show a purchase dialog on the
 * last page of a preview issue. setMIBIssue must run before attaching or paging, since most
 * methods read the issue without a null check.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.OverlayAdapter;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.IssueSelectedEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent;
import com.alvavex.svenbenny.mibkit.events.SearchJumpEvent;
import com.alvavex.svenbenny.mibkit.events.ShowPreviewIssueEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadedEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.PreviewProductSharedPreferences;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IssueViewPager extends ViewPager {
    // special block ids
    public static final String TOP        = "$top";
    public static final String BOTTOM     = "$bottom";
    // special slide keys
    public static final String SLIDE_INDEX_PREFIX = "$slide-";
    public static final String SLIDE_FIRST      = SLIDE_INDEX_PREFIX + "first";
    public static final String SLIDE_LAST       = SLIDE_INDEX_PREFIX + "last";
    public static final String SLIDE_NEXT       = SLIDE_INDEX_PREFIX + "next";
    public static final String SLIDE_PREVIOUS   = SLIDE_INDEX_PREFIX + "previous";
    public static final String SLIDE_CURRENT    = SLIDE_INDEX_PREFIX + "current";
    // magic jump link characters
    public static final String CURRENT = "$current";
    public static final String LAST = "$last";
    public static final String NEXT = "$next";
    public static final String PREVIOUS = "$previous";
    public static final String FIRST = "$first";
    /**
     * Matches a whole segment such as "$slide-3" and captures only the digits, which jumpToSlide
     * turns into the 0-based index 2.
     */
    private Pattern mSlideIndexPattern = Pattern.compile("^\\$slide-(\\d+)$");

    /**
     * Set to the target page by setCurrentItem(int); onPageScrolled then moves mNextSelectedScreen
     * to whichever page is more than half visible, and a change of it closes recorded popups.
     */
    int mCurrentSelectedScreen;
    int mNextSelectedScreen;
    // current page from last swipe
    private int mCurrentPage = -1;
    private MIBIssue mMIBIssue;

    /**
     * When false, touches are neither intercepted nor handled, so only programmatic setCurrentItem
     * calls change the page.
     */
    private boolean mUserCanSwipe = true;

    /**
     * Last position plus offset seen by onPageScrolled; comparing the new value with it tells
     * forward from backward scrolling.
     */
    private float onScrollOffset;
    /**
     * True until the first onPageScrolled of an issue with overlays, which sets the overlay page
     * from the current position because no direction is known yet.
     */
    private boolean checkOverlayOnce = true;
    /**
     * Both are keyed by the page index that was current when a PopupEvent arrived; a later popup
     * on the same page replaces the map entry, and the close passes visit every recorded index.
     */
    HashSet<Integer> popEventIds = new HashSet<Integer>();
    HashMap<Integer, PopupEvent> popEventList = new HashMap<Integer, PopupEvent>();
    /**
     * Page index from the previous onPageScrolled call, used to detect a move of more than one
     * page between callbacks.
     */
    private int lastPosition;
    PopupEvent popupEvent;

    /**
     * Constructor used when the pager is inflated from a layout.
     */
    public IssueViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setUserCanSwipe(boolean userCanSwipe){
        mUserCanSwipe = userCanSwipe;
    }

    /**
     * Must be called before the view is attached, paged or sent events, because setCurrentItem,
     * onPageScrolled and the handlers dereference the issue directly.
     */
    public void setMIBIssue(MIBIssue mibIssue){
        mMIBIssue = mibIssue;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // only accept adapters of type IssueViewerAdapter
        if (!IssueViewerAdapter.class.isInstance(adapter)) {
            throw new IllegalArgumentException("Adapter must be of type IssueViewerAdapter");
        }
        super.setAdapter(adapter);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture to child views, so with swiping disabled the pager
        // never takes a drag from its content.
        if (mUserCanSwipe){
            // an IllegalArgumentException from the pager is swallowed and treated as not intercepted
            try {
                return super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException ex) {
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With swiping disabled, reporting the event as unhandled stops the pager from dragging
        // pages.
        if (mUserCanSwipe){
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Registering before the sticky lookup means later events are delivered normally, while a
        // JumpEvent posted sticky during detachment is taken off the bus and handled here exactly
        // once.
        EventBus.getDefault().register(this);
        super.onAttachedToWindow();
        JumpEvent jumpEvent = EventBus.getDefault().removeStickyEvent(JumpEvent.class);
        if (jumpEvent != null) {
            onEventMainThread(jumpEvent);
        }

        // On the first attach with an issue set, the current item becomes the settled page, which
        // also enables updateCurrentPage; the sticky post keeps the selection on the bus for
        // subscribers registering later, and a re-attach does not post again because mCurrentPage
        // is no longer negative.
        if (mCurrentPage < 0 && mMIBIssue != null) {
            mCurrentPage = this.getCurrentItem();
            VerticalSelectedEvent verticalSelectedEvent = new VerticalSelectedEvent();
            verticalSelectedEvent.mPosition = mCurrentPage;
            verticalSelectedEvent.mIssueGUID = mMIBIssue.getIssueGUID();
            EventBus.getDefault().postSticky(verticalSelectedEvent);
        }
    }

    /**
     * Type 1 shows the bookmark icon fully opaque and every other type hides it; fragments the
     * adapter has not created are skipped.
     */
    public void onEventMainThread(FavoriteEvent favoriteEvent){
        VerticalFragment verticalFragment = ((IssueViewerAdapter)getAdapter()).getFragment(favoriteEvent.mVerticalPosition);
        if (verticalFragment != null) {
            verticalFragment.getView().findViewById(R.id.bookmarkIcon).setAlpha(favoriteEvent.mType == 1 ? 1.0f : 0.0f);
        }
    }

    /**
     * The popup is recorded under the current page before being applied, so closePop and
     * closePopUpJumpEvent can send it a CLOSE action later; the overlay fragment gets the same
     * popup only when the issue has overlays and the overlay pager is visible.
     */
    public void onEventMainThread(PopupEvent popupEvent){

        popEventIds.add(getCurrentItem());
        popEventList.put(getCurrentItem(),popupEvent);

        this.popupEvent = popupEvent;

        VerticalFragment verticalFragment = ((IssueViewerAdapter)getAdapter()).getFragment(getCurrentItem());
        verticalFragment.handlePopupEvent(popupEvent.mPopup, popupEvent.mAction);

        if (this.mMIBIssue.getOverlay() != null && this.mMIBIssue.getOverlay().size() > 0){
            OverlayViewPager overlayPager = (OverlayViewPager)((View)getParent()).findViewById(R.id.overlay);
            if (overlayPager != null && overlayPager.getVisibility() == View.VISIBLE) {
                VerticalFragment overlayFragment = ((OverlayAdapter) overlayPager.getAdapter()).getFragment(overlayPager.getCurrentItem());
                if (overlayFragment != null) {
                    overlayFragment.handlePopupEvent(popupEvent.mPopup, popupEvent.mAction);
                }
            }
        }
    }

    /**
     * Same forwarding as for popups: current fragment first, then the visible overlay fragment
     * when the issue has overlays.
     */
    public void onEventMainThread(MediaEvent mediaEvent){
        VerticalFragment verticalFragment = ((IssueViewerAdapter) getAdapter()).getFragment(getCurrentItem());
        verticalFragment.handleMediaEvent(mediaEvent.mMediaId, mediaEvent.mAction);
        if (this.mMIBIssue.getOverlay() != null && this.mMIBIssue.getOverlay().size() > 0) {
            OverlayViewPager overlayPager = (OverlayViewPager) ((View) getParent()).findViewById(R.id.overlay);
            if (overlayPager != null && overlayPager.getVisibility() == View.VISIBLE) {
                VerticalFragment overlayFragment = ((OverlayAdapter) overlayPager.getAdapter()).getFragment(overlayPager.getCurrentItem());
                if (overlayFragment != null) {
                    overlayFragment.handleMediaEvent(mediaEvent.mMediaId, mediaEvent.mAction);
                }
            }
        }
    }

    /**
     * Records an analytics row, closes recorded popups, then tries the handlers in order and stops
     * at the first that returns true, so "/" is taken by jumpToTop before the generic path branch
     * and slide links are tried before block links.
     */
    public void onEventMainThread(JumpEvent jumpEvent) {
        LogUtils.d("JumpEvent", "path: " + jumpEvent.mPath );

        VerticalFragment frag = ((IssueViewerAdapter) getAdapter()).getFragment(getCurrentItem());

        // The row carries the analytics id looked up by name, the jump path, the issue id derived
        // from the issue path and, only when a current fragment exists, its vertical id.
        VerticalEvents verticalEvents = new VerticalEvents();
        verticalEvents.setAnalytics_event_id(new AlvaVexAnalyticsEvents().getEventId("Jump links clickable area"));
        verticalEvents.setUrl(jumpEvent.mPath);
        verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(mMIBIssue.getMIBPath()));
        if(frag != null) {
            verticalEvents.setVertical_id(frag.getVerticalId());
        }

        PushEventInDB.getInstance().insertInDB(getContext(),verticalEvents);
        closePopUpJumpEvent();

        // handle jump links:
        // j1: jump to a vertical selected in the scrubber view
        // j2: scroll to the top block of the current vertical
        // j3: jump to a slide of the current vertical
        // j4: jump to a block of the current vertical

        if (eventFromScrubber(jumpEvent)) {
            // j1
        } else if (jumpToTop(jumpEvent)) {
            // j2
        } else if (jumpToSlide(jumpEvent)) {
            // j3
        } else if (jumpToBlock(jumpEvent)) {
            // j4
        } else if( !TextUtils.isEmpty(jumpEvent.mPath)) {
            // Fallback for paths of the form "/{vertical}/{block}/{action}"; the isEmpty check
            // guarantees substring(0, 1) has a character to read.
            String[] pathparts;
            if(jumpEvent.mPath.substring(0, 1).equals("/")) {
                int verticalIndex = getRelativePosition(jumpEvent);
                // A negative index means the first segment names no keyword and no vertical; the
                // loop checks the overlay ids, but with a match or without one the method returns
                // without moving.
                if(verticalIndex < 0) {
                    ArrayList<VerticalListElement> miniPlayers = mMIBIssue.getOverlay();
                    String targetId = jumpEvent.mPath.split("/")[1];
                    for(int i = 0; i < miniPlayers.size() ; i++) {
                        if (miniPlayers != null && targetId != null && mMIBIssue.getOverlay().size() > 0) {
                            VerticalListElement miniPlayer = miniPlayers.get(i);
                            if(miniPlayer.getId().equals(targetId)) {
                                // Valid mini player
                                return;
                            }
                        }
                    }
                    return;
                }

                // Example with five pages on page 2: "/$next/intro/open" gives index 3, moves
                // there and posts a sticky ScrollToBlockEvent for position 3, block "intro",
                // action "open"; a trailing "/" as in "/v1/" yields only two parts because split
                // drops trailing empty strings, so no scroll event is posted.
                pathparts = jumpEvent.mPath.split("/");
                this.setCurrentItem(verticalIndex);
                if (pathparts.length > 2) {
                    if (pathparts[2] != null) {
                        ScrollToBlockEvent scrollToBlockEvent = new ScrollToBlockEvent();
                        scrollToBlockEvent.mPosition = verticalIndex;
                        scrollToBlockEvent.mBlockID = pathparts[2];
                        if (pathparts.length > 3) {
                            scrollToBlockEvent.mAction = pathparts[3];
                        }
                        // Posted sticky so it stays on the bus for a subscriber that registers
                        // after the page change.
                        EventBus.getDefault().postSticky(scrollToBlockEvent);
                    }
                }
            }
        }
    }

    /**
     * Handles only path-less events whose position lies in [0, count); an out-of-range position
     * falls through, and because its path is null no later handler matches, so only the analytics
     * row remains.
     */
    private boolean eventFromScrubber(JumpEvent jumpEvent) {
        if (jumpEvent.mPath == null && jumpEvent.mVerticalPosition != -1) {
            if (jumpEvent.mVerticalPosition >= 0) {
                if (jumpEvent.mVerticalPosition < this.getAdapter().getCount()) {
                    // valid mVerticalPosition

                    setCurrentItem(jumpEvent.mVerticalPosition);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the exact path "/" counts; "/x" or "//x" fall through to the later handlers.
     */
    private boolean jumpToTop(JumpEvent jumpEvent) {
        if (jumpEvent.mPath != null) {
            if (jumpEvent.mPath.equals("/")) {
                // scroll to top of current vertical
                ((IssueViewerAdapter) getAdapter()).getFragment(getCurrentItem()).scrollToBlock(TOP);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies when the path has at least two segments and the first is the current fragment's
     * slide id or $current; it then returns the fragment's scroll result, and false lets
     * jumpToBlock and the generic branch try.
     */
    private boolean jumpToSlide(JumpEvent jumpEvent) {
        boolean scrolled = false;
        if (jumpEvent.mPath != null) {
            if (jumpEvent.mPath.startsWith("/")) {
                // pos is vertical in the form: /{vertical_id}/$slide-{slide_id}
                String[] pathparts = jumpEvent.mPath.split("/");
                VerticalFragment frag = ((IssueViewerAdapter) getAdapter()).getFragment(getCurrentItem());
                if (pathparts.length > 2) {
                    // checks if the first path segment is equal to the current slide id
                    // or the jump event path is /$current/
                    if (frag.getCurrentSlideId().equals(pathparts[1]) || CURRENT.equals(pathparts[1])) {
                        String slideToScroll = pathparts[2];
                        String currentSlideId = frag.getCurrentSlideId();
                        Matcher matcher = mSlideIndexPattern.matcher(slideToScroll);
                        // "$slide-3" becomes index 2; "$slide-0" gives -1 and is skipped, and
                        // digits beyond int range are caught and also skipped, so both return
                        // false.
                        if(matcher.matches()) {
                            String slideIndexString = matcher.group(1);
                            int slideIndex = -1;
                            try {
                                slideIndex = Integer.parseInt(slideIndexString);
                                slideIndex -= 1;        // ui.scrollToSlide(x) call is 0-indexed, but json provides a 1-indexed slide Index
                            } catch (NumberFormatException e) {
                            }
                            if(slideIndex >= 0) {
                                // jump to slide with the given index
                                scrolled = frag.scrollToSlide(slideIndex);
                            }
                        } else {
                            // A plain slide id scrolls only when it differs from the slide already
                            // shown; a link to the current slide returns false.
                            if (currentSlideId == null || !(currentSlideId.equals(slideToScroll))) {
                                // jump to slide with the given slide id
                                scrolled = frag.scrollToSlide(slideToScroll);
                            }
                        }
                        return scrolled;
                    }
                }
            }
        }
        return false;
    }


    private boolean jumpToBlock(JumpEvent jumpEvent) {
        if (jumpEvent.mPath != null) {
            // pos is vertical in the form: //{block_id}
            if (jumpEvent.mPath.startsWith("//")) {
                // Example: "//b1".split("//") gives ["", "b1"], so index 1 is the block id.
                String[] pathparts = jumpEvent.mPath.split("//");
                ((IssueViewerAdapter) getAdapter()).getFragment(getCurrentItem()).scrollToBlock(pathparts[1]);
                return true;
            }
        }
        return false;
    }


    /**
     * Resolves the first segment: keywords clamp to the valid range, so with five pages $next on
     * page 4 stays 4 and $previous on page 0 stays 0; any other segment is looked up as a vertical
     * id, and -1 means no match. Callers pass only paths that start with "/".
     */
    private int getRelativePosition(JumpEvent jumpEvent) {
        String path = jumpEvent.mPath.split("/")[1];
        int verticalIndex = -1;
        if (path.equals(CURRENT)) {
            verticalIndex = getCurrentItem();
        } else if (path.equals(LAST)) {
            verticalIndex = getAdapter().getCount() - 1;
        } else if (path.equals(NEXT)) {
            if (getAdapter().getCount() <= getCurrentItem() + 1) {
                verticalIndex = getCurrentItem();
            } else {
                verticalIndex = getCurrentItem() + 1;
            }
        } else if (path.equals(PREVIOUS)) {
            if ((getCurrentItem() - 1) < 0) {
                verticalIndex = 0;
            } else {
                verticalIndex = getCurrentItem() - 1;
            }
        } else if (path.equals(FIRST)) {
            verticalIndex = 0;
        }

        if (verticalIndex == -1) {
            ArrayList<VerticalListElement> verticalList = mMIBIssue.getVerticalList();
            for(int i = 0; i < verticalList.size(); ++i) {
                VerticalListElement verticalListElement = verticalList.get(i);
                if (verticalListElement.getId().equals(path)) {
                    verticalIndex=i;
                    break;
                }
            }
        }
        return verticalIndex;
    }

    @Override
    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();

        // Unregistering stops events reaching a detached view; the preference file is then cleared
        // and refilled, so only slide ids captured at this detach survive.
        EventBus.getDefault().unregister(this);
        SharedPreferences prefs = getContext().getSharedPreferences("com.alvavex.svenbenny.mibkit.VerticalFragment", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();

        IssueViewerAdapter issueViewerAdapter = (IssueViewerAdapter) getAdapter();
        int numberOfFragments = issueViewerAdapter.getCount();
        // Only dual-layout fragments with a non-empty slide id are saved, under keys like
        // "vertical_2_currentSlideId"; apply writes in the background.
        for (int i = 0; i < numberOfFragments; ++i) {
            VerticalFragment vf = issueViewerAdapter.getFragment(i);
            if(vf != null && vf.isDualLayout()) {
                String slideId = vf.getCurrentSlideId();
                if (slideId != null && !slideId.equals("")) {
                    editor.putString("vertical_" + vf.getPosition() + "_" + "currentSlideId", slideId);
                }
            }
        }
        editor.apply();
    }

    /**
     * Offset 0 marks a settled page, so direct page changes announce themselves without waiting
     * for a scroll callback.
     */
    protected void updateCurrentPage(int position) {
        updateCurrentPage(position, 0.0f);
    }

    /**
     * Nothing happens before the attach initialises mCurrentPage or for indices outside the
     * adapter range.
     */
    protected void updateCurrentPage(int position, float positionOffset) {
        // check preconditions and ignore pages < 0
        if(mCurrentPage == -1 || position < 0 || position >= getAdapter().getCount()) {
            return;
        }
        // update current page and fire VerticalSelectedEvent
        if (mCurrentPage != position && positionOffset == 0.0f) {
            mCurrentPage = position;
            VerticalSelectedEvent verticalSelectedEvent = new VerticalSelectedEvent();
            verticalSelectedEvent.mPosition = mCurrentPage;
            verticalSelectedEvent.mIssueGUID = this.mMIBIssue.getIssueGUID();
            EventBus.getDefault().postSticky(verticalSelectedEvent);
        }
    }

    @Override
    public void setCurrentItem(int position, boolean smoothScroll) {
        // smooth scroll only when requested and the issue doesn't disable jump link animations
        super.setCurrentItem(position, !mMIBIssue.isJumpLinkAnimationDisabled() && smoothScroll);
        // Updated directly because a non-smooth change may not produce a scroll callback with
        // offset 0 for the new page.
        updateCurrentPage(position);
    }

    @Override
    public void setCurrentItem(int position) {
        // Resets the baseline that onPageScrolled compares against when deciding whether popups
        // must be closed.
        mCurrentSelectedScreen = position;
        mNextSelectedScreen = position;
        // Disabling jump-link animations makes every single-argument page change instant.
        if (mMIBIssue.isJumpLinkAnimationDisabled()) {
            super.setCurrentItem(position, false); // do not allow smooth scrolling
        } else {
            super.setCurrentItem(position);
        }
        updateCurrentPage(position);
    }

    @Override
    public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        updateCurrentPage(position, positionOffset);

        // Overlay syncing runs only when the issue defines overlays; the overlay pager is looked
        // up as a sibling in the parent view.
        if (this.mMIBIssue.getOverlay() != null && this.mMIBIssue.getOverlay().size() > 0) {
            OverlayViewPager overlayPager = (OverlayViewPager) ((View) getParent()).findViewById(R.id.overlay);
            boolean overlayPageSet = false;

            ArrayList<VerticalListElement> verticalList = mMIBIssue.getVerticalList();
            OverlayAdapter overlayAdapter = (OverlayAdapter) overlayPager.getAdapter();
            overlayAdapter.getFragment(overlayPager.getCurrentItem());

            // Float.compareTo returns 1 or 0 when the issue version is 6.70 or higher, e.g. 6.8
            // gives 1; such issues also hide the overlay pager for verticals without an overlay
            // id, while older issues only change its page.
            int result = new Float(mMIBIssue.getVersion()).compareTo(new Float("6.70"));   // at least 6.70
            if (result == 1 || result == 0) {

                // Example: 60% of the way from page 2 to 3 gives 2.6; above the last value means
                // forward, and the overlay switches to page 3's overlay once more than half of
                // page 3 shows.
                float currentScrollPos =  position + positionOffset;

                if (currentScrollPos > this.onScrollOffset){ // scrolling forward
                    int nextPosition = position + 1;
                    if (nextPosition < verticalList.size() && positionOffset > 0.5){
                        String overlayVertical = verticalList.get(nextPosition).getOverlay();
                        if (overlayVertical == null) {
                            overlayPager.setVisibility(View.GONE);
                        } else {
                            overlayPager.setVisibility(View.VISIBLE);
                            int index = getOverlayIndex(overlayVertical);
                            overlayPager.setCurrentItem(index, false);
                            overlayPageSet = true;
                        }
                    }
                }else if (currentScrollPos < this.onScrollOffset && position >= 0 && positionOffset < 0.5){ // scrolling backward
                    String overlayVertical = verticalList.get(position).getOverlay();
                    if (overlayVertical == null) {
                        overlayPager.setVisibility(View.GONE);
                    } else {
                        overlayPager.setVisibility(View.VISIBLE);
                        int index = getOverlayIndex(overlayVertical);
                        overlayPager.setCurrentItem(index, false);
                        overlayPageSet = true;
                    }
                }


                onScrollOffset = currentScrollPos;

                // The first callback has no earlier scroll value to compare with, so the overlay
                // is set from the page at the current position once.
                if (checkOverlayOnce){
                    String overlayVertical = verticalList.get(position).getOverlay();
                    if (overlayVertical == null) {
                        overlayPager.setVisibility(View.GONE);
                    } else {
                        overlayPager.setVisibility(View.VISIBLE);
                        int index = getOverlayIndex(overlayVertical);
                        overlayPager.setCurrentItem(index, false);
                    }
                    checkOverlayOnce = false;
                }
            }else {

                // Pre-6.70 path: the same forward and backward switching, but overlay visibility
                // is left unchanged.
                float currentScrollPos =  position + positionOffset;

                if (currentScrollPos > this.onScrollOffset){ // scrolling forward
                    int nextPosition = position + 1;
                    if (nextPosition < verticalList.size() && positionOffset > 0.5){
                        String overlayVertical = verticalList.get(nextPosition).getOverlay();
                        int index = getOverlayIndex(overlayVertical);
                        overlayPager.setCurrentItem(index, false);
                        overlayPageSet = true;
                    }
                }else if (currentScrollPos < this.onScrollOffset && position >= 0 && positionOffset < 0.5){ // scrolling backward
                    String overlayVertical = verticalList.get(position).getOverlay();
                    int index = getOverlayIndex(overlayVertical);
                    overlayPager.setCurrentItem(index, false);
                    overlayPageSet = true;
                }


                onScrollOffset = currentScrollPos;

                if (checkOverlayOnce){
                    String overlayVertical = verticalList.get(position).getOverlay();
                    int index = getOverlayIndex(overlayVertical);
                    overlayPager.setCurrentItem(index, false);

                    checkOverlayOnce = false;
                }

            }


            // Popups close whenever the page more than half visible changes; example with selected
            // page 2: reaching 2.6 moves the tracker to 3 and closes, and returning to 2.4 moves
            // it back to 2 without closing because position still equals the selected page.
            if (position == mCurrentSelectedScreen){
                if (positionOffset > 0.5){
                    int nextPosition = position + 1;
                    if (nextPosition != mNextSelectedScreen){
                        mNextSelectedScreen = nextPosition;
                        closePop(overlayPager);
                    }
                }
                else {
                    if (position != mNextSelectedScreen){
                        mNextSelectedScreen = position;
                    }
                }
            }else {
                if (positionOffset > 0.5){
                    int nextPosition = position + 1;
                    if (nextPosition != mNextSelectedScreen){
                        mNextSelectedScreen = nextPosition;
                        closePop(overlayPager);
                    }
                }
                else {
                    if (position != mNextSelectedScreen){
                        mNextSelectedScreen = position;
                        closePop(overlayPager);
                    }

                }
            }

            // A move of more than one page between callbacks, such as an instant jump from 1 to 4,
            // closes popups and sets the overlay straight from the landing page.
            if (position > (lastPosition + 1) || position < (lastPosition - 1)) {
                closePop(overlayPager);

                String overlayVertical = verticalList.get(position).getOverlay();

                int index = getOverlayIndex(overlayVertical);
                overlayPager.setCurrentItem(index, false);
                overlayPageSet = true;
            }

            lastPosition = position;

            // When no branch chose an overlay page, it is pinned to the current item's overlay;
            // getOverlayIndex yields 0 for a missing or unknown id.
            if (!overlayPageSet)
               overlayPager.setCurrentItem(getOverlayIndex(verticalList.get(getCurrentItem()).getOverlay()), false);
        }

        // Preview gating: the last segment of the stored issue path, e.g. 1234 from ".../1234", is
        // used as an issue id and must match the preview product, which must be in preview, not
        // entitled and with a vertical index above 0.
        SharedPreferences prefs = getContext().getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", Context.MODE_PRIVATE);

        if (prefs.contains("issue")) {
            final String issuePath = prefs.getString("issue", null);
            if (issuePath != null) {
                if (isValidIssueId(issuePath.substring(issuePath.lastIndexOf("/") + 1))) {
                    long lastIssueId = Long.parseLong(issuePath.substring(issuePath.lastIndexOf("/") + 1));

                    PreviewProductSharedPreferences previewProductPref = new PreviewProductSharedPreferences(getContext());
                    if(previewProductPref.getProductId() != 0 && lastIssueId == previewProductPref.getProductId() && previewProductPref.getProductPreview() && !previewProductPref.getProductEntitled() && previewProductPref.getProductVerticalIndex() > 0 ){
                        final VerticalFragment fragment = ((IssueViewerAdapter) getAdapter()).getFragment(getCurrentItem());
                        if (fragment != null && fragment.isVisible()) {
                            // Any page before the last clears the shown flag and marks the
                            // fragment; reaching the last page with that mark shows the dialog
                            // once, and mCheckLastPage blocks repeats from further callbacks until
                            // an earlier page is visited again.
                            if (position < (getAdapter().getCount() - 1)) {
                                mCheckLastPage = false;
                                fragment.mCheckPreview = 1;
                            }
                            if (!mCheckLastPage && position == (getAdapter().getCount() - 1) && fragment.mCheckPreview == 1) {
                                purchaseIssueDialog(fragment);
                                mCheckLastPage = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True once the purchase dialog was shown on the last page; reset on scroll callbacks for any
     * earlier page.
     */
    boolean mCheckLastPage = false;

    /**
     * The dialog cannot be dismissed with the back button; the buy button posts a non-sticky
     * ShowPreviewIssueEvent carrying the fragment, and the later button only cancels.
     */
    private void purchaseIssueDialog(final VerticalFragment fragment){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.mib_preview_alert_title));
        builder.setMessage(getResources().getString(R.string.mib_preview_alert_message))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.mib_preview_alert_buy_now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ShowPreviewIssueEvent previewIssueEvent = new ShowPreviewIssueEvent();
                        previewIssueEvent.showPreview = 1;
                        previewIssueEvent.fragment = fragment;
                        EventBus.getDefault().post(previewIssueEvent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.mib_preview_alert_later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * True only when the whole string parses as a long; "12ab", null and numbers beyond the long
     * range all return false.
     */
    private boolean isValidIssueId(final String issueId) {
        try {
            Long.parseLong(issueId);
            return true; // no exception so its valid
        } catch (NumberFormatException nfe) {
            return false;
        } catch (NullPointerException npe) {
            return false;
        }
    }

    /**
     * Sets each recorded event's action to CLOSE in place and applies it to the overlay adapter's
     * fragment at the recorded index, skipping indices without a fragment.
     */
    void closePop(OverlayViewPager overlayPager){
        if (popEventIds.size() > 0){
            for (int id : popEventIds){
                PopupEvent popupEvent = popEventList.get(id);
                VerticalFragment vf = ((OverlayAdapter) overlayPager.getAdapter()).getFragment(id);
                if(popupEvent != null && vf != null) {
                    popupEvent.mAction = VerticalActionHandler.CLOSE;
                    vf.handlePopupEvent(popupEvent.mPopup, popupEvent.mAction);
                }
            }
        }
    }

    /**
     * Same close pass as closePop, but applied to the main adapter's fragments at the recorded
     * page indices.
     */
    void closePopUpJumpEvent() {
        if (popEventIds.size() > 0) {
            for (int id : popEventIds) {
                PopupEvent popupEvent = popEventList.get(id);
                VerticalFragment vf = ((IssueViewerAdapter) getAdapter()).getFragment(id);
                if (popupEvent != null && vf != null) {
                    popupEvent.mAction = VerticalActionHandler.CLOSE;
                    vf.handlePopupEvent(popupEvent.mPopup, popupEvent.mAction);
                }
            }
        }
    }

    /**
     * Position of the overlay with the given id in the issue's overlay list; example with ids [a,
     * b, c]: "c" gives 2, while "z" or null give 0, the first overlay.
     */
    private int getOverlayIndex (String overlayId){

        int index = 0;
        ArrayList<VerticalListElement> verticalList = mMIBIssue.getOverlay();
        for (int i = 0; i < verticalList.size(); i++){

            VerticalListElement v = verticalList.get(i);
            if (v.getId().equals(overlayId)){
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Overlay id of the vertical at the given page; an index outside the vertical list throws.
     */
    private String getOverlayVertical (int position){

        ArrayList<VerticalListElement> verticalList = mMIBIssue.getVerticalList();
        VerticalListElement v = verticalList.get(position);
        return v.getOverlay();
    }

    /**
     * Replies with a non-sticky VerticalSelectedEvent: the settled page when the GUID matches this
     * pager's issue, otherwise position -1.
     */
    public void onEventMainThread(IssueSelectedEvent issueSelectedEvent) {
        // match the verticals issueGUID with the event's issueGUID
        // if it's equal, send an VerticalSelectedEvent
        if (mMIBIssue.getIssueGUID().equals(issueSelectedEvent.mIssueGUID)) {
            VerticalSelectedEvent verticalSelectedEvent = new VerticalSelectedEvent();
            verticalSelectedEvent.mPosition = mCurrentPage;
            verticalSelectedEvent.mIssueGUID = issueSelectedEvent.mIssueGUID;
            EventBus.getDefault().post(verticalSelectedEvent);
        } else {
            // send an VerticalSelectedEvent with invalid position == -1
            VerticalSelectedEvent verticalSelectedEvent = new VerticalSelectedEvent();
            verticalSelectedEvent.mPosition = -1;
            verticalSelectedEvent.mIssueGUID = issueSelectedEvent.mIssueGUID;
            EventBus.getDefault().post(verticalSelectedEvent);
        }
    }

    /**
     * mZone is a bit mask tested only when the issue enables that zone; bit 4 pages forward, bit 1
     * back and bit 2 scrolls to the top, tested in that order, so zone 5 pages forward. ViewPager
     * clamps an out-of-range target, and updateCurrentPage ignores it; zones the issue does not
     * enable post a SingleTapEvent instead.
     */
    public void onEventMainThread(HotZoneEvent hotZoneEvent) {
        if (mMIBIssue.isHotZoneFlagSet(hotZoneEvent.mZone)) {
            LogUtils.d("HotZoneEvent", "got hot-zone event: " + hotZoneEvent.mZone);
            if ((hotZoneEvent.mZone & 4) != 0) {
                this.setCurrentItem(mCurrentPage + 1);
            } else if ((hotZoneEvent.mZone & 1) != 0) {
                this.setCurrentItem(mCurrentPage - 1);
            } else if ((hotZoneEvent.mZone & 2) != 0) {
                IssueViewerAdapter issueViewerAdapter = (IssueViewerAdapter) getAdapter();
                VerticalFragment frag = issueViewerAdapter.getFragment(getCurrentItem());
                frag.scrollToBlock(TOP);
            }
        } else {
            EventBus.getDefault().post(new SingleTapEvent());
        }
    }

    /**
     * Forwards the trigger id to the current fragment and, when the issue has overlays and the
     * overlay pager is visible, to its current fragment.
     */
    public void onEventMainThread(TriggerEvent triggerEvent) {
        LogUtils.d("TriggerEvent", "triggerId: " + triggerEvent.mTriggerId);
        VerticalFragment verticalFragment = ((IssueViewerAdapter) getAdapter()).getFragment(getCurrentItem());
        verticalFragment.handleTriggerEvent(triggerEvent.mTriggerId);
        if (this.mMIBIssue.getOverlay() != null && this.mMIBIssue.getOverlay().size() > 0) {
            OverlayViewPager overlayPager = (OverlayViewPager) ((View) getParent()).findViewById(R.id.overlay);
            if (overlayPager != null && overlayPager.getVisibility() == View.VISIBLE) {
                VerticalFragment overlayFragment = ((OverlayAdapter) overlayPager.getAdapter()).getFragment(overlayPager.getCurrentItem());
                if (overlayFragment != null) {
                    overlayFragment.handleTriggerEvent(triggerEvent.mTriggerId);
                }
            }
        }
    }

    /**
     * Refreshes the adapter so pages reflect newly downloaded verticals.
     */
    public void onEventMainThread(VerticalDownloadedEvent verticalDownloadedEvent) {
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Expects a path without a leading slash and at least three segments, "{vertical}/{slide or
     * block}/{block}"; an unknown vertical id falls back to page 0.
     */
    public  void onEventMainThread(SearchJumpEvent jumpEvent) {
        if(TextUtils.isEmpty(jumpEvent.mPath)) {
            return;
        }
        String pathparts[] = jumpEvent.mPath.split("/");
        int index = 0;

        ArrayList<VerticalListElement> verticalElementList = this.mMIBIssue.getVerticalList();

        for(int i=0; i<verticalElementList.size(); ++i) {
            VerticalListElement verticalElement = verticalElementList.get(i);
            if(verticalElement.getId().equals(pathparts[0])) {
                index = i;
                break;
            }
        }

        this.setCurrentItem(index);

        // A third segment like "b:4" scrolls to searched block 4 in the fragment now current; the
        // part after the colon must be an int.
        if (pathparts[2].contains(":")) {
            String blockIdParts[] = pathparts[2].split(":");
            final IssueViewerAdapter adapter = (IssueViewerAdapter) getAdapter();
            VerticalFragment verticalFragment = adapter.getFragment(getCurrentItem());
            verticalFragment.scrollToSearchedBlock(Integer.parseInt(blockIdParts[1]));
        }

        // Example "v7/$slide-2/b:4": after moving to v7, the non-sticky post "/$current/$slide-2"
        // reaches this pager's JumpEvent handler, where jumpToSlide scrolls to index 1; a second
        // segment with a colon instead scrolls to the tower block named after the colon.
        if (pathparts[1].contains("slide")) {
            JumpEvent slideJumpEvent = new JumpEvent();
            slideJumpEvent.mPath = "/" + CURRENT + "/" + pathparts[1];
            EventBus.getDefault().post(slideJumpEvent);
        } else if(pathparts[1].contains(":")) {
            String blockIdParts[] = pathparts[1].split(":");
            final IssueViewerAdapter adapter = (IssueViewerAdapter) getAdapter();
            VerticalFragment verticalFragment = adapter.getFragment(getCurrentItem());

            verticalFragment.scrollToTowerBlock(blockIdParts[1]);
        }
    }
}
