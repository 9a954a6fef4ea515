package com.zenlavex.offline.model

import com.orm.e_2

/**
 * Holds only a URI and a date, both as nullable strings.
 */
class StreamListModel : e_2() {
    var videoUri: String? = null
    var date: String? = null
}
