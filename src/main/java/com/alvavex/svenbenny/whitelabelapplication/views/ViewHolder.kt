/*
 * Keeps a SparseArray of child views by id in the parent view's tag and fills it lazily from
 * findViewById. The tag must be unset or already this array, and a missing child is looked up
 * again on each call.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.util.SparseArray
import android.view.View

/**
 * Caches a view's child look-ups on the view itself.
 */
object ViewHolder {

    @Suppress("UNCHECKED_CAST")
    fun get(view: View, id: Int): View? {
        var holder = view.tag as SparseArray<View>?
        if (holder == null) {
            holder = SparseArray()
            view.tag = holder
        }
        var child = holder.get(id)
        if (child == null) {
            child = view.findViewById(id)
            holder.put(id, child)
        }
        return child
    }
}
