/*
 * Checks which source VideoPlayerActivity plays when an album row tap and a stream's Play follow
 * each other, in either order. Each test lets a screen start the player, then play() builds the
 * player from that exact Intent. It compares the media items, as display names for content URIs
 * and raw strings otherwise, together with the current index. PlaybackConstants is static state
 * that both paths write, so it is reset before each test. The previous player activity is
 * destroyed before a new one is built, and again after each test.
 */
package com.zenlavex.offline.ui.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.MediaStore
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.options.PlaybackConstants
import com.zenlavex.offline.R
import com.zenlavex.offline.fragment.stream_video.StreamVideoActivity
import com.zenlavex.offline.ui.album.AlbumActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testsupport.ListTabs
import testsupport.Videos
import java.io.File

/** What the player plays after a row tap in an album and after a stream's Play, in either order. */
@RunWith(RobolectricTestRunner::class)
class PlayerSourceTest {
    /**
     * Non-content URIs are compared as plain strings, so the player must report this exact text.
     */
    private val link = "http://127.0.0.1/videos/clip.mp4"
    private var player: ActivityController<VideoPlayerActivity>? = null
    private lateinit var movies: String

    @Before
    fun videos() {
        PlaybackConstants.playlist = ArrayList()
        PlaybackConstants.currentIndex = 0
        PlaybackConstants.videoUrl = ""
        // Only the Movies path is kept; Clips/d.mp4 lies in another folder, so the album built
        // from this path is expected to show three rows.
        movies = File(Videos.folder("Movies/a.mp4", "Movies/b.mp4", "Movies/c.mp4", "Clips/d.mp4"), "Movies").absolutePath
    }

    @After
    fun close() {
        player?.pause()?.stop()?.destroy()
    }

    /** Starts the player the screen asked for (closing the previous one); returns what it plays, by name or URL, and its index. */
    private fun play(from: Activity): Pair<List<String>, Int> {
        val started: Intent = shadowOf(from).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component!!.className)
        // Destroys the earlier player activity first, because the result is read through the
        // static VideoPlayerActivity.player and must come from the newly built one.
        player?.pause()?.stop()?.destroy()
        player = Robolectric.buildActivity(VideoPlayerActivity::class.java, started).setup()
        shadowOf(getMainLooper()).idle()
        val exo = VideoPlayerActivity.player!!
        return (0 until exo.mediaItemCount).map { name(exo.getMediaItemAt(it).localConfiguration!!.uri) } to exo.currentMediaItemIndex
    }

    /**
     * Content URIs are turned back into the DISPLAY_NAME the resolver holds for them. This lets
     * play() results be compared directly with the album rows' tvVideoName texts.
     */
    private fun name(uri: Uri): String = if (uri.scheme != "content") uri.toString() else
        RuntimeEnvironment.getApplication().contentResolver.query(uri, arrayOf(MediaStore.Video.Media.DISPLAY_NAME), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }

    /** Opens the Movies album, taps the row at index; returns the album and its rows' names. */
    private fun tapAlbumRow(index: Int): Pair<AlbumActivity, List<String>> {
        // The album is addressed by the decimal string of the lowercased path's hashCode, plus a
        // display name.
        val intent = Intent().putExtra("bucketId", movies.lowercase().hashCode().toString()).putExtra("bucketName", "Movies")
        val album = Robolectric.buildActivity(AlbumActivity::class.java, intent).setup().get()
        val list = album.findViewById<RecyclerView>(R.id.rvList)
        // The adapter exists only once the album's loading has published, so the looper is run
        // until it appears before any rows are read.
        ListTabs.waitFor { list.adapter != null }
        val names = ListTabs.rows(list, R.id.tvVideoName)
        ListTabs.row(list, index).performClick()
        return album to names
    }

    private fun playStream(): StreamVideoActivity {
        val stream = Robolectric.buildActivity(StreamVideoActivity::class.java).setup().get()
        stream.findViewById<EditText>(R.id.etVideoLink).setText(link)
        stream.findViewById<TextView>(R.id.tvPlayNow).performClick()
        shadowOf(getMainLooper()).idle()
        return stream
    }

    @Test
    fun aRowTappedInAnAlbumPlaysThatAlbumFromThatRow() {
        val (album, names) = tapAlbumRow(1)
        assertEquals(3, names.size)
        assertEquals(names to 1, play(album))
    }

    @Test
    fun aStreamPlayedAfterALocalListPlaysTheStream() {
        play(tapAlbumRow(2).first)
        assertEquals(listOf(link) to 0, play(playStream()))
    }

    @Test
    fun aLocalListTappedAfterAStreamPlaysTheTappedRow() {
        play(playStream())
        val (album, names) = tapAlbumRow(2)
        assertEquals(names to 2, play(album))
    }
}
