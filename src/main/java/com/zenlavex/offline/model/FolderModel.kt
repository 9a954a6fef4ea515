/*
 * Sugar ORM record for one video folder: bucket name and id, date, size, length, last-played
 * timestamp and its video paths.
 */
package com.zenlavex.offline.model

import com.orm.SugarRecord
import java.util.ArrayList

class FolderModel : SugarRecord() {
    var bucketName: String? = null
    var bucketId: String? = null
    var date: Int? = null
    var size: String? = null
    var length: String? = null
    var playedTimeStamp : Long =0

    /** list to store paths of videos  */
    var videoPath: ArrayList<String>? = null
}
