package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.applib.AlvaVexActivity

/**
 * The launcher: the library from the backend.
 */
class MainActivity : AlvaVexActivity()
