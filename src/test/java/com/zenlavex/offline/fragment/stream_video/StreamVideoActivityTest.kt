/*
 * Robolectric tests for the stream screen, which takes a typed link and either refuses it, plays
 * it in the video player or opens the YouTube player. playNow() types a link, taps play and runs
 * pending main-thread work. Each test then checks the error dialog, the saved history record, or
 * the started intent and the screen built from it.
 */
package com.zenlavex.offline.fragment.stream_video

import android.os.Looper.getMainLooper
import android.widget.EditText
import android.widget.TextView
import app.options.VideoFileManager
import com.google.android.youtube.player.YouTubePlayerView
import com.orm.SugarRecord
import com.zenlavex.offline.R
import com.zenlavex.offline.model.StreamListModel
import com.zenlavex.offline.ui.player.VideoPlayerActivity
import com.zenlavex.offline.ui.player.YoutubeVideoPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StreamVideoActivityTest {
    /**
     * Read on each access so it gives the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds a fresh stream screen for each link, types it and taps play, then idles the looper so
     * posted work runs.
     */
    private fun playNow(link: String): StreamVideoActivity {
        val activity = Robolectric.buildActivity(StreamVideoActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etVideoLink).setText(link)
        activity.findViewById<TextView>(R.id.tvPlayNow).performClick()
        shadowOf(getMainLooper()).idle()
        return activity
    }

    private fun errorShown() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_error_msg_dialog).text.toString()

    @Test
    fun anEmptyLinkOrTextThatIsNoLinkIsRefused() {
        // An empty field gets the enter-a-video error.
        playNow("")
        assertEquals(app.getString(R.string.enter_video), errorShown())
        // Text that is not a link gets the valid-link error.
        playNow("not a link")
        assertEquals(app.getString(R.string.valid_enter_video), errorShown())
        // Refused links are never saved in the history.
        assertEquals(0, SugarRecord.listAll(StreamListModel::class.java).size)
    }

    @Test
    fun aVideoLinkIsSavedInTheHistoryAndPlayedAsOneItem() {
        // A direct file link on the loopback address.
        val link = "http://127.0.0.1/videos/clip.mp4"
        val activity = playNow(link)

        val saved = SugarRecord.listAll(StreamListModel::class.java).single()
        assertEquals(link, saved.videoUri)
        // The saved date is the current time formatted by the file manager's date formatter.
        assertEquals(VideoFileManager(app).formatDateMillis(System.currentTimeMillis()), saved.date)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component!!.className)
        // Builds the player from the started intent so it receives the same extras.
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, started).setup()
        // The player is read through a static field; its playlist must hold exactly one item, the
        // typed link.
        assertEquals(listOf(link), (0 until VideoPlayerActivity.player!!.mediaItemCount).map {
            VideoPlayerActivity.player!!.getMediaItemAt(it).localConfiguration!!.uri.toString()
        })
        // The title is the last path segment of the link.
        assertEquals("clip.mp4", player.get().findViewById<TextView>(R.id.tv_text_title_video).text.toString())
        // Takes the player screen through pause, stop and destroy.
        player.pause().stop().destroy()
    }

    @Test
    fun aYouTubeLinkOpensTheYouTubeScreenWhichLoadsItsVideo() {
        // A short YouTube link that carries a time parameter.
        val activity = playNow("https://youtu.be/dQw4w9WgXcQ?t=42")

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(YoutubeVideoPlayerActivity::class.java.name, started.component!!.className)
        val youtube = Robolectric.buildActivity(YoutubeVideoPlayerActivity::class.java, started).setup().get()
        // The player gets the id from the link's path, without the query part.
        assertEquals("dQw4w9WgXcQ", youtube.findViewById<YouTubePlayerView>(R.id.ytPlayer).videoId)
    }
}
