package com.alvavex.svenbenny.applib.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

/**
 * A retained fragment without a view that keeps an object across configuration changes.
 */
class RetainFragment : Fragment() {

    var retainObject: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    companion object {
        /** The fragment under that tag, added when there is none. */
        fun findOrCreateRetainFragment(fm: FragmentManager, tag: String): RetainFragment {
            var fragment = fm.findFragmentByTag(tag) as RetainFragment?
            if (fragment == null) {
                fragment = RetainFragment()
                fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss()
            }
            return fragment
        }
    }
}
