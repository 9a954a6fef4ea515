/*
 * Sugar ORM record for one watch-list video, with metadata as nullable strings, a Uri field and an
 * isWatched flag that starts false.
 */
package com.zenlavex.offline.model

import android.net.Uri
import com.orm.SugarRecord

class WatchListModel : SugarRecord() {
    /**
     * JvmName getId_2 avoids a JVM signature clash with SugarRecord's getId().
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
    var isWatched: Boolean? = false
}
