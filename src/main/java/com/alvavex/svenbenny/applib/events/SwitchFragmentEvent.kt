package com.alvavex.svenbenny.applib.events

/**
 * Asks the main screen to switch to the screen with that title (e.g. the archive).
 */
class SwitchFragmentEvent(val title: String)
