/*
 * Stand-in for the device's media store (MediaStore's "media" provider), which is not rebuilt here.
 * The start command and the tests register it for MediaStore.AUTHORITY; it answers the video queries
 * that VideoFileManager makes from the video files found under one folder (root), read anew on every
 * query: _ID, DATA, DISPLAY_NAME, TITLE, SIZE, DATE_MODIFIED, BUCKET_ID and BUCKET_DISPLAY_NAME from
 * the file and its folder, WIDTH, HEIGHT and DURATION from the file's MP4 header where it has one.
 */
package mediastore

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Video.Media
import java.io.File

class FolderMediaStore : ContentProvider() {

    companion object {
        /** The folder whose videos the media store holds. */
        @JvmStatic
        var root: File? = null

        private val VIDEO_EXTENSIONS = setOf("mp4", "m4v", "3gp", "mkv", "webm", "mov", "avi")
        private val ALL_COLUMNS = arrayOf(
            Media._ID, Media.DATA, Media.DISPLAY_NAME, Media.TITLE, Media.SIZE,
            Media.DATE_MODIFIED, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME,
            Media.WIDTH, Media.HEIGHT, Media.DURATION
        )
    }

    override fun onCreate(): Boolean = true

    /** The videos under root, in a stable order: their place in it (from 1) is their _ID. */
    private fun videos(): List<File> =
        root?.walkTopDown()
            ?.filter { it.isFile && it.extension.lowercase() in VIDEO_EXTENSIONS }
            ?.sortedBy { it.absolutePath }
            ?.toList() ?: emptyList()

    private fun row(id: Long, file: File): Map<String, Any?> {
        val (width, height, duration) = Mp4Header.read(file)
        val folder = file.parentFile!!
        return mapOf(
            Media._ID to id,
            Media.DATA to file.absolutePath,
            Media.DISPLAY_NAME to file.name,
            Media.TITLE to file.nameWithoutExtension,
            Media.SIZE to file.length(),
            Media.DATE_MODIFIED to file.lastModified() / 1000,
            // As Android does: the hash of the folder's lower-cased path.
            Media.BUCKET_ID to folder.absolutePath.lowercase().hashCode().toString(),
            Media.BUCKET_DISPLAY_NAME to folder.name,
            Media.WIDTH to width,
            Media.HEIGHT to height,
            Media.DURATION to duration
        )
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val singleId = uri.lastPathSegment?.toLongOrNull()
        var rows = videos().mapIndexed { index, file -> row(index + 1L, file) }
            .filter { singleId == null || it[Media._ID] == singleId }
        // The one selection the app makes: "bucket_id like ?" (no wildcards in a bucket id).
        if (selection != null && selection.startsWith(Media.BUCKET_ID)) {
            rows = rows.filter { it[Media.BUCKET_ID].toString().equals(selectionArgs?.firstOrNull(), true) }
        }
        if (sortOrder != null && sortOrder.startsWith(Media.DATE_MODIFIED)) {
            rows = rows.sortedBy { it[Media.DATE_MODIFIED] as Long }
            if (sortOrder.endsWith("DESC", true)) rows = rows.reversed()
        }
        val columns = projection ?: ALL_COLUMNS
        val cursor = MatrixCursor(columns)
        rows.forEach { row -> cursor.addRow(columns.map { row[it] }) }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val id = uri.lastPathSegment?.toIntOrNull() ?: return null
        val file = videos().getOrNull(id - 1) ?: return null
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String = "video/*"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ): Int = 0
}

/** Width, height and duration (ms) from an MP4 file's moov box: mvhd and the first visual tkhd. */
internal object Mp4Header {

    fun read(file: File): Triple<Int, Int, Long> {
        if (file.length() > 64L * 1024 * 1024) return Triple(0, 0, 0L)
        val bytes = file.readBytes()
        var width = 0
        var height = 0
        var duration = 0L
        fun walk(from: Int, to: Int) {
            var at = from
            while (at + 8 <= to) {
                val size = int(bytes, at).toLong() and 0xffffffffL
                val type = String(bytes, at + 4, 4, Charsets.ISO_8859_1)
                val end = if (size < 8 || at + size > to) to else (at + size).toInt()
                val body = at + 8
                val version = if (body < end) bytes[body].toInt() else 0
                when (type) {
                    "moov", "trak" -> walk(body, end)
                    "mvhd" -> if (version == 1) {
                        duration = long(bytes, body + 28) * 1000 / maxOf(1, int(bytes, body + 20))
                    } else {
                        duration = (int(bytes, body + 16).toLong() and 0xffffffffL) * 1000 /
                            maxOf(1, int(bytes, body + 12))
                    }
                    "tkhd" -> if (width == 0) {
                        val sizeAt = body + if (version == 1) 88 else 76
                        if (sizeAt + 8 <= end) {
                            width = int(bytes, sizeAt) ushr 16
                            height = int(bytes, sizeAt + 4) ushr 16
                        }
                    }
                }
                at = end
            }
        }
        walk(0, bytes.size)
        return Triple(width, height, duration)
    }

    private fun int(b: ByteArray, at: Int): Int =
        if (at + 4 > b.size) 0
        else (b[at].toInt() and 0xff shl 24) or (b[at + 1].toInt() and 0xff shl 16) or
            (b[at + 2].toInt() and 0xff shl 8) or (b[at + 3].toInt() and 0xff)

    private fun long(b: ByteArray, at: Int): Long =
        (int(b, at).toLong() shl 32) or (int(b, at + 4).toLong() and 0xffffffffL)
}
