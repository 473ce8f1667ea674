package com.alvavex.svenbenny.applib

import android.support.v7.app.AppCompatActivity
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks

/**
 * The app's activity: favourites and bookmarks, pull to refresh, the issue's playlist player and
 * the analytics log.
 */
open class AlvaVexActivity : AppCompatActivity(), FavoriteCallbacks {

    open fun enablePullTORefresh(enable: Boolean) {
        throw UnsupportedOperationException("issue 2")
    }

    override fun isIssueFavorite(cdsId: String?): Boolean {
        throw UnsupportedOperationException("issue 2")
    }

    override fun isVerticalFavorite(cdsId: String?, verticalId: String?): Boolean {
        throw UnsupportedOperationException("issue 2")
    }

    override fun onFavoriteAdded(cdsId: String?, issueTitle: String?, issueImage: String?, type: Int, pinNumber: Int,
                                 verticalId: String?, isDownloaded: Boolean) {
        throw UnsupportedOperationException("issue 2")
    }

    override fun onFavoriteRemoved(cdsId: String?, verticalId: String?) {
        throw UnsupportedOperationException("issue 2")
    }

    companion object {
        const val PLAYLIST_PLAYER_TAG = "playlist_player"
    }
}
