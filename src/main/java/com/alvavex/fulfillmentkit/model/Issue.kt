/*
 * Holds one issue as the backend returns it. Field names use the response's snake_case keys, with
 * defaults of zero, false, null or an empty type string. The two collections stay private behind
 * accessor methods. equals and hashCode both cover all seventeen fields, so two issues compare and
 * hash by content rather than identity.
 */
package com.alvavex.fulfillmentkit.model

class Issue {
    val id: Long = 0
    val position = 0
    val title: String? = null
    val description: String? = null
    val released_at: String? = null
    val content_url: String? = null
    val content_type: String? = null
    val mib_id = 0
    val content_id = 0
    /**
     * Read only through getPreviewImages, which hands out this same list typed as a read-only
     * List.
     */
    private val preview_images: ArrayList<String>? = null
    val additional_file_url: String? = null
    /**
     * Looked up per key through getProductIdentifier.
     */
    private val product_identifiers: HashMap<String, String>? = null
    val image_width: String? = null
    val image_height: String? = null
    val type: String = ""
    val interactable_preview_enable = false
    val vertical_preview_to_index = 0

    /**
     * Returns null when the issue carried no preview images.
     */
    fun getPreviewImages(): List<String>? { return preview_images}

    /**
     * Throws NullPointerException when product_identifiers is null, and returns null when the map
     * exists but lacks the key.
     */
    fun getProductIdentifier(key:String):String? {
        return product_identifiers!![key]
    }

    /**
     * The javaClass check makes an Issue unequal to any object of another class, even one with
     * matching fields.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val issue = o as Issue
        if (id != issue.id) return false
        if (position != issue.position) return false
        if (mib_id != issue.mib_id) return false
        if (content_id != issue.content_id) return false
        if (title != issue.title) return false
        if (description != issue.description) return false
        if (released_at != issue.released_at) return false
        if (content_url != issue.content_url) return false
        if (content_type != issue.content_type) return false
        if (preview_images != issue.preview_images) return false
        if (additional_file_url != issue.additional_file_url) return false
        if (product_identifiers != issue.product_identifiers) return false
        if (type != issue.type) return false
        if (interactable_preview_enable != issue.interactable_preview_enable) return false
        if (vertical_preview_to_index != issue.vertical_preview_to_index) return false
        return if (image_width != issue.image_width) false else image_height == issue.image_height
    }

    override fun hashCode(): Int {
        // Folds the 64-bit id into 32 bits by XORing its halves; id 0x100000002 becomes
        // 0x100000003, whose low 32 bits give 3.
        var result = (id xor (id ushr 32)).toInt()
        // Each field is mixed in as result times 31 plus the field hash, so field order changes
        // the result; null fields contribute 0.
        result = 31 * result + position
        result = 31 * result + if (title != null) title.hashCode() else 0
        result = 31 * result + if (description != null) description.hashCode() else 0
        result = 31 * result + if (released_at != null) released_at.hashCode() else 0
        result = 31 * result + if (content_url != null) content_url.hashCode() else 0
        result = 31 * result + if (content_type != null) content_type.hashCode() else 0
        result = 31 * result + mib_id
        result = 31 * result + content_id
        result = 31 * result + if (preview_images != null) preview_images.hashCode() else 0
        result = 31 * result + if (additional_file_url != null) additional_file_url.hashCode() else 0
        result = 31 * result + if (product_identifiers != null) product_identifiers.hashCode() else 0
        result = 31 * result + if (image_width != null) image_width.hashCode() else 0
        result = 31 * result + if (image_height != null) image_height.hashCode() else 0
        result = 31 * result + type.hashCode()
        // Counts the boolean as 1 or 0, matching how equals compares it.
        result = 31 * result + if (interactable_preview_enable) 1 else 0
        result = 31 * result + vertical_preview_to_index
        return result
    }
}
