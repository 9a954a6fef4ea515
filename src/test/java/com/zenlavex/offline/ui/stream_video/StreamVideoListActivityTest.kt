/*
 * Seeds two saved stream links with dates and checks that the list screen shows them newest first,
 * each with its date text. It then checks that a row tap routes by kind of link. The plain HTTP
 * link opens VideoPlayerActivity through PlaybackConstants.videoUrl with an empty playlist. The
 * video-site link opens YoutubeVideoPlayerActivity with its URL as an intent extra.
 */
package com.zenlavex.offline.ui.stream_video

import android.os.Looper.getMainLooper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.options.PlaybackConstants
import com.zenlavex.offline.R
import com.zenlavex.offline.model.StreamListModel
import com.zenlavex.offline.ui.player.VideoPlayerActivity
import com.zenlavex.offline.ui.player.YoutubeVideoPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamVideoListActivityTest {

    @Test
    fun listsTheSavedLinksNewestFirstWithTheirDatesAndReplaysOne() {
        val links = listOf("http://127.0.0.1/videos/old.mp4" to "01 Jan 2024", "https://www.youtube.com/watch?v=dQw4w9WgXcQ" to "02 Jan 2024")
        // Saved in list order, with the later date on the second, so on screen the second link
        // must come first.
        links.forEach { (link, day) -> StreamListModel().apply { videoUri = link; date = day }.save() }
        val activity = Robolectric.buildActivity(StreamVideoListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvStreamList)
        shadowOf(getMainLooper()).idle()

        // Rows are read as the RecyclerView's laid-out children, which covers every row only while
        // all of them are laid out.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(links.reversed(), rows.map {
            it.findViewById<TextView>(R.id.tvVideoName).text.toString() to it.findViewById<TextView>(R.id.tvDate).text.toString()
        })
        rows[1].performClick()
        assertEquals(VideoPlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(links[0].first, PlaybackConstants.videoUrl)
        assertEquals(0, PlaybackConstants.playlist.size)
        rows[0].performClick()
        val youtube = shadowOf(activity).nextStartedActivity
        assertEquals(YoutubeVideoPlayerActivity::class.java.name, youtube.component!!.className)
        assertEquals(links[1].first, youtube.getStringExtra(PlaybackConstants.videoUrlKey))
    }
}
