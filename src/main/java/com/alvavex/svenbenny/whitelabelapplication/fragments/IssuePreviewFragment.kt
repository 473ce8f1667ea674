package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.support.v4.app.DialogFragment

/**
 * A dialog with a product's title, description, preview images and its purchase or read button.
 */
class IssuePreviewFragment : DialogFragment() {
    companion object {
        fun newInstance(filter: Int, id: Long, type: Int): IssuePreviewFragment? {
            throw UnsupportedOperationException("issue 6")
        }
    }
}
