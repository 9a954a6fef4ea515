/*
 * Sugar ORM record holding one streamed video's URI string and its date text.
 */
package com.zenlavex.offline.model

import com.orm.SugarRecord

class StreamListModel : SugarRecord() {
    var videoUri: String? = null
    var date: String? = null
}
