package com.alvavex.svenbenny.applib.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.events.MIBIssueAvailableEvent
import com.alvavex.svenbenny.mibkit.MIBKit
import com.alvavex.svenbenny.mibkit.fragments.SearchTextFragment
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.parsers.IssueParser
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import de.greenrobot.event.EventBus
import java.io.File
import org.xml.sax.SAXException

/**
 * <h2>Overview</h2>
 * <P>
 * This class represents the main <code>Fragment</code> that displays the issue
 * in a pager.
 * <p>
 */
class ContentFragment : BaseFragment() {
    var mibIssue: MIBIssue? = null
        private set

    /** The path to the MIB file. */
    private var mMibPath: String? = null
    /** The url of the MIB file if remote.  */
    private var mMibUrl: String? = null

    /** The playlist player.  */
    private var mPlaylistPlayer: PlaylistPlayer? = null

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // If we came here from an activity, then we should have an
        // arguments bundle.
        val args = arguments!!
        mMibPath = args.getString(PATH_KEY)
        mMibUrl = args.getString(URL_KEY)

        // Returning null leaves the fragment without a view. Because of that, onStop and onResume
        // skip saving position, since both require a view.
        if (mMibPath == null) {
            // this means nothing is to be shown - just nothing to be done here
            return null
        }

        // Does a StartingPosition value exist in the ContentFragment
        // preferences
        val preferences = activity!!.getSharedPreferences(PREFERENCE_FILE,
            Context.MODE_PRIVATE)
        val startPositionPreferences = activity!!.getSharedPreferences(START_POSITION_PREFERENCE,
            Context.MODE_PRIVATE)
        val key = mMibPath
        // A value here is a one-shot request keyed by the issue path, with -1 meaning none was
        // set. It is removed after being read, so only the next opening of this issue uses it.
        var startingPosition = startPositionPreferences.getInt(key, -1)
        if (startingPosition != -1) {
            // StartingPosition found so remove it
            startPositionPreferences.edit().remove(key).apply()
        } else {
            // StartingPosition not found so create it based on other
            // stored preferences or default to 0.

            var previousIssue = preferences.getString(ISSUE_KEY, "")!!
            // Make sure mMibPath and previousIssue have the same
            // separator at end of filename so they compare correctly
            if (mMibPath!!.endsWith(File.separator)) {
                // Both paths must agree on a trailing separator before they are compared. For
                // example, "/x/issue/" and a stored "/x/issue" would otherwise differ, so the
                // stored value gains a trailing separator.
                if (!previousIssue.endsWith(File.separator)) {
                    previousIssue = previousIssue + File.separator
                }
            } else {
                // This is the reverse case: "/x/issue" and a stored "/x/issue/" compare equal
                // after the stored separator is dropped.
                if (previousIssue.endsWith(File.separator)) {
                    previousIssue = previousIssue.substring(0, previousIssue
                        .length - 1)
                }
            }

            // The saved page is reused only when the last issue recorded in onStop or onResume is
            // this same path. Any other issue starts at page 0.
            startingPosition =
                if (mMibPath == previousIssue) preferences.getInt(VERTICAL_KEY, 0) else 0
        }

        val mibKit = MIBKit()

        if (savedInstanceState != null) {
            // A parsed issue restored from saved state skips reparsing the MIB file on recreation.
            mibIssue = savedInstanceState.getParcelable(ISSUE_KEY)
        }

        // If mibIssue is null, then this is the first time we are being
        // created.
        // We can parse the issue and save it to a member variable so
        // that we don't have
        // to parse it whenever our activity restarts.
        if (mibIssue == null) {
            try {
                // A SAXException leaves mibIssue null, and the check below then returns no view.
                // Other exceptions are not caught here.
                mibIssue = IssueParser.parse(mMibPath, resources)
            } catch (e: SAXException) {
                e.printStackTrace()
            }

        }

        if (mibIssue == null) {
            // we were unable to load this issue - bravely return to our
            // caller
            return null
        }

        // Retain MediaPlayer to give a smooth experience during config
        // changes
        val retainFragment = RetainFragment.findOrCreateRetainFragment(fragmentManager!!, AlvaVexActivity.PLAYLIST_PLAYER_TAG)
        // The player lives in a retained fragment, so it survives configuration changes. It is
        // rebuilt only when its id, the hash of the issue path, differs from the current path's
        // hash.
        mPlaylistPlayer = retainFragment.retainObject as PlaylistPlayer?

        if (mPlaylistPlayer != null && mPlaylistPlayer!!.id != mMibPath!!.hashCode()) {
            // This is a different issue so destroy the old MediaPlayer
            mPlaylistPlayer!!.destroy()
            // The new id is set before the playlist is refilled. A later recreate for the same
            // path then keeps the running playlist instead of reloading it.
            mPlaylistPlayer!!.id = mMibPath!!.hashCode()
            mPlaylistPlayer!!.clearPlaylist(true)

            for (media in mibIssue!!.playlistMedia) {
                mPlaylistPlayer!!.append(media)

            }
        }
        // We'll post to event bus to inform any listeners that an issue is
        // available.
        EventBus.getDefault().post(MIBIssueAvailableEvent())


        val fulfillmentService = FulfillmentService.service
        // The user agent stays an empty string when no fulfillment service is available.
        var userAgent: String? = ""
        if (fulfillmentService != null) {
            userAgent = fulfillmentService.userAgent
        }

        LogUtils.d(LOG_TAG, "args: $args")
        return mibKit.createIssueView(this, activity as AlvaVexActivity,
            startingPosition, mibIssue!!, mMibUrl, userAgent)
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.Fragment#onViewCreated(android.view.View,
     * android.os.Bundle)
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Expand the scrubber if it was open before a configuration change
        if (savedInstanceState != null
            && savedInstanceState.getBoolean(SCRUBBER_VISIBLE)) {
            val scrubberDrawer = this.view!!
                .findViewById<View>(R.id.scrubber_drawer) as ScrubberDrawer
            scrubberDrawer?.animateOpen()
        }

        super.onViewCreated(view, savedInstanceState)
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // On page views we disable the title bar, pull to refresh, and
        // navigation drawer
        disableTitle()
        showPullToRefresh(false)
    }

    /**
     * Offers the search inside the issue once an issue is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (mibIssue != null) {
            menu.add(Menu.NONE, R.id.mib_search, Menu.NONE, R.string.mib_search_title)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.mib_search) {
            SearchTextFragment.newInstance(mibIssue!!).show(fragmentManager!!, SEARCH_TAG)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (view != null) {
            val scrubberDrawer = view!!.findViewById<View>(R.id.scrubber_drawer)
            if (scrubberDrawer is ScrubberDrawer) {
                // The flag is written only when the drawer exists. A missing key reads as false in
                // onViewCreated, which leaves the drawer closed.
                outState.putBoolean(SCRUBBER_VISIBLE, scrubberDrawer.isOpened)
            }
        }

        // Save the parsed issue
        outState.putParcelable(ISSUE_KEY, mibIssue)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        val sharedPreferences = activity!!.getSharedPreferences(PREFERENCE_FILE,
            Context.MODE_PRIVATE)

        // The current pager page, issue path and URL are stored. The next onCreateView can then
        // resume at this page when the same issue is reopened.
        if (sharedPreferences != null && mMibPath != null && view != null) {
            sharedPreferences.edit()
                .putInt(VERTICAL_KEY, (view!!.findViewById<View>(R.id.pager) as IssueViewPager)
                    .currentItem)
                .putString(ISSUE_KEY, mMibPath).putString(URL_KEY, mMibUrl).apply()
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    override fun onResume() {
        super.onResume()

        val sharedPreferences = activity!!.getSharedPreferences(PREFERENCE_FILE,
            Context.MODE_PRIVATE)

        // The same state is written on resume as well as on stop, so the stored issue becomes
        // current as soon as this page is shown.
        if (sharedPreferences != null && mMibPath != null && view != null) {
            sharedPreferences.edit()
                .putInt(VERTICAL_KEY, (view!!.findViewById<View>(R.id.pager) as IssueViewPager)
                    .currentItem)
                .putString(ISSUE_KEY, mMibPath).putString(URL_KEY, mMibUrl).apply()
        }
    }

    /**
     * Enable/Disable the Pull to Refresh capabilities
     * @param show ignored; Pull to Refresh is always disabled on this page
     */
    override fun showPullToRefresh(show: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(false)
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {

        /** The Tag for Log messages  */
        private val LOG_TAG = "ContentFragment"

        val PREFERENCE_FILE = "com.alvavex.svenbenny.mibkit.ContentFragment"
        /** The path to the MIB file.  */
        private val PATH_KEY = "MIBPath"
        /** The URL of the MIB file.  */
        val URL_KEY = "MIBUrl"
        /** The vertical position for the MIB file.  */
        val VERTICAL_KEY = "vertical"
        /** The last opened issue path and the saved parsed issue.  */
        val ISSUE_KEY = "issue"
        /** The issue name.  */
        val ISSUE_NAME = "issueName"
        /** The content type of the file.  */
        val CONTENT_TYPE = "cont_type"
        /** The state of the scrubber.  */
        private val SCRUBBER_VISIBLE = "scrubberVisible"
        /** The tag of the search dialog.  */
        private val SEARCH_TAG = "search_text"

        /** Preference file containing desired initial scroll position for an issue  */
        val START_POSITION_PREFERENCE = "StartingPosition"

        /**
         * This generates a Java overload that omits mibUrl, which then defaults to null.
         */
        @JvmOverloads
        fun newInstance(mibPath: String?, mibUrl: String? = null): ContentFragment {
            val args = Bundle()
            // A null path makes onCreateView return no view.
            args.putString(PATH_KEY, mibPath)
            args.putString(URL_KEY, mibUrl)

            val fragment = ContentFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
