package com.alvavex.svenbenny.applib

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.alvavex.svenbenny.applib.fragments.RetainFragment
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import de.greenrobot.event.EventBus
import org.json.JSONObject

/**
 * The app's activity: favourites and bookmarks, pull to refresh, the issue's playlist player and
 * the analytics log.
 */
open class AlvaVexActivity : AppCompatActivity(), FavoriteCallbacks {

    /** Wraps the content container; pulling it down calls onRefresh. */
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
        private set

    private lateinit var mFavorites: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFavorites = getSharedPreferences(FAVORITES_PREFERENCE, Context.MODE_PRIVATE)

        // The screens go into main_container, inside the pull-to-refresh layout.
        val container = FrameLayout(this)
        container.id = R.id.main_container
        swipeRefreshLayout = SwipeRefreshLayout(this)
        swipeRefreshLayout.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        swipeRefreshLayout.setOnRefreshListener { onRefresh() }
        swipeRefreshLayout.setOnChildScrollUpCallback { _, _ -> canContentScrollUp() }
        setContentView(swipeRefreshLayout)

        // One player for the activity's life, kept across configuration changes; ContentFragment reads it.
        val retainFragment = RetainFragment.findOrCreateRetainFragment(supportFragmentManager, PLAYLIST_PLAYER_TAG)
        if (retainFragment.retainObject == null) {
            retainFragment.retainObject = PlaylistPlayer(this)
        }

        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        if (isFinishing) {
            // the playlist ends with the activity, not with a configuration change
            val player = (supportFragmentManager.findFragmentByTag(PLAYLIST_PLAYER_TAG) as RetainFragment?)?.retainObject
            if (player is PlaylistPlayer) {
                player.destroy()
                EventBus.getDefault().unregister(player)
            }
        }
        super.onDestroy()
    }

    /** Pull to refresh was released: reloads the screen's data. */
    open fun onRefresh() {
        swipeRefreshLayout.isRefreshing = false
    }

    /** True while the content can scroll up, so a pull scrolls it instead of refreshing. */
    open fun canContentScrollUp(): Boolean {
        return false
    }

    open fun enablePullTORefresh(enable: Boolean) {
        swipeRefreshLayout.isEnabled = enable
    }

    fun onEvent(event: AnalyticsEvent) {
        LogUtils.d(LOG_TAG, "${event.mEventDescription} ${event.mParameters}")
    }

    override fun isIssueFavorite(cdsId: String?): Boolean {
        return mFavorites.contains(favoriteKey(cdsId, null))
    }

    override fun isVerticalFavorite(cdsId: String?, verticalId: String?): Boolean {
        return mFavorites.contains(favoriteKey(cdsId, verticalId))
    }

    override fun onFavoriteAdded(cdsId: String?, issueTitle: String?, issueImage: String?, type: Int, pinNumber: Int,
                                 verticalId: String?, isDownloaded: Boolean) {
        val favorite = JSONObject()
                .put("title", issueTitle)
                .put("image", issueImage)
                .put("type", type)
                .put("pin", pinNumber)
                .put("verticalId", verticalId)
                .put("downloaded", isDownloaded)
        val key = favoriteKey(cdsId, if (type == FavoriteCallbacks.FAVORITE_VERTICAL) verticalId else null)
        mFavorites.edit().putString(key, favorite.toString()).apply()
    }

    override fun onFavoriteRemoved(cdsId: String?, verticalId: String?) {
        mFavorites.edit().remove(favoriteKey(cdsId, verticalId)).apply()
    }

    /** An issue's key, or a vertical's key within its issue. */
    private fun favoriteKey(cdsId: String?, verticalId: String?): String {
        return if (verticalId == null) "issue/$cdsId" else "vertical/$cdsId/$verticalId"
    }

    companion object {
        const val PLAYLIST_PLAYER_TAG = "playlist_player"
        const val FAVORITES_PREFERENCE = "favorites"
        private const val LOG_TAG = "AlvaVexActivity"
    }
}
