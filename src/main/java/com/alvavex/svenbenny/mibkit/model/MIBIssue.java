/*
 * Carries the parsed contents of an issue between components as a Parcelable. IssueParser fills it
 * through the setters and by adding to the three lists the getters return. writeToParcel and the
 * private Parcel constructor handle the same eight fields in the same order, which lets CREATOR
 * rebuild the object from a parcel.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An issue as its issue.xml gives it: verticals in reading order, overlays, the playlist and
 * the issue's flags.
 */
public class MIBIssue implements Parcelable {

    /**
     * Android reads this static field to rebuild a MIBIssue from a Parcel.
     */
    public static final Parcelable.Creator<MIBIssue> CREATOR = new Parcelable.Creator<MIBIssue>() {
        @Override
        public MIBIssue createFromParcel(Parcel source) {
            return new MIBIssue(source);
        }

        @Override
        public MIBIssue[] newArray(int size) {
            return new MIBIssue[size];
        }
    };

    /**
     * The issue folder on disk; IssueParser resolves playlist sources against it.
     */
    private String mMIBPath;
    /**
     * IssueParser sets the folder name first and replaces it with the guid attribute when present.
     */
    private String mIssueGUID;
    /**
     * Stays "0" unless the parser or a parcel sets another value.
     */
    private String mVersion = "0";
    /**
     * Bitmask tested by isHotZoneFlagSet.
     */
    private int mHotZones;
    private boolean mJumpLinkAnimationDisabled;
    private final ArrayList<VerticalListElement> mVerticalList = new ArrayList<VerticalListElement>();
    private final ArrayList<VerticalListElement> mOverlay = new ArrayList<VerticalListElement>();
    private final ArrayList<Uri> mPlaylistMedia = new ArrayList<Uri>();

    public MIBIssue() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a new field must go at the same position in
     * both, or every later read shifts.
     */
    private MIBIssue(Parcel source) {
        mMIBPath = source.readString();
        mIssueGUID = source.readString();
        mVersion = source.readString();
        mHotZones = source.readInt();
        // The boolean travels as a byte, 1 for true and 0 for false.
        mJumpLinkAnimationDisabled = source.readByte() != 0;
        source.readTypedList(mVerticalList, VerticalListElement.CREATOR);
        source.readTypedList(mOverlay, VerticalListElement.CREATOR);
        source.readTypedList(mPlaylistMedia, Uri.CREATOR);
    }

    public String getMIBPath() {
        return mMIBPath;
    }

    public void setMIBPath(String mibPath) {
        mMIBPath = mibPath;
    }

    public String getIssueGUID() {
        return mIssueGUID;
    }

    public void setIssueGUID(String issueGUID) {
        mIssueGUID = issueGUID;
    }

    /** The issue format's version, a number as text. */
    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public void setHotZones(int hotZones) {
        mHotZones = hotZones;
    }

    /** True when the issue flags every bit of the zone (MIBUtils.getHotZone's values). */
    public boolean isHotZoneFlagSet(int zone) {
        // E.g. hot zones 6 (binary 110): zone 2 gives 6&2=2, true; zone 3 gives 6&3=2, not 3,
        // false; zone 0 is always false though every mask contains it.
        return zone != 0 && (mHotZones & zone) == zone;
    }

    public boolean isJumpLinkAnimationDisabled() {
        return mJumpLinkAnimationDisabled;
    }

    public void setJumpLinkAnimationDisabled(boolean disabled) {
        mJumpLinkAnimationDisabled = disabled;
    }

    public ArrayList<VerticalListElement> getVerticalList() {
        return mVerticalList;
    }

    public ArrayList<VerticalListElement> getOverlay() {
        return mOverlay;
    }

    /** The issue's background audio, in order. */
    public ArrayList<Uri> getPlaylistMedia() {
        return mPlaylistMedia;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMIBPath);
        dest.writeString(mIssueGUID);
        dest.writeString(mVersion);
        dest.writeInt(mHotZones);
        dest.writeByte(mJumpLinkAnimationDisabled ? (byte) 1 : 0);
        // Each typed list is written as its size followed by each element's own writeToParcel; the
        // constructor's readTypedList reverses this with the matching CREATOR.
        dest.writeTypedList(mVerticalList);
        dest.writeTypedList(mOverlay);
        dest.writeTypedList(mPlaylistMedia);
    }
}
