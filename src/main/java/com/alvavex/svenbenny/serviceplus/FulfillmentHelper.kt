package com.alvavex.svenbenny.serviceplus

import com.alvavex.svenbenny.mibkit.utils.MIBUtils

/**
 * Helpers for the backend's URLs.
 */
object FulfillmentHelper {

    /**
     * Puts the id into the template's {id}; with retina true it asks for the @2x image.
     */
    @JvmStatic
    fun generateCoverImageUrl(template: String, id: Long, retina: Boolean): String {
        val url = template.replace("{id}", id.toString())
        return if (retina) MIBUtils.getCorrectImagePath(url, "@2x") else url
    }
}
