package com.alvavex.fulfillmentkit.model

/**
 * The backend's app configuration (GET config).
 */
class ApplicationConfig {
    val preview_enabled: Boolean = false
    val folder_image_url_template: String? = null
}
