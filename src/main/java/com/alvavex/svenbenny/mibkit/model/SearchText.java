/*
 * An immutable search hit that can travel in a Parcel. writeToParcel writes the four strings as
 * id, name, text, page, and CREATOR reads them back in that order into the constructor.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A search result: the jump path (id), the vertical's name, the match in context as HTML and
 * the page.
 */
public class SearchText implements Parcelable {

    public static final Parcelable.Creator<SearchText> CREATOR = new Parcelable.Creator<SearchText>() {
        @Override
        public SearchText createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the four reads land in id, name, text and
            // page in the order writeToParcel wrote them; null strings survive the round trip.
            return new SearchText(source.readString(), source.readString(), source.readString(), source.readString());
        }

        @Override
        public SearchText[] newArray(int size) {
            return new SearchText[size];
        }
    };

    private final String mId;
    private final String mName;
    private final String mText;
    private final String mPage;

    public SearchText(String id, String name, String text, String page) {
        mId = id;
        mName = name;
        mText = text;
        mPage = page;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getText() {
        return mText;
    }

    public String getPage() {
        return mPage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mText);
        dest.writeString(mPage);
    }
}
