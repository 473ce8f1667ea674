package com.alvavex.fulfillmentkit.model

/**
 * The library (GET library): the issue ids, and the ids the session token is entitled to.
 */
class Library {
    val issue_ids: ArrayList<Long>? = null
    val entitled_issue_ids: ArrayList<Long>? = null
}
