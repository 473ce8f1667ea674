/*
 * Shows one vertical of an issue as a pager page. onCreateView parses the vertical and lays out
 * its active deck as a ViewFlipper with one column per slide, or its tower as a ScrollView holding
 * one column. It records each block's view in mBlockViews, which the scroll, media and popup
 * methods rely on, so these work only after onCreateView. From onViewCreated to onDestroyView the
 * fragment listens on the EventBus for jumps, long presses and delayed image sequences. On the
 * main pager, taps become HotZoneEvent posts and long presses toggle bookmarks. The activity must
 * implement FavoriteCallbacks.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent;
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.parsers.IssueParser;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/**
 * One vertical of the issue: its tower as a scrolling column of blocks, or its deck one slide at
 * a time.
 */
public class VerticalFragment extends Fragment implements VerticalActionHandler.SoundEffectPlayerCreator {

    private static final String LOG_TAG = "VerticalFragment";
    /** The slides IssueViewPager saves, under vertical_<position>_currentSlideId. */
    private static final String PREFERENCE_FILE = "com.alvavex.svenbenny.mibkit.VerticalFragment";
    /**
     * Argument keys. Everything the page needs is kept in its arguments, so a fragment re-created
     * by the system rebuilds the same page.
     */
    private static final String ISSUE_PATH_KEY = "issuePath";
    private static final String LINK_KEY = "link";
    private static final String VERTICAL_ID_KEY = "verticalId";
    private static final String NAME_KEY = "name";
    private static final String POSITION_KEY = "position";
    private static final String AT_X_KEY = "atX";
    private static final String OVERLAY_KEY = "overlay";
    /**
     * One to nine digits, so the number always fits in an int. For example, $slide-3 gives index
     * 2, while $slide-0 gives -1, which scrollToSlide(int) refuses.
     */
    private static final Pattern SLIDE_INDEX = Pattern.compile("^\\$slide-(\\d{1,9})$");

    /** 1 while the preview prompt may show on this page (IssueViewPager). */
    public int mCheckPreview;

    private String mIssuePath;
    private String mIssueId;
    private String mVerticalId;
    /**
     * The page's index in the pager. Events name their page by it, and the saved-slide preference
     * key is built from it.
     */
    private int mPosition;
    /** True on the overlay pager: no bookmark gestures and no jumps by position. */
    private boolean mOverlay;
    private Vertical mVertical;
    /** The tower, or null when a deck is shown. */
    private ScrollView mScrollView;
    /** The slides, or null when a tower is shown. */
    private ViewFlipper mSlideFlipper;
    /**
     * Maps each laid-out block to its FrameLayout; modal popups get no entry. The keys are the
     * Block objects of the mVertical parsed in the same onCreateView, which is why onCreateView
     * clears the map before parsing.
     */
    private final HashMap<Block, View> mBlockViews = new HashMap<Block, View>();
    /**
     * One player for this page's media; sound effects get players of their own from createPlayer.
     */
    private AlvavexMediaPlayer mAudioPlayer;
    private GestureDetector mGestureDetector;

    public static VerticalFragment newInstance(String issuePath, VerticalListElement vertical, int position,
                                               String atX, boolean overlay) {
        // Only the list element's link, id and name are kept; the vertical itself is parsed again
        // in each onCreateView.
        Bundle args = new Bundle();
        args.putString(ISSUE_PATH_KEY, issuePath);
        args.putString(LINK_KEY, vertical.getLink());
        args.putString(VERTICAL_ID_KEY, vertical.getId());
        args.putString(NAME_KEY, vertical.getName());
        args.putInt(POSITION_KEY, position);
        args.putString(AT_X_KEY, atX);
        args.putBoolean(OVERLAY_KEY, overlay);
        VerticalFragment fragment = new VerticalFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIssuePath = getArguments().getString(ISSUE_PATH_KEY);
        // The issue folder's name, passed on for bookmarks and media and popup actions.
        mIssueId = IssueIdFromPath.getIssueID(mIssuePath);
        mVerticalId = getArguments().getString(VERTICAL_ID_KEY);
        mPosition = getArguments().getInt(POSITION_KEY);
        mOverlay = getArguments().getBoolean(OVERLAY_KEY);
        mAudioPlayer = new AlvavexMediaPlayer(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup page = (ViewGroup) inflater.inflate(R.layout.mib_vertical, container, false);
        Context context = inflater.getContext();
        // The view, and each block view with it, is rebuilt whenever the page comes back into the
        // pager.
        mBlockViews.clear();
        try {
            mVertical = IssueParser.parseVertical(mIssuePath, getArguments().getString(LINK_KEY), mVerticalId);
        } catch (SAXException | IOException e) {
            // not downloaded yet: an empty page until VerticalDownloadedEvent builds the pages again
            LogUtils.d(LOG_TAG, "no vertical " + mVerticalId + ": " + e);
            mVertical = new Vertical();
            mVertical.setVerticalId(mVerticalId);
        }
        // Set each time the view is built, before the active deck or tower is read below.
        mVertical.setLandscape(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        View content;
        // Both are reset so that exactly one is non-null afterwards. getCurrentSlideId,
        // scrollToSlide, scrollToBlock and scrollToSearchedBlock test them to tell a deck from a
        // tower.
        mScrollView = null;
        mSlideFlipper = null;
        // When the vertical has both a deck and a tower, the deck is shown.
        if (mVertical.getActiveDeck() != null) {
            mSlideFlipper = new ViewFlipper(context);
            for (Slide slide : mVertical.getActiveDeck().getSlideList()) {
                mSlideFlipper.addView(createColumn(context, slide.getBlockList()));
            }
            // clickable, so that the page's gestures see the whole touch
            mSlideFlipper.setClickable(true);
            // The slide IssueViewPager last saved for this position. The overlay pager ignores it,
            // so it stays on the ViewFlipper's first child.
            String savedSlide = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
                    .getString("vertical_" + mPosition + "_currentSlideId", null);
            if (savedSlide != null && !mOverlay) {
                scrollToSlide(savedSlide);
            }
            content = mSlideFlipper;
        } else {
            mScrollView = new ScrollView(context);
            if (mVertical.getActiveTower() != null) {
                mScrollView.addView(createColumn(context, mVertical.getActiveTower().getBlockList()));
            }
            content = mScrollView;
        }
        // Added at index 0, under the layout's own views such as the bookmark icon.
        page.addView(content, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (!mOverlay) {
            mGestureDetector = new GestureDetector(context, new PageGestureListener());
            // Returning false lets the detector only watch. Scrolling and the item views still
            // receive the touch.
            content.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mGestureDetector.onTouchEvent(event);
                    return false;
                }
            });
        }

        // The cast throws if the activity does not implement FavoriteCallbacks. The icon is shown
        // or hidden through its alpha, so it keeps its place in the layout.
        boolean favorite = ((FavoriteCallbacks) getActivity()).isVerticalFavorite(mIssueId, mVerticalId);
        page.findViewById(R.id.bookmarkIcon).setAlpha(favorite ? 1.0f : 0.0f);
        return page;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // sticky: a jump to this page may have been posted before the page was built
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onDestroyView() {
        // Unregistered together with the view, because the handlers use getView and the block
        // views.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * The blocks one under another, each a FrameLayout holding its items at their frames. Modal
     * popups are not laid out; inline popups are, hidden, with the id of their popup id.
     */
    private View createColumn(Context context, ArrayList<Block> blocks) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // Image items have their URI rewritten by getCorrectImagePath with this page's atX
        // argument, and the new URI is stored back into the item.
        String atX = getArguments().getString(AT_X_KEY);
        for (Block block : blocks) {
            PopupInfo popupInfo = block.getPopupInfo();
            // Modal popups are opened later through handlePopupEvent, so they get no view here and
            // no entry in mBlockViews.
            if (popupInfo != null && popupInfo.getPopupType() == PopupInfo.PopupType.MODAL) {
                continue;
            }
            FrameLayout blockView = new FrameLayout(context);
            if (block.getBackground() != null) {
                blockView.setBackgroundColor(MIBUtils.parseARGBColor(block.getAlpha(), block.getBackground()));
            }
            for (AbstractBlockItem item : block.getBlockItemList()) {
                if (item instanceof ImageBlock) {
                    item.setUri(Uri.parse(MIBUtils.getCorrectImagePath(item.getUri().toString(), atX)));
                }
                View view = item.getView(context);
                // a view that sizes itself (zero-size media, a scaled web page) keeps it unless a frame is given
                if (view.getLayoutParams() == null || item.getWidth() >= 0) {
                    // A negative width stretches the item across the block, and a negative height
                    // wraps its content. x and y become margins, so items may overlap inside the
                    // block. For example, a width of 160 at density 2.0 is 320 px.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            item.getWidth() < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : dp(item.getWidth()),
                            item.getHeight() < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(item.getHeight()));
                    params.leftMargin = dp(item.getX());
                    params.topMargin = dp(item.getY());
                    view.setLayoutParams(params);
                }
                blockView.addView(view);
            }
            if (popupInfo != null) {
                // The id is derived from the popup id so the popup can be found in the page view
                // later. INVISIBLE keeps the block's space in the column while hidden.
                blockView.setId(RenderUtils.getValidHashIdFromString(block.getPopupId()));
                blockView.setVisibility(View.INVISIBLE);
            }
            mBlockViews.put(block, blockView);
            column.addView(blockView);
        }
        return column;
    }

    private int dp(int value) {
        // Truncates toward zero: 15 dp at density 1.5 is 22.5 px and gives 22.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void handlePopupEvent(String popupId, String action) {
        // Passes this fragment as the sound-effect player creator, and the page view, where inline
        // popup blocks lie hidden.
        VerticalActionHandler.handlePopupAction(getChildFragmentManager(), getActivity(), mAudioPlayer, this, getView(),
                mVertical, popupId, action, mIssueId);
    }

    public void handleMediaEvent(String mediaId, String action) {
        // Searches the tower's blocks and every slide's blocks, including modal popup blocks,
        // which have no view. The first media item with that id takes the action, and an unknown
        // id does nothing.
        ArrayList<Block> blocks = new ArrayList<Block>();
        if (mVertical.getActiveTower() != null) {
            blocks.addAll(mVertical.getActiveTower().getBlockList());
        }
        if (mVertical.getActiveDeck() != null) {
            for (Slide slide : mVertical.getActiveDeck().getSlideList()) {
                blocks.addAll(slide.getBlockList());
            }
        }
        for (Block block : blocks) {
            for (AbstractBlockItem item : block.getBlockItemList()) {
                if (item instanceof MediaBlock && mediaId.equals(((MediaBlock) item).getId())) {
                    VerticalActionHandler.handleMediaAction(getActivity(), getView(), mAudioPlayer, (MediaBlock) item,
                            action, mVerticalId, mIssueId);
                    return;
                }
            }
        }
    }

    public void handleTriggerEvent(String triggerId) {
        VerticalActionHandler.handleTriggerAction(getActivity(), mVertical, triggerId);
    }

    public String getVerticalId() {
        return mVerticalId;
    }

    /** The current slide's id, "" without a deck. */
    public String getCurrentSlideId() {
        if (mSlideFlipper == null) {
            return "";
        }
        // The displayed child's index is the slide's index, because onCreateView added one column
        // per slide in list order.
        String slideId = mVertical.getActiveDeck().getSlideList().get(mSlideFlipper.getDisplayedChild()).getSlideId();
        return slideId == null ? "" : slideId;
    }

    /**
     * Shows the slide at that index (0-based).
     *
     * @return true when another slide is shown
     */
    public boolean scrollToSlide(int index) {
        // Refuses out-of-range indexes, such as moving next from the last slide or previous from
        // the first, and refuses the slide already shown.
        if (mSlideFlipper == null || index < 0 || index >= mSlideFlipper.getChildCount()
                || index == mSlideFlipper.getDisplayedChild()) {
            return false;
        }
        mSlideFlipper.setDisplayedChild(index);
        return true;
    }

    /**
     * Shows a slide by its id, by $slide-n (1-based) or by IssueViewPager's $slide- keys.
     *
     * @return true when another slide is shown
     */
    public boolean scrollToSlide(String slideKey) {
        if (mSlideFlipper == null) {
            return false;
        }
        int current = mSlideFlipper.getDisplayedChild();
        ArrayList<Slide> slides = mVertical.getActiveDeck().getSlideList();
        // Stays -1 when nothing matches, and scrollToSlide(int) refuses it.
        int index = -1;
        Matcher matcher = SLIDE_INDEX.matcher(slideKey);
        // Keywords are tested before the numeric form and plain ids, so a slide whose id equals a
        // keyword is never reached by id.
        if (IssueViewPager.SLIDE_FIRST.equals(slideKey)) {
            index = 0;
        } else if (IssueViewPager.SLIDE_LAST.equals(slideKey)) {
            // With an empty deck this is -1, so nothing moves.
            index = slides.size() - 1;
        } else if (IssueViewPager.SLIDE_NEXT.equals(slideKey)) {
            index = current + 1;
        } else if (IssueViewPager.SLIDE_PREVIOUS.equals(slideKey)) {
            index = current - 1;
        } else if (IssueViewPager.SLIDE_CURRENT.equals(slideKey)) {
            index = current;
        } else if (matcher.matches()) {
            // For example, $slide-2 gives index 1, the second slide.
            index = Integer.parseInt(matcher.group(1)) - 1;
        } else {
            // The loop does not stop at a match, so with duplicate ids the last slide wins.
            for (int i = 0; i < slides.size(); i++) {
                if (slideKey.equals(slides.get(i).getSlideId())) {
                    index = i;
                }
            }
        }
        return scrollToSlide(index);
    }

    /**
     * Scrolls to a block by its id, to the tower's $top or $bottom, or to a slide ($slide- keys);
     * a block of a deck shows its slide.
     */
    public void scrollToBlock(String blockId) {
        // $slide- keys go to the slide logic even on a tower, where scrollToSlide returns false
        // and nothing moves.
        if (blockId.startsWith(IssueViewPager.SLIDE_INDEX_PREFIX)) {
            scrollToSlide(blockId);
            return;
        }
        // For an unknown id findBlock gives null, and the HashMap then returns null as well.
        View blockView = mBlockViews.get(findBlock(blockId));
        if (mSlideFlipper != null) {
            if (blockView != null) {
                // A block view's parent is its slide's column, a direct child of the flipper, so
                // that column's index is the slide index. On a deck, $top and $bottom do nothing
                // unless a block has that id.
                scrollToSlide(mSlideFlipper.indexOfChild((View) blockView.getParent()));
            }
        } else if (IssueViewPager.TOP.equals(blockId)) {
            scrollTower(null, false, 0);
        } else if (IssueViewPager.BOTTOM.equals(blockId)) {
            // The column is the scroll view's only child, so its bottom is the end of the tower.
            // With no tower the scroll view has no child, so target is null and it scrolls to 0.
            scrollTower(mScrollView.getChildAt(0), true, 0);
        } else if (blockView != null) {
            scrollTower(blockView, false, 0);
        }
    }

    /** Scrolls the tower to that pixel (a search result). */
    public void scrollToSearchedBlock(int pixel) {
        if (mScrollView != null) {
            scrollTower(null, false, pixel);
        }
    }

    /**
     * Scrolls the tower to the block of its n-th img (1-based, every img of vertical.xml counted
     * as UnzipPdfData counts them).
     */
    public void scrollToTowerBlock(String imageNumber) {
        // Parsed before the tower check, so a non-numeric key throws NumberFormatException even on
        // a deck. For example, "3" gives index 2, the third img block.
        int index = Integer.parseInt(imageNumber) - 1;
        if (mScrollView != null && index >= 0 && index < mVertical.getImgBlockList().size()) {
            // A modal popup block has no view, so an img inside one leads nowhere.
            View blockView = mBlockViews.get(mVertical.getImgBlockList().get(index));
            if (blockView != null) {
                scrollTower(blockView, false, 0);
            }
        }
    }

    /**
     * Scrolls the tower to the top (or bottom) of target, or to pixel without a target; after the
     * layout pass, as a page just built has none yet.
     */
    private void scrollTower(final View target, final boolean bottom, final int pixel) {
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                // A block view's top is its offset inside the column, which is the scroll view's
                // content, so it can be used as a scroll position directly.
                mScrollView.scrollTo(0, target == null ? pixel : bottom ? target.getBottom() : target.getTop());
            }
        });
    }

    private Block findBlock(String blockId) {
        // A linear search over laid-out blocks only, so modal popup blocks are never found. With
        // duplicate ids, the map's iteration order decides which block is returned.
        for (Block block : mBlockViews.keySet()) {
            if (blockId.equals(block.getId())) {
                return block;
            }
        }
        return null;
    }

    public boolean isDualLayout() {
        return mVertical.isDualLayout();
    }

    public int getPosition() {
        return mPosition;
    }

    /** A jump (IssueViewPager) to a block of this page; the block's items get the action. */
    public void onEventMainThread(ScrollToBlockEvent event) {
        // Sticky events reach every registered page, so each page checks the position. The
        // matching page removes the event, so later registrations do not get it again.
        if (mOverlay || event.mPosition != mPosition) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(event);
        scrollToBlock(event.mBlockID);
        // $slide-, $top and $bottom keys find no block unless a block has that id, so those jumps
        // carry no action.
        Block block = findBlock(event.mBlockID);
        if (block != null) {
            VerticalActionHandler.handleJumpLinkAction(block, event.mAction);
        }
    }

    /** A long press in web content (HtmlBlock) toggles the bookmark of the page shown. */
    public void onEventMainThread(LongPressEvent event) {
        // Every registered page gets the event, and only the page the pager shows toggles. The
        // view's parent must be the ViewPager.
        if (!mOverlay && ((ViewPager) getView().getParent()).getCurrentItem() == mPosition) {
            toggleBookmark();
        }
    }

    public void onEventMainThread(final ImageSequenceDelayStartEvent event) {
        // The block's delay goes to postDelayed, so it is read in milliseconds.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                event.mImageSequenceBlock.start();
            }
        }, event.mImageSequenceBlock.getDelay());
    }

    /** Adds or removes this vertical's bookmark; IssueViewPager shows the icon on the FavoriteEvent. */
    private void toggleBookmark() {
        FavoriteCallbacks callbacks = (FavoriteCallbacks) getActivity();
        FavoriteEvent event = new FavoriteEvent();
        event.mVerticalPosition = mPosition;
        // The state is read from the activity each time, so a toggle always flips what is stored.
        // Type 0 hides the icon and type 1 shows it.
        if (callbacks.isVerticalFavorite(mIssueId, mVerticalId)) {
            callbacks.onFavoriteRemoved(mIssueId, mVerticalId);
            event.mType = 0;
        } else {
            callbacks.onFavoriteAdded(mIssueId, getArguments().getString(NAME_KEY), null,
                    FavoriteCallbacks.FAVORITE_VERTICAL, mPosition, mVerticalId, true);
            event.mType = 1;
        }
        EventBus.getDefault().post(event);
    }

    /**
     * A single tap posts the hot zone it hit; a long press toggles the bookmark.
     */
    private class PageGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is needed; otherwise GestureDetector drops the rest of
            // the gesture and never reports a tap or a long press.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            View page = getView();
            HotZoneEvent event = new HotZoneEvent();
            // getHotZone reads the page in portrait form: its short side as the width.
            event.mZone = MIBUtils.getHotZone(e, getResources().getDisplayMetrics(), 20,
                    new IssueBorder(Math.min(page.getWidth(), page.getHeight()),
                            Math.max(page.getWidth(), page.getHeight()), 0, 0), false);
            // Posted even when the tap hits no hot zone, with zone 0.
            EventBus.getDefault().post(event);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Only the main pager installs this listener, so overlay pages never toggle a
            // bookmark.
            toggleBookmark();
        }
    }

    @Override
    public AlvavexMediaPlayer createPlayer() {
        // A new player on every call, one per sound effect, so effects can play over each other
        // and over mAudioPlayer.
        return new AlvavexMediaPlayer(getActivity());
    }
}
