package com.alvavex.svenbenny.mibkit;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.alvavex.svenbenny.mibkit.model.MIBIssue;

/**
 * Builds the view of an issue: its pager, overlay pager and scrubber.
 */
public class MIBKit {

    public View createIssueView(Fragment fragment, FragmentActivity activity, int startingPosition,
                                MIBIssue issue, String mibUrl, String userAgent) {
        throw new UnsupportedOperationException("issue 3");
    }
}
