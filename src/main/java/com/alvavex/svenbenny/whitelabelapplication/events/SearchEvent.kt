package com.alvavex.svenbenny.whitelabelapplication.events

/**
 * A search of the library; noResults is true when nothing matched.
 */
class SearchEvent(val noResults: Boolean)
