/*
 * Sugar ORM record for one favourited video, keeping its metadata mostly as nullable strings, with
 * a Uri field and an isFavourite flag that starts false.
 */
package com.zenlavex.offline.model

import android.net.Uri
import com.orm.SugarRecord

class FavouriteModel : SugarRecord() {
    /**
     * The renamed getter keeps this string id from clashing with SugarRecord's own getId() on the
     * JVM.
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
    var isFavourite: Boolean? = false
}
