/*
 * Exercises VideoPlayerActivity through Robolectric: playlist navigation, control taps,
 * watched-state saving, the resume prompt and locking. It also covers aspect and repeat cycling,
 * volume boost, brightness swipes, double-tap seeks, VIEW intents and the level-23 pause path. A
 * test puts a list and index into the static PlaybackConstants, builds the activity, idles the
 * main looper, then reads views and the static VideoPlayerActivity.player. Because that state is
 * static it is reset before each test, and the controller is destroyed after it. Tests that open
 * several activities destroy and null the controller themselves.
 */
package com.zenlavex.offline.ui.player

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.options.PrefsHelper
import app.options.PlaybackConstants
import app.options.VideoFileManager
import com.google.android.exoplayer2.ForwardingPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.util.Util
import com.orm.SugarRecord
import com.zenlavex.offline.R
import com.zenlavex.offline.VideoPlayerView
import com.zenlavex.offline.model.FilesModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import sun.misc.Unsafe
import testsupport.Videos
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {
    /**
     * Points at the latest built activity; close() tears down only this one, so tests that switch
     * activities null it after destroying.
     */
    private var controller: ActivityController<VideoPlayerActivity>? = null
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read anew on every use, since the static player can be replaced or null, as it is while the
     * resume dialog shows or after a pause at level 23.
     */
    private val player get() = VideoPlayerActivity.player!!

    @Before
    fun reset() {
        // These fields and the lock flag are static, so values left by an earlier test would
        // otherwise carry into the next activity.
        PlaybackConstants.playlist = ArrayList()
        PlaybackConstants.currentIndex = 0
        PlaybackConstants.videoUrl = ""
        PlaybackConstants.isServiceRunning = false
        VideoPlayerActivity.isGlobalLocked = false
    }

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    /** Three videos from the media-store stand-in, as the lists show them. */
    private fun videos(): List<FilesModel> {
        // The files span two folders, and tests index into the order getVideoList returns rather
        // than the file names' order.
        Videos.folder("Movies/a.mp4", "Movies/b.mp4", "Trips/c.mp4")
        return VideoFileManager(app).getVideoList("", false, "")
    }

    /** What a row tap does: the list and its index in PlaybackConstants, then the player. */
    private fun open(list: List<FilesModel>, index: Int, intent: Intent? = null): VideoPlayerActivity {
        PlaybackConstants.playlist = list
        PlaybackConstants.currentIndex = index
        // A null intent gives a default one, so the activity has only PlaybackConstants to go on,
        // as after a row tap.
        controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()
        // Runs work posted during setup, so the player or a dialog exists before the caller reads
        // it.
        shadowOf(getMainLooper()).idle()
        return controller!!.get()
    }

    private fun click(activity: VideoPlayerActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(getMainLooper()).idle()
    }

    /**
     * time offsets only the event time from a shared down time, so a gesture's events keep their
     * spacing, for example 0, 50, 150 and 200 ms in a double tap.
     */
    private fun touch(view: View, action: Int, time: Long, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + time, action, x, y, 0))
    }

    /**
     * The iswatched column holds the string true, so the query matches on that text.
     */
    private fun watchedRows() = SugarRecord.find(FilesModel::class.java, "iswatched = ?", "true")

    @Test
    fun opensTheTappedItemWithItsTitleAndWalksTheList() {
        val list = videos()
        val activity = open(list, 1)

        assertEquals(list[1].title, activity.findViewById<TextView>(R.id.tv_text_title_video).text.toString())
        // Every list entry's videoUri becomes one media item in list order, so the whole list is
        // loaded, not only the tapped file.
        assertEquals(list.map { it.videoUri }, (0 until player.mediaItemCount).map {
            player.getMediaItemAt(it).localConfiguration!!.uri.toString()
        })
        assertEquals(1, player.currentMediaItemIndex)
        click(activity, R.id.exo_next)
        assertEquals(2, player.currentMediaItemIndex)
        click(activity, R.id.exo_prev)
        click(activity, R.id.exo_prev)
        assertEquals(0, player.currentMediaItemIndex)
    }

    /** A tap at the centre of a control, through the window as a finger lands. */
    private fun tapAt(activity: VideoPlayerActivity, id: Int) {
        val button = activity.findViewById<View>(id)
        assertEquals(View.VISIBLE, button.visibility)
        // The window location plus half the size gives the control's centre in the decor view's
        // frame. The tap is dispatched there, so it passes through the same view tree a finger
        // would.
        val at = IntArray(2).also { button.getLocationInWindow(it) }
        val x = at[0] + button.width / 2f
        val y = at[1] + button.height / 2f
        touch(activity.window.decorView, MotionEvent.ACTION_DOWN, 0, x, y)
        touch(activity.window.decorView, MotionEvent.ACTION_UP, 50, x, y)
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun pausePlayAndNextEachTakeTheirOwnTap() {
        val activity = open(videos(), 0)
        // The test files hold an MP4 header alone, so the player stops at a source error
        // (STATE_IDLE); the controls are handed it as a player that is playing, as on a device.
        val view = activity.findViewById<VideoPlayerView>(R.id.mExoPlayerView)
        // Only the view sees the wrapper; assertions read the real static player, so the taps must
        // reach it through the forwarding calls.
        view.player = object : ForwardingPlayer(player) {
            override fun getPlaybackState() = Player.STATE_READY
        }
        view.showController()
        shadowOf(getMainLooper()).idle()
        assertTrue(player.playWhenReady)

        // Each tap must have only its own effect: pause and play toggle playWhenReady and leave
        // index 0 alone, while next moves the index from 0 to 1.
        tapAt(activity, R.id.exo_pause)
        assertFalse(player.playWhenReady)
        assertEquals(0, player.currentMediaItemIndex)
        tapAt(activity, R.id.exo_play)
        assertTrue(player.playWhenReady)
        assertEquals(0, player.currentMediaItemIndex)
        tapAt(activity, R.id.exo_next)
        assertEquals(1, player.currentMediaItemIndex)
    }

    @Test
    fun savesEachPlayedItemAsWatchedWithItsPositionAndThePreviousAsFinished() {
        val list = videos()
        val activity = open(list, 0)
        // The player reports the tracks of each item it starts (no codec plays here).
        activity.onTracksChanged(Tracks.EMPTY)
        click(activity, R.id.exo_next)
        activity.onTracksChanged(Tracks.EMPTY)

        assertEquals(list[1].title, activity.findViewById<TextView>(R.id.tv_text_title_video).text.toString())
        val rows = watchedRows().associateBy { it.displayName }
        assertEquals(setOf(list[0].displayName, list[1].displayName), rows.keys)
        assertTrue(rows[list[0].displayName]!!.isFinished)
        assertFalse(rows[list[1].displayName]!!.isFinished)

        // Pausing and stopping the activity writes the position; seeking to 7 000 ms first makes
        // the saved row show exactly that value.
        player.seekTo(7_000)
        controller!!.pause().stop()
        assertEquals(7_000L, watchedRows().single { it.displayName == list[1].displayName }.videoCurrentPosition)
    }

    @Test
    fun aSavedPositionOffersStartOverOrResume() {
        val list = videos()
        // A watched row with a saved position for the third video makes opening it show the
        // start-over or resume dialog instead of playing.
        FilesModel().apply {
            displayName = list[2].displayName
            iswatched = "true"
            videoCurrentPosition = 42_000
        }.save()
        open(list, 2)

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(list[2].bucketName, dialog.findViewById<TextView>(R.id.tvPlayVideoName).text.toString())
        // No player exists until a choice is made. Resume then creates it at index 2 and seeks to
        // the saved 42 000 ms.
        assertNull(VideoPlayerActivity.player)
        dialog.findViewById<View>(R.id.tvResumeVideo).performClick()
        assertEquals(2, player.currentMediaItemIndex)
        assertEquals(42_000L, player.currentPosition)
    }

    @Test
    fun lockHidesTheControlsUntilUnlock() {
        val activity = open(videos(), 0)
        val groups = listOf(R.id.layTop, R.id.layCenter, R.id.layBottomTop, R.id.layBottom)

        click(activity, R.id.ivLock)
        groups.forEach { assertEquals(View.INVISIBLE, activity.findViewById<View>(it).visibility) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivUnLock).visibility)
        // While locked, back must not finish the screen.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        click(activity, R.id.ivUnLock)
        groups.forEach { assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ivUnLock).visibility)
    }

    @Test
    fun aspectCyclesFitFillZoomAndRepeatOffAllOne() {
        val activity = open(videos(), 0)
        val playerView = activity.findViewById<VideoPlayerView>(R.id.mExoPlayerView)

        // Three crop taps give FILL, ZOOM and then FIT again, and three repeat taps give ALL, ONE
        // and then OFF. Each therefore cycles back to its start after three taps.
        val modes = (1..3).map { click(activity, R.id.ivCrop); playerView.resizeMode }
        assertEquals(listOf(AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            AspectRatioFrameLayout.RESIZE_MODE_FIT), modes)
        val repeats = (1..3).map { click(activity, R.id.ivShuffelBtn); player.repeatMode }
        assertEquals(listOf(Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_OFF), repeats)
    }

    @Test
    fun volumeKeysStepTheVolumeAndPastTheTopTheBoost() {
        val activity = open(videos(), 0)
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // One step below the maximum leaves room for exactly one normal step before the boost
        // begins.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0)
        fun press(key: Int) = activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))

        press(KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(max, VideoPlayerActivity.volumeSeekBar.progress)
        assertEquals(View.VISIBLE, VideoPlayerActivity.volumeSeekBar.visibility)
        val playerView = activity.findViewById<VideoPlayerView>(R.id.mExoPlayerView)
        playerView.showController()
        playerView.hideController()
        assertEquals(View.GONE, VideoPlayerActivity.volumeSeekBar.visibility)
        press(KeyEvent.KEYCODE_VOLUME_UP)
        press(KeyEvent.KEYCODE_VOLUME_UP)
        // Past the stream maximum the next two ups raise savedLevel to 2, and the bar shows max +
        // 2. A down then takes the bar back to max + 1.
        assertEquals(2, VideoPlayerActivity.savedLevel)
        assertEquals(max + 2, VideoPlayerActivity.volumeSeekBar.progress)
        press(KeyEvent.KEYCODE_VOLUME_DOWN)
        assertEquals(max + 1, VideoPlayerActivity.volumeSeekBar.progress)
    }

    @Test
    fun aSwipeOnTheLeftSetsTheBrightnessSavesItAndLeavesTheSystemsAlone() {
        // The system setting is set first so that, after the activity is gone, the test can show
        // the swipe changed only the window and the saved preference.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 120)
        val activity = open(videos(), 0)
        val view = activity.findViewById<VideoPlayerView>(R.id.mExoPlayerView)
        // A quarter of the width lies on the left side. The swipe rises from 80% to 30% of the
        // height in ten moves of 5%, 20 ms apart.
        val x = view.width / 4f

        touch(view, MotionEvent.ACTION_DOWN, 0, x, view.height * 0.8f)
        for (step in 1..10) touch(view, MotionEvent.ACTION_MOVE, step * 20L, x, view.height * (0.8f - step * 0.05f))
        touch(view, MotionEvent.ACTION_UP, 220, x, view.height * 0.3f)

        val level = PrefsHelper(app).get("BRIGHTNESS")
        assertTrue(level > 0)
        assertEquals(level, VideoPlayerActivity.brightnessSeekBar.progress)
        // The window's brightness must equal the float the control derives from the stored level,
        // within 0.0001.
        assertEquals(VideoPlayerActivity.brightnessVolumeControl.brightnessFromLevel(level),
            activity.window.attributes.screenBrightness, 0.0001f)
        controller!!.pause().stop().destroy()
        controller = null
        assertEquals(120, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
    }

    @Test
    fun aDoubleTapSeeksTenSecondsForwardOrBack() {
        val activity = open(videos(), 0)
        val view = activity.findViewById<VideoPlayerView>(R.id.mExoPlayerView)
        fun doubleTap(x: Float) {
            val y = view.height / 2f
            touch(view, MotionEvent.ACTION_DOWN, 0, x, y)
            touch(view, MotionEvent.ACTION_UP, 50, x, y)
            touch(view, MotionEvent.ACTION_DOWN, 150, x, y)
            touch(view, MotionEvent.ACTION_UP, 200, x, y)
        }

        // Each double tap on the right tenth seeks 10 s forward, ending at 20 000 ms, while the
        // overlay still reads +00:10. One double tap on the left tenth then goes back to 10 000
        // ms.
        doubleTap(view.width * 0.9f)
        doubleTap(view.width * 0.9f)
        assertEquals(20_000L, player.currentPosition)
        val overlay = activity.youtubeOverlay!!
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals("+00:10", overlay.text.toString())
        doubleTap(view.width * 0.1f)
        assertEquals(10_000L, player.currentPosition)
    }

    @Test
    fun aViewIntentPlaysItsFileOrContentUri() {
        val root = Videos.folder("Movies/a.mp4", "Movies/b.mp4")
        // The content URI's expected title b.mp4 is not in its path, so the activity must look the
        // name up through the content resolver.
        val uris = listOf(Uri.fromFile(File(root, "Movies/a.mp4")), Uri.parse("content://media/external/video/media/2"))

        // Each URI gets a fresh activity with an empty playlist, so the VIEW intent is its only
        // source. The controller is nulled after destroying so that close() does not destroy it
        // again.
        val seen = uris.map { uri ->
            val activity = open(ArrayList(), 0, Intent(Intent.ACTION_VIEW, uri))
            val played = player.currentMediaItem!!.localConfiguration!!.uri
            val title = activity.findViewById<TextView>(R.id.tv_text_title_video).text.toString()
            controller!!.pause().stop().destroy()
            controller = null
            played to title
        }
        assertEquals(listOf(uris[0] to "a.mp4", uris[1] to "b.mp4"), seen)
    }

    /** Sets ExoPlayer's Util.SDK_INT, the level the screen reads (a final field, fixed when it loaded). */
    private fun setExoSdk(level: Int) {
        // SDK_INT is static final, so ordinary reflection cannot set it; Unsafe writes the int
        // directly at the field's static base and offset.
        val unsafe = ReflectionHelpers.getStaticField<Unsafe>(Unsafe::class.java, "theUnsafe")
        val field = Util::class.java.getField("SDK_INT")
        unsafe.putInt(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), level)
    }

    @Test
    fun atLevel23APlaylistPlaysAndPlaysOnAfterAPause() {
        // The real level is kept and restored in finally, because the field is shared with every
        // later test in the same JVM.
        val level = Util.SDK_INT
        setExoSdk(23)
        try {
            val list = videos()
            open(list, 1)
            assertEquals(1, player.currentMediaItemIndex)
            player.seekTo(1, 5_000)

            controller!!.pause()
            // At this level pausing releases the static player. Resume must rebuild the whole list
            // and return to item 1 at 5 000 ms.
            assertNull(VideoPlayerActivity.player)
            controller!!.resume()
            assertEquals(1, player.currentMediaItemIndex)
            assertEquals(5_000L, player.currentPosition)
            assertEquals(list.size, player.mediaItemCount)
        } finally {
            setExoSdk(level)
        }
    }
}
