package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox

/**
 * The favourite star of an issue: a star when checked, an outline when not.
 */
class FavoriteStarView(context: Context, attrs: AttributeSet?) : CheckBox(context, attrs)
