/*
 * Shows the items of one library folder in a full-screen dialog, with a header holding a title
 * bar, a back button, a search box and an archive button. onCreateView reads the folder title and
 * data from the arguments, builds the header and a LibraryViewAdapter, and shows or hides the
 * archive button depending on whether the downloads "my_issues" directory has subdirectories.
 * Three later triggers revisit that button: the adapter observer, a download-complete listener
 * active while the dialog is started, and a FileObserver for deletions active while it is resumed.
 * Callbacks that touch views are posted through mHandler onto the main looper. EventBus
 * registration in onCreate delivers IssuePreviewEvent, which opens a preview fragment.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuePreviewFragment
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileFilter

/**
 * This class displays a list view of all the issues that exist for an individual folder.
 */
class LibraryFolderViewDialog : DialogFragment() {

    /**
     * A ListView, which gets mHeaderView added before its adapter is set.
     */
    private var mIssueGridView: ListView? = null
    private var mHeaderView: View? = null

    private var mArchiveButtonLayout: View? = null
    private var mArchiveButtonView: View? = null

    private var mConnectingView: View? = null

    /**
     * Filled from the FOLDERDATA argument; when null or empty, no adapter is created.
     */
    private var mFolderData: MutableList<Any>? = null
    private var mFolderTitle: String? = null

    private lateinit var mSearchView: SearchView

    private var mDownloadServiceBinder: DownloadBinder? = null
    /**
     * Set true only in onServiceConnected; onStop reads it to decide whether the listener must be
     * removed from the binder.
     */
    private var mBound: Boolean = false

    private var mAdapter: LibraryViewAdapter? = null

    /**
     * Created in onCreate, watching only between onResume and onPause.
     */
    private var mFileObserver: FileObserver? = null

    private var mTopBarLayout: RelativeLayout? = null
    private var mTopBarTitle: TextView? = null
    private var mTopBarBackButton: ImageView? = null

    /**
     * Assigned by both onAttach overloads and used for resources and as the adapter's context.
     */
    private var mActivity: Activity? = null
    /**
     * Bound to the main looper in init, so every posted Runnable runs on the UI thread.
     */
    private val mHandler: Handler

    // callback for DownloadService
    private val mDownloadListener = object : MIBDownloadService.SimpleIssueDownloadListener() {

        // Posts the work because the view change must happen on the main thread; both null checks
        // skip it when onCreateView has not yet assigned the archive views.
        override fun onComplete(issueUrl: String) {
            mHandler.post(object : Runnable {
                override fun run() {
                    if (mArchiveButtonLayout == null ) {
                        return
                    }

                    if (mArchiveButtonView == null ) {
                        return
                    }

                    mArchiveButtonLayout?.visibility = View.VISIBLE
                    mArchiveButtonView?.visibility = View.VISIBLE
                }
            })
        }
    }

    /**
     * The binder is cast to DownloadBinder, and the download listener is attached to it as soon as
     * the connection arrives.
     */
    private val mDownloadServiceConn = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mDownloadServiceBinder = service as DownloadBinder
            mDownloadServiceBinder!!.addIssueDownloadListener(mDownloadListener)
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mDownloadServiceBinder = null
            mBound = false
        }
    }

    /**
     * Runs on every adapter data change and recomputes archive visibility, using a stricter test
     * than onCreateView.
     */
    private val mAdapterObserver = object : DataSetObserver() {

        override fun onChanged() {
            super.onChanged()

            setHeaderVisibility(View.VISIBLE)

            // check if files exist before showing always make archive visible if there are issues
            val appConfig = IssueManager.instance!!.mFulfillmentBinder!!.service.mAppConfig
            // The preview flag comes from the fulfillment service's app config; any null link in
            // this chain throws.
            val previewEnable = appConfig!!.preview_enabled

            // Only entries that pass isIssueDownloaded are kept. Each entry is matched to a local
            // product by comparing its absolute path with my_issues/<id>; for example,
            // ".../my_issues/42" picks up the flags of the product with id "42". With no match,
            // the defaults false, false and 0 are passed.
            val files = File((activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator)).listFiles(object : FileFilter {

                override fun accept(path: File): Boolean {
                    var interactablePreviewEnabled = false
                    var isUserEntitled = false
                    var verticalPreviewToIndex = 0

                    // Stops at the first product whose directory equals the entry; later
                    // duplicates are ignored.
                    for (productInfo in IssueManager.instance!!.localProducts!!) {
                        val issueDir = File((activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
                                .absolutePath
                                + File.separator
                                + "my_issues"
                                + File.separator
                                + productInfo.id)).absolutePath
                        if (issueDir == path.absolutePath) {
                            interactablePreviewEnabled = productInfo.interactablePreviewEnable
                            isUserEntitled = productInfo.isEntitled
                            verticalPreviewToIndex = productInfo.verticalPreviewToIndex
                            break
                        }
                    }
                    return MIBDownloadService.isIssueDownloaded(path.absolutePath,
                            previewEnable,
                            interactablePreviewEnabled,
                            isUserEntitled,
                            verticalPreviewToIndex)
                }

            })

            // listFiles returns null when the directory is missing or cannot be read, so that case
            // also hides the button.
            if (files != null) {
                // have at least one issue downloaded, that is complete
                if (files.size > 0) {
                    mArchiveButtonLayout?.visibility = View.VISIBLE
                    mArchiveButtonView?.visibility = View.VISIBLE
                } else {
                    hideArchiveLayout()
                }
            } else {
                hideArchiveLayout()
            }
        }
    }

    /**
     * Hides only the button and leaves mArchiveButtonLayout as it is; it throws if called before
     * onCreateView assigns the view.
     */
    private fun hideArchiveLayout() {
        mArchiveButtonView!!.visibility = View.GONE
    }

    /**
     * Simple method to change the visibility of the header view
     *
     * @param visibility
     */
    fun setHeaderVisibility(visibility: Int) {
        // A layout that is already GONE is never changed, so once hidden it stays hidden even when
        // onChanged passes VISIBLE.
        if (mArchiveButtonLayout != null) {
            if (mArchiveButtonLayout!!.visibility != View.GONE) {
                mArchiveButtonLayout!!.visibility = visibility
            }
        }
    }

    /**
     * Used to open an IssuePreviewFragment
     *
     * @param event
     */
    fun onEventMainThread(event: IssuePreviewEvent) {
        // Removing the sticky event keeps it from being delivered again on a later registration.
        EventBus.getDefault().removeStickyEvent(event)

        // A preview opens only when the count is exactly 1; resetting it to 0 stops a repeated
        // delivery of the same event from opening a second one.
        if (event.mProduct != null && event.mPreviewCount == 1) {
            val fragment = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ONLY_FOCUSED, event.mProduct!!.id, event.mProduct!!.type)

            fragment?.show(childFragmentManager, "preview")
            event.mPreviewCount = 0
        }
    }

    private val mOnQueryTextListener = object : SearchView.OnQueryTextListener {

        // Filters the adapter on each keystroke; returning true marks the change as handled.
        override fun onQueryTextChange(newText: String): Boolean {

            if (mAdapter != null) {
                mAdapter!!.filter.filter(newText)
            }

            return true
        }

        // Submitting sends the query to IssueManager.filterProducts instead of the adapter filter
        // and then clears focus from the search box.
        override fun onQueryTextSubmit(query: String): Boolean {
            IssueManager.instance!!.filterProducts(query)

            mSearchView.clearFocus()
            return true
        }
    }

    /**
     * Called from onViewCreated, after onCreateView has assigned the lateinit mSearchView; an
     * earlier call would throw.
     */
    fun search() {

        mSearchView.setOnQueryTextListener(mOnQueryTextListener)
        mSearchView.queryHint = resources.getText(R.string.issues_search_hint)
        mSearchView.setOnSearchClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                if (mSearchView != null) {
                    // When search expands, the box takes the full width, stays aligned to the
                    // right and end, and the title and back button are hidden to make room.
                    val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT)
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    params.addRule(RelativeLayout.ALIGN_PARENT_END)
                    mSearchView.layoutParams = params
                }

                if (mTopBarTitle != null) {
                    mTopBarTitle!!.visibility = View.GONE
                }

                if (mTopBarBackButton != null) {
                    mTopBarBackButton!!.visibility = View.GONE
                }
            }

        })

        mSearchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {

                if (mSearchView != null) {
                    // Closing restores the wrap-content width and shows the title and back button
                    // again.
                    val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT)
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    params.addRule(RelativeLayout.ALIGN_PARENT_END)
                    mSearchView.layoutParams = params
                }

                if (mTopBarTitle != null) {
                    mTopBarTitle!!.visibility = View.VISIBLE
                }

                if (mTopBarBackButton != null) {
                    mTopBarBackButton!!.visibility = View.VISIBLE
                }

                // Returning false lets SearchView run its default close behaviour.
                return false
            }
        })

    }

    init {
        mHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Both onAttach overloads store the activity, so mActivity is set whichever one the platform
     * calls.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        mActivity = context as Activity?
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        mActivity = activity
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Window features must be requested before the dialog content is set, which is why this is
        // done while the dialog is created.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // EventBus throws if a subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        // The style must be set before onCreateDialog builds the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault)

        // Watches the my_issues directory for DELETE events only; it needs the fragment attached
        // because the path comes from the activity.
        mFileObserver = object : FileObserver(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator, FileObserver.DELETE) {
            override fun onEvent(event: Int, path: String?) {

                // onEvent runs on the FileObserver thread. It checks the fulfillment service's
                // storagePath, not the watched directory, and posts hideArchiveLayout only when
                // that path has zero entries; a null path or listing returns early.
                if ((event and FileObserver.DELETE) == FileObserver.DELETE)
                {
                    val storagePath = FulfillmentService.service!!.storagePath ?: return
                    val listFiles = File(storagePath).listFiles()?: return
                    if (listFiles.size == 0) {
                        mHandler.post(object : Runnable {
                            override fun run() {
                                hideArchiveLayout()
                            }
                        })
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.folder_list_view, container, false)

        // Arguments are required; FOLDERDATA must hold an ArrayList or the cast throws.
        val args = arguments!!
        mFolderTitle = args.getString(FOLDERTITLE)
        mFolderData = args.getSerializable(FOLDERDATA) as ArrayList<Any>

        mIssueGridView = v.findViewById<View>(R.id.store_library_folders) as ListView

        // Image loading keeps going during normal scrolling and pauses only during flings.
        val listener = PauseOnScrollListener(ImageLoader.getInstance(), false, true)
        mIssueGridView!!.setOnScrollListener(listener)

        mHeaderView = inflater.inflate(R.layout.issues_list_header, null, false)
        mSearchView = mHeaderView!!.findViewById(R.id.top_bar_search_view)

        // The connecting indicator in the header starts hidden and is not shown anywhere else
        // here.
        mConnectingView = mHeaderView!!.findViewById(R.id.issue_connection_pending_frame)
        mConnectingView!!.visibility = View.GONE

        mArchiveButtonLayout = mHeaderView!!.findViewById(R.id.archiveButtonsLayout)
        mArchiveButtonView = mHeaderView!!.findViewById(R.id.featured_content_archive_button)
        mArchiveButtonView!!.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                // Archive dismisses every library dialog first, then posts a SwitchFragmentEvent
                // naming the archive title.
                RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(activity!!.supportFragmentManager)
                EventBus.getDefault().post(SwitchFragmentEvent(mActivity!!.resources.getString(R.string.archive_title)))
            }
        })

        mTopBarLayout = mHeaderView!!.findViewById<View>(R.id.TopBarLayout) as RelativeLayout
        mTopBarLayout!!.visibility = View.VISIBLE
        mTopBarTitle = mHeaderView!!.findViewById<View>(R.id.top_bar_title) as TextView
        mTopBarTitle!!.text = mFolderTitle

        mTopBarBackButton = mHeaderView!!.findViewById(R.id.top_bar_back_button)
        mTopBarBackButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Dismisses only a dialog that exists and is showing.
                val libraryFolderViewDialog = dialog
                if (libraryFolderViewDialog != null && libraryFolderViewDialog.isShowing) {
                    libraryFolderViewDialog.dismiss()
                }
            }
        })

        // check if files exist before showing always make archive visible if there are issues
        val files = File((activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
                .absolutePath + File.separator + "my_issues" + File.separator)).listFiles(FileFilter { pathname -> pathname.isDirectory })
        // Unlike the observer, this first check counts any subdirectory, whether or not its
        // download is complete.
        if (files != null) {
            // have at least one issue downloaded
            if (files.size > 0) {
                mArchiveButtonLayout!!.visibility = View.VISIBLE
                mArchiveButtonView!!.visibility = View.VISIBLE
            } else {
                hideArchiveLayout()
            }
        } else {
            hideArchiveLayout()
        }

        // The header is added before the adapter is set, which older ListView versions require.
        if (mHeaderView != null) {
            mIssueGridView!!.addHeaderView(mHeaderView)
        }

        if (mFolderData != null && mFolderData!!.size > 0) {
            mAdapter = LibraryViewAdapter(mActivity!!, mFolderData!!)
            mAdapter!!.numColumns = mActivity!!.resources.getInteger(R.integer.library_grid_items)
            // The observer is registered so that later data changes re-run the archive check.
            mAdapter!!.registerDataSetObserver(mAdapterObserver)

            mIssueGridView!!.adapter = mAdapter
        } else {
            // With no data, the list shows only the header, and a toast reports that nothing was
            // found.
            mIssueGridView!!.adapter = null

            Toast.makeText(context, mActivity!!.resources.getString(R.string.no_folders_found), Toast.LENGTH_SHORT).show()
        }

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        search()
    }

    override fun onStart() {
        super.onStart()

        // The dialog window exists by onStart, so it is sized here to fill the screen.
        val dialog = dialog
        if (null != dialog) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.setLayout(width, height)
        }

        val intent = Intent(activity, MIBDownloadService::class.java)
        // Flags 0 do not create the service, so onServiceConnected fires only if
        // MIBDownloadService is already running.
        activity!!.bindService(intent, mDownloadServiceConn, 0)
    }

    override fun onStop() {
        super.onStop()

        // The listener is removed only if the connection completed, because only then was it
        // added.
        if (mBound) {
            mDownloadServiceBinder!!.removeIssueDownloadListener(mDownloadListener)
        }

        activity!!.unbindService(mDownloadServiceConn)
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause, so deletions are watched only while the dialog is in the
        // foreground.
        mFileObserver!!.startWatching()
    }

    override fun onPause() {
        super.onPause()
        mFileObserver!!.stopWatching()
    }

    override fun onDestroy() {
        // Undoes the registration from onCreate; the adapter observer is also detached so the
        // adapter stops calling into this fragment.
        EventBus.getDefault().unregister(this)

        if (mAdapter != null) {
            mAdapter!!.unregisterDataSetObserver(mAdapterObserver)
        }

        super.onDestroy()
    }

    companion object {

        private val LOG_TAG = "LibraryFolderViewActivity"

        /**
         * Argument keys that callers must use for the title String and the ArrayList of folder
         * data.
         */
        internal val FOLDERTITLE = "mFolderTitle"
        internal val FOLDERDATA = "mFolderData"
    }
}
