/*
 * Immutable menu entry pairing a display name with its normal and selected icon values.
 */
package com.zenlavex.offline.model

data class MenuTitleModel(
    val item_icon: Int,
    val item_icon_selected: Int,
    val item_name: String
)
