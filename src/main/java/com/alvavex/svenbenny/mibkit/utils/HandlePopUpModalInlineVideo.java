package com.alvavex.svenbenny.mibkit.utils;

import android.view.View;

/**
 * Holds the view of the modal popup shown now, so inline video inside it answers media actions.
 */
public class HandlePopUpModalInlineVideo {

    private static final HandlePopUpModalInlineVideo INSTANCE = new HandlePopUpModalInlineVideo();

    private View mView;

    public static HandlePopUpModalInlineVideo getInstance() {
        return INSTANCE;
    }

    public View getView() {
        return mView;
    }

    public void setView(View view) {
        mView = view;
    }
}
