/*
 * Inflates the issue layout and wires its three parts to one issue. The main pager gets an
 * IssueViewerAdapter over the issue's verticals, the overlay pager an OverlayAdapter over the
 * overlay verticals, and the scrubber the issue itself. Both adapters share the fragment's child
 * fragment manager and one image-variant string. The vertical list is cut short for an unentitled
 * preview of this same issue, and the pager moves to the starting page only after its adapter is
 * set.
 */
package com.alvavex.svenbenny.mibkit;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.OverlayAdapter;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.PreviewProductSharedPreferences;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;
import com.alvavex.svenbenny.mibkit.views.OverlayViewPager;
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer;

/**
 * Builds the view of an issue: its pager, overlay pager and scrubber.
 */
public class MIBKit {

    /**
     * @param fragment the fragment whose child fragments are the pages
     * @param startingPosition the page shown first
     * @param userAgent picks the image variants (MIBUtils.getAtX)
     */
    public View createIssueView(Fragment fragment, FragmentActivity activity, int startingPosition,
                                MIBIssue issue, String mibUrl, String userAgent) {
        View view = activity.getLayoutInflater().inflate(R.layout.mib_issue_view, null);
        // Computed once from the user agent and the issue version, then handed to both adapters.
        String atX = MIBUtils.getAtX(userAgent, issue.getVersion());

        IssueViewPager pager = (IssueViewPager) view.findViewById(R.id.pager);
        pager.setMIBIssue(issue);
        // A preview that is not entitled holds only the verticals it downloaded, 0..its preview index.
        ArrayList<VerticalListElement> verticals = issue.getVerticalList();
        PreviewProductSharedPreferences preview = new PreviewProductSharedPreferences(activity);
        int previewToIndex = preview.getProductVerticalIndex();
        // All five conditions must hold to trim: the preview flag is set, the product is not
        // entitled, the index is above 0 and below the last index, and the issue folder's name
        // equals the preview product id. For example, with 10 verticals, index 3 keeps positions 0
        // to 3, while index 0 or 9 keeps all 10.
        if (preview.getProductPreview() && !preview.getProductEntitled() && previewToIndex > 0
                && previewToIndex < verticals.size() - 1
                && new File(issue.getMIBPath()).getName().equals(String.valueOf(preview.getProductId()))) {
            // The sublist is copied, so the adapter gets its own list rather than a view backed by
            // the issue's list.
            verticals = new ArrayList<VerticalListElement>(verticals.subList(0, previewToIndex + 1));
        }
        pager.setAdapter(new IssueViewerAdapter(fragment.getChildFragmentManager(), issue, verticals, atX, false));

        OverlayViewPager overlay = (OverlayViewPager) view.findViewById(R.id.overlay);
        if (issue.getOverlay().size() > 0) {
            overlay.setAdapter(new OverlayAdapter(fragment.getChildFragmentManager(), issue, atX));
        } else {
            // With no overlay verticals, the overlay pager gets no adapter and is hidden.
            overlay.setVisibility(View.GONE);
        }

        ((ScrubberDrawer) view.findViewById(R.id.scrubber_drawer)).setIssue(issue);
        // Set after the adapter, so the pager has pages to move to.
        pager.setCurrentItem(startingPosition);
        return view;
    }
}
