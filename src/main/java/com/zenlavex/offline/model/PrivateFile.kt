package com.zenlavex.offline.model

import android.net.Uri
import com.orm.e_2

class PrivateFile: e_2() {
    /**
     * Java callers read id as getId_2(), not getId(); isPrivate defaults to false, not null.
     */
    @get:JvmName("getId_2")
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
