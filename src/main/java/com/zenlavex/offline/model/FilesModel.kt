package com.zenlavex.offline.model

import com.orm.SugarRecord
import com.orm.dsl.Column

class FilesModel : SugarRecord() {
    var newId: String? = null
    /**
     * Java callers read id as getId_2(), not getId(); newId is a separate field. Stored in its own
     * column: Sugar keeps its record key in ID.
     */
    @get:JvmName("getId_2")
    @field:Column(name = "FILE_ID")
    var id: String? = null
    var date: String? = null
    var bucketName: String? = null
    var displayName: String? = null
    var title: String? = null
    var storagePath: String? = null
    var videoUri: String? = null
    var width: String? = null
    var height: String? = null
    var duration: String? = null
    var simpleSize: Double? = 0.0
    var size: String? = null
    var simpleDuration: Int? = 0
    var simpleDate: String? = null
    var playedDate: String? = null
    /**
     * These flags are strings defaulting to "false", unlike the Boolean flags in the other models.
     */
    var isfavourite: String = "false"
    var resolution: String? = "0"
    /**
     * Position and played time start at 0 until set.
     */
    var videoCurrentPosition: Long = 0
    var playedTimeStamp: Long = 0
    var isFinished: Boolean = false
    var iswatched: String = "false"
    var totalResolution: Int? = 0

    var folder : String? = null
}
