/*
 * Builds the checkbox's button from the platform's big star drawables, chosen by the checked
 * state.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.CheckBox
import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * The favourite star of an issue: a star when checked, an outline when not.
 */
class FavoriteStarView(context: Context, attrs: AttributeSet?) : CheckBox(context, attrs) {

    init {
        val star = StateListDrawable()
        star.addState(intArrayOf(android.R.attr.state_checked), ContextCompat.getDrawable(context, android.R.drawable.btn_star_big_on))
        // StateListDrawable takes the first matching entry and an empty state set matches
        // everything, so this fallback must be added after the checked entry.
        star.addState(intArrayOf(), ContextCompat.getDrawable(context, android.R.drawable.btn_star_big_off))
        buttonDrawable = star
        contentDescription = context.getString(R.string.favorite_description)
    }
}
