/*
 * Dismisses each LibraryFolderViewDialog held directly by the given manager, allowing state loss
 * so it works even after state was saved.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.support.v4.app.FragmentManager

/**
 * Dismisses every open folder dialog.
 */
object RemoveAllLibraryFoldersFragments {
    fun dismissAllLibraryDialogs(fm: FragmentManager) {
        for (fragment in fm.fragments) {
            if (fragment is LibraryFolderViewDialog) {
                fragment.dismissAllowingStateLoss()
            }
        }
    }
}
