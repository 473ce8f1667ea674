/*
 * Callbacks for asking whether an issue or vertical is a favorite and for reporting favorites
 * being added or removed.
 */
package com.alvavex.svenbenny.mibkit.interfaces;

public interface FavoriteCallbacks {

    int FAVORITE_ISSUE = 1;
    int FAVORITE_VERTICAL = 2;

    boolean isIssueFavorite(String cdsId);

    boolean isVerticalFavorite(String cdsId, String verticalId);

    void onFavoriteAdded(String cdsId, String issueTitle, String issueImage, int type, int pinNumber, String verticalId, boolean isDownloaded);

    void onFavoriteRemoved(String cdsId, String verticalId);
}
