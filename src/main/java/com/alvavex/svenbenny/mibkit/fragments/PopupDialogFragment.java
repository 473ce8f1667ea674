package com.alvavex.svenbenny.mibkit.fragments;

import android.support.v4.app.DialogFragment;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;

/**
 * A modal popup: the popup block's items in a dialog.
 */
public class PopupDialogFragment extends DialogFragment {

    public static PopupDialogFragment newInstance(Block block, boolean dualLayout,
                                                  VerticalActionHandler.SoundEffectPlayerCreator soundEffectPlayerCreator,
                                                  AlvavexMediaPlayer audioPlayer, String verticalId, String issueId) {
        throw new UnsupportedOperationException("issue 4");
    }
}
