/*
 * Hosts the library screen and wires the shared image loader, an IssueManager and billing
 * together. onCreate sets up the loader, creates the manager with a library-loaded callback that
 * stops the refresh spinner and refreshes billing's products, starts billing, and adds
 * LibraryFragment on first creation. A pull to refresh reloads the library, activity results reach
 * billing first, and both helpers are destroyed before the activity.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Intent
import android.os.Bundle
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.events.ShowPreviewIssueEvent
import com.alvavex.svenbenny.mibkit.utils.PreviewProductSharedPreferences
import com.alvavex.svenbenny.whitelabelapplication.fragments.LibraryFragment
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

/**
 * The launcher: the library from the backend.
 */
class MainActivity : AlvaVexActivity() {

    val billing = BillingController(this)
    private lateinit var mIssueManager: IssueManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ImageLoader is a process-wide singleton, so a recreated activity skips initialising it a
        // second time.
        if (!ImageLoader.getInstance().isInited) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this))
        }
        mIssueManager = IssueManager(this, this)
        mIssueManager.mOnLibraryLoaded = Runnable {
            swipeRefreshLayout.isRefreshing = false
            billing.refreshProducts()
        }
        billing.start()
        // After recreation the fragment manager restores LibraryFragment by itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.main_container, LibraryFragment(), LibraryFragment.TAG).commit()
        }
    }

    override fun onRefresh() {
        mIssueManager.loadLibrary()
    }

    override fun canContentScrollUp(): Boolean {
        // Gives false when the fragment or its list view is absent; the -1 asks whether the list
        // can still scroll towards its top.
        val library = supportFragmentManager.findFragmentByTag(LibraryFragment.TAG) as LibraryFragment?
        return library?.listView?.canScrollVertically(-1) ?: false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results that billing reports as unhandled fall through to the default handling.
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        billing.destroy()
        mIssueManager.destroy()
        super.onDestroy()
    }

    /** "Buy now" of the preview prompt: buys the preview issue read last. */
    fun onEventMainThread(event: ShowPreviewIssueEvent) {
        // Nothing is bought when the stored id matches no product the manager knows.
        val product = mIssueManager.findProduct(PreviewProductSharedPreferences(this).getProductId())
        if (product != null) {
            billing.purchase(product)
        }
    }
}
