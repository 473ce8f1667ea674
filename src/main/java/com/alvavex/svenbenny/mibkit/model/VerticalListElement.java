/*
 * An immutable entry of issue.xml's vertical or overlay elements, Parcelable so MIBIssue can write
 * its lists with writeTypedList. IssueParser builds one per element from the id, link, name and
 * overlay attributes, each null when its attribute is absent.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A vertical (or overlay) of issue.xml: its id, folder link, name and overlay.
 */
public class VerticalListElement implements Parcelable {

    public static final Parcelable.Creator<VerticalListElement> CREATOR = new Parcelable.Creator<VerticalListElement>() {
        @Override
        public VerticalListElement createFromParcel(Parcel source) {
            // Arguments are evaluated left to right, so the reads map to id, link, name and
            // overlay in writeToParcel's order.
            return new VerticalListElement(source.readString(), source.readString(), source.readString(), source.readString());
        }

        @Override
        public VerticalListElement[] newArray(int size) {
            return new VerticalListElement[size];
        }
    };

    private final String mId;
    private final String mLink;
    private final String mName;
    private final String mOverlay;

    public VerticalListElement(String id, String link, String name, String overlay) {
        mId = id;
        mLink = link;
        mName = name;
        mOverlay = overlay;
    }

    public String getId() {
        return mId;
    }

    /**
     * The folder name under verticals/ from which IssueParser.parseVertical reads vertical.xml and
     * resolves assets.
     */
    public String getLink() {
        return mLink;
    }

    public String getName() {
        return mName;
    }

    /** The id of the overlay shown over this vertical, or null. */
    public String getOverlay() {
        return mOverlay;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mLink);
        dest.writeString(mName);
        dest.writeString(mOverlay);
    }
}
