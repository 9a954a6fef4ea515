/*
 * Sugar ORM record for a video marked private, storing its metadata mostly as nullable strings;
 * isPrivate defaults to false and resolution to "0".
 */
package com.zenlavex.offline.model

import android.net.Uri
import com.orm.SugarRecord
import com.orm.dsl.Column

class PrivateFile: SugarRecord() {
    /**
     * The string id gets its own FILE_ID column and getter name, so it stays apart from Sugar's
     * record id.
     */
    @get:JvmName("getId_2")
    @field:Column(name = "FILE_ID")
    var id: String? = null
    var date: String? = null
    var bucketName: String? = null
    var displayName: String? = null
    var title: String? = null
    var storagePath: String? = null
    var size: String? = null
    var videoUri: Uri? = null
    var width: String? = null
    var height: String? = null
    var duration: String? = null
    var resolution: String? = "0"
    var isPrivate: Boolean? = false
}
