package com.alvavex.svenbenny.applib.fragments

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.alvavex.svenbenny.applib.AlvaVexActivity

/**
 * The app's fragments: the action bar's title and pull to refresh.
 */
open class BaseFragment : Fragment() {

    /** Hides the action bar's title. */
    fun disableTitle() {
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    /** Turns pull to refresh on or off. */
    open fun showPullToRefresh(show: Boolean) {
        (activity as? AlvaVexActivity)?.enablePullTORefresh(show)
    }
}
