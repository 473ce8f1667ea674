/*
 * Click handlers for an issue's item in the library. Each ProductClickListener holds a product and
 * its new badge, and the read listeners go through readOrPreview. That method either posts a
 * sticky IssuePreviewEvent for a product that cannot be read yet, or clears the badge and runs the
 * listener's action on the issue's download folder. readClickListener picks the action by content
 * type: a web page, a PDF, a grid of verticals, a video, or the issue opened in ContentFragment.
 * Other listeners start or cancel a download, buy through MainActivity's billing controller, or
 * add and remove a favorite.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.GridView
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.HtmlBlock
import com.alvavex.svenbenny.mibkit.model.MediaBlock
import com.alvavex.svenbenny.mibkit.parsers.IssueParser
import com.alvavex.svenbenny.mibkit.utils.PreviewProductSharedPreferences
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.RemoveAllLibraryFoldersFragments
import de.greenrobot.event.EventBus
import java.io.File

/**
 * The click listeners of an issue's item in the library.
 */
class ItemViewHelper {

    /**
     * Every onClick here unwraps product with !!, so it must be set by the time the view is
     * clicked; badge may be null.
     */
    abstract class ProductClickListener(val product: ProductInfo?, val badge: View?, val fragmentManager: FragmentManager?) : View.OnClickListener {

        /**
         * Runs the read action when the product can be read; otherwise opens its preview dialog
         * (a thumbnail of an issue that is not downloaded).
         */
        protected fun readOrPreview(v: View, read: (FragmentActivity, String) -> Unit) {
            val product = product!!
            if (!isReadable(product)) {
                // Posted sticky, so a subscriber that registers after the click still receives it.
                EventBus.getDefault().postSticky(IssuePreviewEvent(product, 1))
                return
            }
            val activity = activityOf(v)
            // The badge is cleared only when the issue opens, not when its preview is shown.
            clearBadge(activity, product, badge)
            // The folder the download wrote to, storagePath/id.
            read(activity, IssueManager.getInstance()!!.getIssuePath(product.id))
        }
    }

    class PlayVideoClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        override fun onClick(v: View) {
            readOrPreview(v) { activity, path ->
                val media = MediaBlock()
                media.mediaType = 1
                media.id = product!!.id.toString()
                // The first regular file that listFiles returns is played; the platform leaves
                // that order unspecified, so a folder is expected to hold one video file.
                media.uri = Uri.fromFile(File(path).listFiles()!!.first { it.isFile })
                val intent = Intent(activity, MediaActivity::class.java)
                // The product id serves both as the media id and as the bundle's second argument.
                intent.putExtras(MediaActivity.createBundle(media, product.id.toString(), null))
                activity.startActivity(intent)
            }
        }
    }

    class ReadZipClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        override fun onClick(v: View) {
            // Expects index.html at the top of the issue folder.
            readOrPreview(v) { activity, path -> showHtml(activity, File(path, "index.html")) }
        }
    }

    class ReadPDFClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        override fun onClick(v: View) {
            // The first file whose name ends in ".pdf" is shown, a case-sensitive match:
            // "issue.pdf" matches, "ISSUE.PDF" does not.
            readOrPreview(v) { activity, path -> showHtml(activity, File(path).listFiles()!!.first { it.name.endsWith(".pdf") }) }
        }
    }

    /** Lets the reader pick one of the issue's verticals in a grid, and opens the issue there. */
    class ReadGridClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        override fun onClick(v: View) {
            // The issue is parsed from its folder, and the names keep the issue's order, so a grid
            // position is the vertical's index.
            readOrPreview(v) { activity, path ->
                val names = IssueParser.parse(path, activity.resources).verticalList.map { it.name }
                val grid = GridView(activity)
                grid.numColumns = 3
                grid.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, names)
                val dialog = AlertDialog.Builder(activity).setTitle(product!!.title).setView(grid).show()
                grid.setOnItemClickListener { _, _, position, _ ->
                    dialog.dismiss()
                    // Saves the chosen position in the start-position preferences under the
                    // issue's path, the same path ContentFragment.newInstance receives below.
                    activity.getSharedPreferences(ContentFragment.START_POSITION_PREFERENCE, Context.MODE_PRIVATE)
                            .edit().putInt(path, position).apply()
                    openIssue(activity, product, path)
                }
            }
        }
    }

    class ThumbNailClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        override fun onClick(v: View) {
            readOrPreview(v) { activity, path -> openIssue(activity, product!!, path) }
        }
    }

    class ReadClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        override fun onClick(v: View) {
            readOrPreview(v) { activity, path -> openIssue(activity, product!!, path) }
        }
    }

    class DownloadClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        override fun onClick(v: View) {
            // startDownload decides between a full download and a preview.
            IssueManager.getInstance()!!.startDownload(product!!)
        }
    }

    class CancelDownloadClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        override fun onClick(v: View) {
            IssueManager.getInstance()!!.cancelDownload(product!!)
        }
    }

    class PurchaseClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        /**
         * The view must sit in a MainActivity, whose billing controller refuses the purchase while
         * billing is not ready.
         */
        override fun onClick(v: View) {
            (activityOf(v) as MainActivity).billing.purchase(product!!)
        }
    }

    class FavoriteCheckedChangeListener(val product: ProductInfo, val badge: View, val callbacks: FavoriteCallbacks) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            val id = product.id.toString()
            if (isChecked) {
                // The last argument says whether the issue is downloaded at the moment of the
                // change.
                callbacks.onFavoriteAdded(id, product.title, product.coverUrl, FavoriteCallbacks.FAVORITE_ISSUE, 0, null,
                        product.state == ProductInfo.STATE_DOWNLOADED)
            } else {
                callbacks.onFavoriteRemoved(id, null)
            }
            product.isFavorite = isChecked
        }
    }

    companion object {

        fun isReadable(product: ProductInfo): Boolean {
            // Ready-to-read counts, so an issue can open while the rest of it still downloads.
            return product.state == ProductInfo.STATE_DOWNLOADED || product.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ
        }

        /** The read listener of the product's content type, as the library's read button has it. */
        fun readClickListener(product: ProductInfo, badge: View?, fm: FragmentManager?): ProductClickListener {
            // An unknown or null content type opens the issue in ContentFragment.
            return when (product.contentType) {
                "html" -> ReadZipClickListener(product, badge, fm)
                "pdf" -> ReadPDFClickListener(product, badge, fm)
                "grid" -> ReadGridClickListener(product, badge, fm)
                "video" -> PlayVideoClickListener(product, badge, fm)
                else -> ReadClickListener(product, badge, fm)
            }
        }

        fun activityOf(v: View): FragmentActivity {
            var context = v.context
            // Unwraps ContextWrapper layers, such as a theme wrapper around a view's context,
            // until it reaches a FragmentActivity.
            while (context !is FragmentActivity) {
                context = (context as ContextWrapper).baseContext
            }
            return context
        }

        private fun clearBadge(context: Context, product: ProductInfo, badge: View?) {
            // Writes false instead of removing the key, so setLibrary's contains check still finds
            // the id and never marks it new again.
            context.getSharedPreferences(IssueManager.BADGE_NEW, Context.MODE_PRIVATE).edit()
                    .putBoolean(product.id.toString(), false).apply()
            badge?.visibility = View.GONE
        }

        /**
         * Opens the issue in ContentFragment in place of the library; Back returns to it. A
         * preview (not entitled) is recorded for the prompt on its last page.
         */
        private fun openIssue(activity: FragmentActivity, product: ProductInfo, path: String) {
            // A product that is not entitled is stored as a preview, together with its preview
            // index.
            PreviewProductSharedPreferences(activity).saveProduct(product.id, !product.isEntitled, product.isEntitled,
                    product.verticalPreviewToIndex)
            val fm = activity.supportFragmentManager
            // Library dialogs are dismissed first, so none stays open over the issue.
            RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(fm)
            fm.beginTransaction()
                    .replace(R.id.main_container, ContentFragment.newInstance(path))
                    .addToBackStack(null)
                    .commit()
        }

        /** Shows a local web page or PDF through HtmlBlock, full screen. */
        private fun showHtml(activity: FragmentActivity, file: File) {
            val block = HtmlBlock()
            block.uri = Uri.fromFile(file)
            // A full-screen theme without an action bar, so the page fills the screen.
            val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar)
            dialog.setContentView(block.getView(activity))
            dialog.show()
        }
    }
}
