package testsupport

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import mediastore.FolderMediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files

/** Test videos: a folder of MP4 headers served by the media-store stand-in, storage granted. */
object Videos {

    /** Makes a temporary folder holding the given files ("Folder/name.mp4"), registers it as the device's media store. */
    fun folder(vararg paths: String, width: Int = 1280, height: Int = 720, durationMs: Long = 61_000): File {
        val root = Files.createTempDirectory("videos").toFile()
        paths.forEachIndexed { i, path ->
            val file = File(root, path)
            file.parentFile!!.mkdirs()
            mp4(file, width, height, durationMs)
            file.setLastModified(1_700_000_000_000L + i * 60_000L)
        }
        FolderMediaStore.root = root
        Robolectric.buildContentProvider(FolderMediaStore::class.java).create(MediaStore.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        return root
    }

    /** Writes an MP4 header (ftyp, moov with mvhd and one video tkhd). */
    fun mp4(file: File, width: Int, height: Int, durationMs: Long) {
        fun box(type: String, body: ByteArray): ByteArray = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(8 + body.size); writeBytes(type); write(body) }
        }.toByteArray()
        val mvhd = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(0); writeInt(0); writeInt(0); writeInt(1000); writeInt(durationMs.toInt()); write(ByteArray(80)) }
        }.toByteArray()
        val tkhd = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(0); write(ByteArray(72)); writeInt(width shl 16); writeInt(height shl 16) }
        }.toByteArray()
        file.writeBytes(box("ftyp", "isom".toByteArray() + ByteArray(4)) + box("moov", box("mvhd", mvhd) + box("trak", box("tkhd", tkhd))))
    }

    /** The send intent of the share chooser the activity started last, checked to carry the named video's content uri with read access. */
    fun sharedVideo(activity: Activity, name: String): Intent {
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        activity.contentResolver.query(stream, arrayOf(MediaStore.Video.Media.DISPLAY_NAME), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(name, it.getString(0))
        }
        return send
    }
}
