package com.alvavex.svenbenny.mibkit.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;

/**
 * A VerticalFragment per overlay vertical of the issue.
 */
public class OverlayAdapter extends FragmentStatePagerAdapter {

    public OverlayAdapter(FragmentManager fm, MIBIssue issue, String atX) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public int getCount() {
        throw new UnsupportedOperationException("issue 4");
    }

    /** The live fragment at that position, or null. */
    public VerticalFragment getFragment(int position) {
        throw new UnsupportedOperationException("issue 4");
    }
}
