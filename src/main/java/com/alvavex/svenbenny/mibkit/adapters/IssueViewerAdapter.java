package com.alvavex.svenbenny.mibkit.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;

import java.util.ArrayList;

/**
 * A VerticalFragment per vertical of the issue.
 */
public class IssueViewerAdapter extends FragmentStatePagerAdapter {

    private final MIBIssue mIssue;
    private final ArrayList<VerticalListElement> mVerticals;
    private final String mAtX;
    private final boolean mOverlay;
    /** The live fragments by position. */
    private final SparseArray<VerticalFragment> mFragments = new SparseArray<VerticalFragment>();

    /**
     * @param verticals the pages: the issue's verticals (a preview's only up to its preview index)
     * @param overlay true for the overlay verticals (OverlayAdapter)
     */
    public IssueViewerAdapter(FragmentManager fm, MIBIssue issue, ArrayList<VerticalListElement> verticals,
                              String atX, boolean overlay) {
        super(fm);
        mIssue = issue;
        mVerticals = verticals;
        mAtX = atX;
        mOverlay = overlay;
    }

    @Override
    public Fragment getItem(int position) {
        return VerticalFragment.newInstance(mIssue.getMIBPath(), mVerticals.get(position), position, mAtX, mOverlay);
    }

    @Override
    public int getCount() {
        return mVerticals.size();
    }

    /** Every page is built again on notifyDataSetChanged (a vertical was downloaded). */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        VerticalFragment fragment = (VerticalFragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /** The live fragment at that position, or null. */
    public VerticalFragment getFragment(int position) {
        return mFragments.get(position);
    }
}
