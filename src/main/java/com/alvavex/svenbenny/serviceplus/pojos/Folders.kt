package com.alvavex.svenbenny.serviceplus.pojos

import java.io.Serializable

/**
 * A folder of the library: its issues and sub-folders.
 */
open class Folders : Serializable {
    var id: Long = 0
    var name: String? = null
    var issue_ids: ArrayList<Long>? = null
    var sub_folders: ArrayList<SubFolders>? = null

    /**
     * A sub-folder, nested to any depth; it is a folder, so a folder's dialog lists and opens it
     * like one.
     */
    class SubFolders : Folders()
}
