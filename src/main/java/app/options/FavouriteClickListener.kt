package app.options

import com.zenlavex.offline.model.FilesModel

/**
 * A row's favourite (heart) button was tapped.
 */
interface FavouriteClickListener {
    fun onFavouriteClick(item: FilesModel, position: Int)
}
