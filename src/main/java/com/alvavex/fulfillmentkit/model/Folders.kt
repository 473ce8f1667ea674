package com.alvavex.fulfillmentkit.model

/**
 * The answer of GET folders: the top-level folders.
 */
class Folders {
    val folders: ArrayList<com.alvavex.svenbenny.serviceplus.pojos.Folders>? = null
}
