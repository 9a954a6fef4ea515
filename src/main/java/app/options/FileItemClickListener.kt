package app.options

import com.zenlavex.offline.model.FilesModel

/**
 * A row's option (three-dot) button was tapped.
 */
interface FileItemClickListener {
    fun onFileMenuClick(item: FilesModel, position: Int)
}
