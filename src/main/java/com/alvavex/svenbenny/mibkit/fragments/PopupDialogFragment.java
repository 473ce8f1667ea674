package com.alvavex.svenbenny.mibkit.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;
import com.alvavex.svenbenny.mibkit.utils.HandlePopUpModalInlineVideo;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;

/**
 * A modal popup: the popup block's items in a dialog. The block and the players are kept in
 * fields only, so a popup re-created by the system (after process death) dismisses itself.
 * While its view exists it is the view in which inline video answers media actions.
 */
public class PopupDialogFragment extends DialogFragment {

    private Block mBlock;
    private VerticalActionHandler.SoundEffectPlayerCreator mSoundEffectPlayerCreator;
    private AlvavexMediaPlayer mAudioPlayer;
    private String mVerticalId;
    private String mIssueId;

    /**
     * @param dualLayout whether the vertical has a dual layout; the popup looks the same in both
     */
    public static PopupDialogFragment newInstance(Block block, boolean dualLayout,
                                                  VerticalActionHandler.SoundEffectPlayerCreator soundEffectPlayerCreator,
                                                  AlvavexMediaPlayer audioPlayer, String verticalId, String issueId) {
        PopupDialogFragment fragment = new PopupDialogFragment();
        fragment.mBlock = block;
        fragment.mSoundEffectPlayerCreator = soundEffectPlayerCreator;
        fragment.mAudioPlayer = audioPlayer;
        fragment.mVerticalId = verticalId;
        fragment.mIssueId = issueId;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mBlock == null) {
            // re-created without its block: there is nothing to show
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mBlock == null) {
            return null;
        }
        FrameLayout content = new FrameLayout(getActivity());
        if (mBlock.getBackground() != null) {
            content.setBackgroundColor(MIBUtils.parseARGBColor(mBlock.getAlpha(), mBlock.getBackground()));
        }
        for (AbstractBlockItem item : mBlock.getBlockItemList()) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    item.getWidth() < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : dp(item.getWidth()),
                    item.getHeight() < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(item.getHeight()));
            params.leftMargin = dp(item.getX());
            params.topMargin = dp(item.getY());
            content.addView(item.getView(getActivity()), params);
        }
        HandlePopUpModalInlineVideo.getInstance().setView(content);
        return content;
    }

    /**
     * Starts the media marked autostart; each sound effect on a player of its own.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (AbstractBlockItem item : mBlock.getBlockItemList()) {
            if (item instanceof MediaBlock && ((MediaBlock) item).getAutoStart() != 0) {
                MediaBlock mediaBlock = (MediaBlock) item;
                AlvavexMediaPlayer player = mediaBlock.getMediaType() == 4
                        ? mSoundEffectPlayerCreator.createPlayer() : mAudioPlayer;
                VerticalActionHandler.handleMediaAction(getActivity(), view, player, mediaBlock,
                        VerticalActionHandler.PLAY, mVerticalId, mIssueId);
            }
        }
    }

    @Override
    public void onDestroyView() {
        HandlePopUpModalInlineVideo.getInstance().setView(null);
        super.onDestroyView();
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
