/*
 * Shows the library list, whose header holds the title, back button, connection indicator, archive
 * button and search field. It registers with the IssueManager singleton as a products listener
 * while its view exists and rebuilds the adapter's data on each change, choosing archive or
 * library content from isArchive. EventBus events, received from onCreate until onDestroy, switch
 * to the archive, report empty searches and open preview dialogs. Searches go through the
 * manager's filter, which later calls back into onProductsChanged.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.LibraryViewAdapter
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener
import de.greenrobot.event.EventBus

/**
 * The main screen: the library's folders then its issues (filtered by the search), or the archive
 * of the downloaded issues.
 */
class LibraryFragment : BaseFragment(), IssueManager.ProductsListener {

    /**
     * Exposed so the activity can ask whether the list can scroll up; it is null whenever no view
     * exists.
     */
    var listView: ListView? = null
        private set
    private var mAdapter: LibraryViewAdapter? = null
    private var mConnectingView: View? = null
    private var mTitle: TextView? = null
    private var mBackButton: View? = null

    /** True while the archive is shown. */
    var isArchive = false
        /**
         * Kept on the fragment rather than the view, so onCreateView reapplies it through
         * showArchive when the view is rebuilt.
         */
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.folder_list_view, container, false)
        val listView = v.findViewById<ListView>(R.id.store_library_folders)
        // Image loading keeps running during ordinary scrolling and pauses only while the list is
        // flinging.
        listView.setOnScrollListener(PauseOnScrollListener(ImageLoader.getInstance(), false, true))

        // Inflated against the list for its layout parameters but not attached; addHeaderView
        // below makes it scroll as the list's first row.
        val header = inflater.inflate(R.layout.issues_list_header, listView, false)
        header.findViewById<View>(R.id.TopBarLayout).visibility = View.VISIBLE
        mTitle = header.findViewById(R.id.top_bar_title)
        mBackButton = header.findViewById(R.id.top_bar_back_button)
        mBackButton!!.setOnClickListener { showArchive(false) }
        mConnectingView = header.findViewById(R.id.issue_connection_pending_frame)
        header.findViewById<View>(R.id.featured_content_archive_button).setOnClickListener {
            // The archive is opened through the event bus, and this fragment's own handler
            // recognises the event by its title string.
            EventBus.getDefault().post(SwitchFragmentEvent(getString(R.string.archive_title)))
        }

        val searchView = header.findViewById<SearchView>(R.id.top_bar_search_view)
        searchView.queryHint = getText(R.string.issues_search_hint)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                IssueManager.getInstance()!!.filterProducts(query)
                // Clearing focus ends editing, which hides the keyboard after a submit.
                searchView.clearFocus()
                return true
            }

            // Clearing the query shows everything again.
            override fun onQueryTextChange(newText: String): Boolean {
                // An emptied field only triggers a new filter when the manager still holds a
                // query, so typing into an already empty field does nothing.
                if (newText.isEmpty() && IssueManager.getInstance()!!.mQuery.isNotEmpty()) {
                    IssueManager.getInstance()!!.filterProducts("")
                }
                return true
            }
        })

        listView.addHeaderView(header)
        // The adapter starts empty; onProductsChanged fills it once showArchive runs below.
        mAdapter = LibraryViewAdapter(activity!!, ArrayList())
        listView.adapter = mAdapter
        this.listView = listView

        // Paired with the removal in onDestroyView, so product changes only reach this fragment
        // while it has a view.
        IssueManager.getInstance()!!.addProductsListener(this)
        showArchive(isArchive)
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showPullToRefresh(true)
    }

    override fun onDestroyView() {
        IssueManager.getInstance()?.removeProductsListener(this)
        listView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onProductsChanged() {
        val manager = IssueManager.getInstance() ?: return
        // The connecting frame stays visible until the manager reports the library as loaded.
        mConnectingView?.visibility = if (manager.isLoaded) View.GONE else View.VISIBLE
        val data = ArrayList<Any>()
        if (isArchive) {
            data.addAll(manager.localProducts)
        } else {
            // A search shows only the issues that hold it.
            if (manager.mQuery.isEmpty()) {
                // For example, an empty query gives folders followed by every filtered product,
                // while the query "sea" gives only the matching products and no folders.
                data.addAll(manager.folders)
            }
            data.addAll(manager.filteredProducts)
        }
        // The safe call skips the update when no adapter has been created yet.
        mAdapter?.setData(data)
    }

    /** Switches between the library and the archive. */
    fun showArchive(archive: Boolean) {
        isArchive = archive
        mTitle?.text = getString(if (archive) R.string.archive_title else R.string.app_name)
        mBackButton?.visibility = if (archive) View.VISIBLE else View.GONE
        onProductsChanged()
    }

    fun onEventMainThread(event: SwitchFragmentEvent) {
        // The match uses the localised title string, the same one the archive button posts.
        if (event.title == getString(R.string.archive_title)) {
            showArchive(true)
        }
    }

    fun onEventMainThread(event: SearchEvent) {
        if (event.noResults) {
            Toast.makeText(activity, R.string.library_no_results, Toast.LENGTH_SHORT).show()
        }
    }

    /** Opens the preview dialog of a sticky IssuePreviewEvent, as LibraryFolderViewDialog does. */
    fun onEventMainThread(event: IssuePreviewEvent) {
        // Removing it stops the sticky event from being delivered again to later subscribers.
        EventBus.getDefault().removeStickyEvent(event)
        if (event.mProduct != null && event.mPreviewCount == 1) {
            val fragment = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ONLY_FOCUSED, event.mProduct!!.id, event.mProduct!!.type)
            // The dialog is a child of this fragment, so it is restored and removed together with
            // it.
            fragment?.show(childFragmentManager, "preview")
            // Resetting the count means a repeat delivery of this same event object fails the
            // check above.
            event.mPreviewCount = 0
        }
    }

    companion object {
        const val TAG = "library"
    }
}
