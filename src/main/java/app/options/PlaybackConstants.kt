package app.options

import android.net.Uri
import com.zenlavex.offline.model.FilesModel

/**
 * The app's shared playback and selection state: the list and index the player and the
 * notification service play, the stream URL (checked first by the player; "" when a local list
 * is played), intent keys, the file whose rename/delete waits for access, the SD-card tree Uri,
 * the renamed file's Uri/path/extension (kept in MediaIndex.state) and the player's flags.
 */
object PlaybackConstants {
    const val extraKey = "watch_video"
    const val videoUrlKey = "video_url"

    var playlist: List<FilesModel> = ArrayList()
    var currentIndex = 0
    var videoUrl = ""

    var selectedFile: FilesModel? = null
    var selectedPosition: Int? = null
    var scrollPosition = 0

    var treeUri: Uri = Uri.EMPTY

    var renamedUri: Uri?
        get() = MediaIndex.state.currentUri()
        set(value) = MediaIndex.state.recordUri(value)
    var renamedPath: String?
        get() = MediaIndex.state.currentPath()
        set(value) = MediaIndex.state.recordPath(value)
    var renamedExtension: String
        get() = MediaIndex.state.currentExtension()
        set(value) = MediaIndex.state.recordExtension(value)

    /** The player screen is in picture-in-picture; a screen starting background play brings it back. */
    var inPip = false
    /** Set with inPip: the player finishes when it leaves picture-in-picture. */
    var isFinishRequested = false
    /** PlayerNotificationService is playing. */
    var isServiceRunning = false
    var pendingSeek = 0L
    var sessionId = 0
    var themeChanged = false
}
