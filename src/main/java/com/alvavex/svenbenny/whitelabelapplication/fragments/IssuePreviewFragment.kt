/*
 * Shows one product's details in a title-less dialog, looked up by id through the IssueManager
 * singleton. The pager shows preview images through IssuePreviewAdapter using the filter passed in
 * the arguments, and a single action button is chosen from the product's readability and
 * entitlement. Arguments are only set by newInstance, so the dialog can be rebuilt from them after
 * recreation.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter

/**
 * A dialog with a product's title, description, preview images and its purchase or read button.
 */
class IssuePreviewFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title feature has to be requested before the dialog's content is set, which
        // onCreateDialog precedes.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val args = arguments!!
        // Both the manager and a product with this id must exist here; otherwise the double-bang
        // throws.
        val manager = IssueManager.getInstance()!!
        val product = manager.findProduct(args.getLong(ARG_ID))!!
        val v = inflater.inflate(R.layout.issue_preview, container, false)

        v.findViewById<TextView>(R.id.preview_title).text = product.title
        v.findViewById<TextView>(R.id.preview_description).text = product.description
        // The whole product list is passed, so with FILTER_ALL the pager also shows other
        // products' images, not just this one's.
        v.findViewById<ViewPager>(R.id.preview_pager).adapter =
                IssuePreviewAdapter(activity!!, manager.productList, args.getInt(ARG_FILTER), product.id)

        // Read once it can be read; else buy it, or download it when it is owned.
        val button = v.findViewById<Button>(R.id.preview_action_button)
        val action: View.OnClickListener
        if (ItemViewHelper.isReadable(product)) {
            button.setText(R.string.button_read)
            action = ItemViewHelper.readClickListener(product, null, fragmentManager)
        } else if (!product.isEntitled) {
            // Until Play reports a price the button falls back to the generic buy label.
            button.text = product.price ?: getString(R.string.button_buy)
            action = ItemViewHelper.PurchaseClickListener(product, null, null)
        } else {
            button.setText(R.string.button_download)
            action = ItemViewHelper.DownloadClickListener(product, null, null)
        }
        // The click closes the dialog first, then passes the same view on to the chosen listener.
        button.setOnClickListener { view ->
            dismiss()
            action.onClick(view)
        }
        return v
    }

    companion object {
        private const val ARG_FILTER = "filter"
        private const val ARG_ID = "id"
        private const val ARG_TYPE = "type"

        /**
         * Arguments go into a Bundle so a recreated dialog can find its product again.
         */
        fun newInstance(filter: Int, id: Long, type: Int): IssuePreviewFragment? {
            val args = Bundle()
            args.putInt(ARG_FILTER, filter)
            args.putLong(ARG_ID, id)
            args.putInt(ARG_TYPE, type)
            val fragment = IssuePreviewFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
