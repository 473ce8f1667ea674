package com.alvavex.svenbenny.mibkit.fragments;

import android.support.v4.app.Fragment;

import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;

/**
 * One vertical of the issue: its tower as a scrolling column of blocks, or its deck one slide at
 * a time.
 */
public class VerticalFragment extends Fragment implements VerticalActionHandler.SoundEffectPlayerCreator {

    /** 1 while the preview prompt may show on this page (IssueViewPager). */
    public int mCheckPreview;

    public void handlePopupEvent(String popupId, String action) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void handleMediaEvent(String mediaId, String action) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void handleTriggerEvent(String triggerId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public String getVerticalId() {
        throw new UnsupportedOperationException("issue 3");
    }

    /** The current slide's id, "" without a deck. */
    public String getCurrentSlideId() {
        throw new UnsupportedOperationException("issue 3");
    }

    public boolean scrollToSlide(int index) {
        throw new UnsupportedOperationException("issue 3");
    }

    public boolean scrollToSlide(String slideKey) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void scrollToBlock(String blockId) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void scrollToSearchedBlock(int pixel) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void scrollToTowerBlock(String imageNumber) {
        throw new UnsupportedOperationException("issue 5");
    }

    public boolean isDualLayout() {
        throw new UnsupportedOperationException("issue 3");
    }

    public int getPosition() {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public AlvavexMediaPlayer createPlayer() {
        return new AlvavexMediaPlayer(getActivity());
    }
}
