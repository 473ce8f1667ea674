package com.alvavex.svenbenny.mibkit.utils;

/**
 * The size of the issue's page and of the border around it, in pixels (MIBUtils.getHotZone).
 */
public class IssueBorder {
    public int mIssueWidth;
    public int mIssueHeight;
    public int mBorderWidth;
    public int mBorderHeight;

    public IssueBorder(int issueWidth, int issueHeight, int borderWidth, int borderHeight) {
        mIssueWidth = issueWidth;
        mIssueHeight = issueHeight;
        mBorderWidth = borderWidth;
        mBorderHeight = borderHeight;
    }
}
