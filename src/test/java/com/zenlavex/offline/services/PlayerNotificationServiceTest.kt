/*
 * Tests the hand-off from VideoPlayerActivity to PlayerNotificationService and the service's media
 * notification. Input reaches the service through the static PlaybackConstants (playlist,
 * currentIndex, videoUrl) and, in the first two tests, through the intent the player activity
 * starts. The service is built from that intent, started, and the main looper idled so its player
 * and notification are in place. The private player and mediaSession fields are read by reflection
 * to check the ExoPlayer queue, position and session release, and the notification is read from
 * the shadow NotificationManager. Each test destroys the service when done.
 */
package com.zenlavex.offline.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.support.v4.media.session.MediaSessionCompat
import android.os.Looper.getMainLooper
import android.view.View
import app.options.PlaybackConstants
import app.options.VideoFileManager
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.zenlavex.offline.R
import com.zenlavex.offline.ui.player.VideoPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.Videos

@RunWith(RobolectricTestRunner::class)
class PlayerNotificationServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds the service from the next service intent Robolectric recorded, runs onCreate and
     * onStartCommand with flags 0 and start id 1, then idles the looper so posted setup runs.
     */
    private fun startedService() = Robolectric.buildService(PlayerNotificationService::class.java,
        shadowOf(app).nextStartedService).create().startCommand(0, 1).also { shadowOf(getMainLooper()).idle() }

    /**
     * Reflection on the private player field; this throws if the field is missing or not an
     * ExoPlayer.
     */
    private fun playerOf(service: PlayerNotificationService) = PlayerNotificationService::class.java
        .getDeclaredField("player").apply { isAccessible = true }.get(service) as ExoPlayer

    /**
     * single() fails unless exactly one notification is posted.
     */
    private fun notification() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.single()

    @Test
    fun theMusicButtonHandsTheItemToTheServiceAndItsNotificationReopensThePlayer() {
        Videos.folder("Movies/a.mp4", "Movies/b.mp4", "Trips/c.mp4")
        val list = VideoFileManager(app).getVideoList("", false, "")
        PlaybackConstants.playlist = list
        // Index 1 selects the second video of the list.
        PlaybackConstants.currentIndex = 1
        // An empty videoUrl with a filled playlist is the playlist case; the stream test sets the
        // opposite pair.
        PlaybackConstants.videoUrl = ""
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java).setup()
        // The service is expected to resume at this item and at 3,000 ms.
        VideoPlayerActivity.player!!.seekTo(1, 3_000)
        // The background button finishes the activity and records a service start, which
        // startedService picks up.
        player.get().findViewById<View>(R.id.ivMusicBG).performClick()
        assertTrue(player.get().isFinishing)
        player.pause().stop().destroy()

        val service = startedService()
        val servicePlayer = playerOf(service.get())
        // The service queues the whole list in order, each media item's URI being that entry's
        // videoUri.
        assertEquals(list.map { it.videoUri }, (0 until servicePlayer.mediaItemCount).map {
            servicePlayer.getMediaItemAt(it).localConfiguration!!.uri.toString()
        })
        assertEquals(1, servicePlayer.currentMediaItemIndex)
        assertEquals(3_000L, servicePlayer.currentPosition)

        val notification = notification()
        // Title is the current item's folder name, text its file name.
        assertEquals(list[1].bucketName, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(list[1].displayName, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The notification carries a single action, titled Pause.
        assertEquals(listOf("Pause"), notification.actions.map { it.title.toString() })
        // The tap target is read from the saved intent inside the content PendingIntent.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(VideoPlayerActivity::class.java.name, tap.component!!.className)

        // Moving the service's player to item 2 first shows that the reopened player follows the
        // service, not the index 1 set earlier.
        servicePlayer.seekTo(2, 0)
        shadowOf(getMainLooper()).idle()
        val reopened = Robolectric.buildActivity(VideoPlayerActivity::class.java, tap).setup()
        assertEquals(2, VideoPlayerActivity.player!!.currentMediaItemIndex)
        reopened.pause().stop().destroy()
        service.destroy()
    }

    @Test
    fun aStreamGoesToTheBackgroundAsOneItem() {
        val url = "http://127.0.0.1/videos/clip.mp4"
        // An empty playlist with a videoUrl is the stream case, queued as one item.
        PlaybackConstants.playlist = ArrayList()
        PlaybackConstants.videoUrl = url
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java).setup()
        player.get().findViewById<View>(R.id.ivMusicBG).performClick()
        player.pause().stop().destroy()

        val service = startedService()
        assertEquals(url, playerOf(service.get()).currentMediaItem!!.localConfiguration!!.uri.toString())
        // The notification text is the last path segment of the URL.
        assertEquals("clip.mp4", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        service.destroy()
    }

    private fun sessionOf(service: PlayerNotificationService) = PlayerNotificationService::class.java
        .getDeclaredField("mediaSession").apply { isAccessible = true }.get(service) as MediaSessionCompat

    /** A released session has dropped its callback, so media buttons no longer reach it. */
    private fun isReleased(session: MediaSessionCompat) = MediaSession::class.java
        .getDeclaredField("mCallback").apply { isAccessible = true }.get(session.mediaSession as MediaSession) == null

    /** Receivers of the notification's play action, one per live notification manager. */
    private fun playActionReceivers() = shadowOf(app).registeredReceivers
        .count { it.intentFilter.hasAction(PlayerNotificationManager.ACTION_PLAY) }

    @Test
    fun anEntryWithoutUriPlaysFromItsPathAndOneWithoutFolderHasNoTitle() {
        Videos.folder("Movies/a.mp4", "Movies/b.mp4", "Trips/c.mp4")
        val list = VideoFileManager(app).getVideoList("", false, "")
        // Entry 0 loses its content URI and entry 2 its folder name below.
        list[0].videoUri = null
        list[2].bucketName = null
        PlaybackConstants.playlist = list
        PlaybackConstants.currentIndex = 1
        // An empty Intent: here the service reads only PlaybackConstants.
        val service = Robolectric.buildService(PlayerNotificationService::class.java, Intent()).create().startCommand(0, 1)
        shadowOf(getMainLooper()).idle()
        val servicePlayer = playerOf(service.get())

        assertEquals(1, servicePlayer.currentMediaItemIndex)
        assertEquals(list[1].displayName, notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        servicePlayer.seekTo(0, 0)
        shadowOf(getMainLooper()).idle()
        // Without a videoUri the media item uses storagePath as its URI string.
        assertEquals(list[0].storagePath, servicePlayer.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(list[0].displayName, notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        servicePlayer.seekTo(2, 0)
        shadowOf(getMainLooper()).idle()
        // A null folder gives no title; missing and empty both read as "".
        assertEquals("", notification().extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty())
        assertEquals(list[2].displayName, notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        service.destroy()
    }

    @Test
    fun aSecondStartReleasesTheFirstSessionAndNotificationAndDestroyTheLast() {
        Videos.folder("Movies/a.mp4", "Movies/b.mp4")
        PlaybackConstants.playlist = VideoFileManager(app).getVideoList("", false, "")
        PlaybackConstants.currentIndex = 0
        // The first start makes the session and notification manager that the second start must
        // release.
        val service = Robolectric.buildService(PlayerNotificationService::class.java, Intent()).create().startCommand(0, 1)
        shadowOf(getMainLooper()).idle()
        val first = sessionOf(service.get())

        // A second start on the same service instance, start id 2, as a repeated startService
        // would deliver.
        service.startCommand(0, 2)
        shadowOf(getMainLooper()).idle()
        val second = sessionOf(service.get())
        assertTrue(isReleased(first))
        assertFalse(isReleased(second))
        // Only one play-action receiver remains, so the first notification manager is gone.
        assertEquals(1, playActionReceivers())

        service.destroy()
        // Destroying the service releases the current session and unregisters its receiver.
        assertTrue(isReleased(second))
        assertEquals(0, playActionReceivers())
    }
}
