package app.options

import android.net.Uri

/**
 * What the last media scan or rename recorded: the file's Uri, path and extension (with its dot).
 * Screens read the same values through PlaybackConstants.renamedUri/renamedPath/renamedExtension.
 */
class MediaIndex {
    private var uri: Uri? = null
    private var path: String? = null
    private var extension: String = ""

    fun recordUri(uri: Uri?) {
        this.uri = uri
    }

    fun recordPath(path: String?) {
        this.path = path
    }

    fun recordExtension(extension: String) {
        this.extension = extension
    }

    fun currentUri(): Uri? = uri

    fun currentPath(): String? = path

    fun currentExtension(): String = extension

    companion object {
        val state = MediaIndex()
    }
}
