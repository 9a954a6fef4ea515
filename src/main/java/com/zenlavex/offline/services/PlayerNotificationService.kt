/*
 * Plays the shared PlaybackConstants playlist in the background with ExoPlayer, behind a media
 * notification and a media session. Each start command copies the list and index, builds one media
 * source per entry, seeks and prepares the player, and then attaches a PlayerNotificationManager
 * and a MediaSessionConnector to it. The notification listener moves the service in and out of the
 * foreground and stops the service when the notification goes away. Tapping the notification
 * writes the list and current item back to PlaybackConstants before VideoPlayerActivity opens.
 * onDestroy releases everything and stores the player's audio session id.
 */
package com.zenlavex.offline.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import app.options.PlaybackConstants
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.zenlavex.offline.R
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.ui.player.VideoPlayerActivity

/**
 * A started service only, since onBind returns null; it also registers itself as a listener on
 * each player it builds.
 */
class PlayerNotificationService : Service(), Player.Listener {
    /**
     * Null until the first start command and again after onDestroy; every start command replaces
     * it.
     */
    private var player: ExoPlayer? = null
    /**
     * Copied from PlaybackConstants.currentIndex; both setMediaItems and the seek use it, so
     * playback opens on that entry.
     */
    private var startIndex = 0
    private var notificationManager: PlayerNotificationManager? = null
    /**
     * Set only in onStartCommand, before the notification adapter that reads it is built, so the
     * adapter always sees the list its player was built from.
     */
    private lateinit var mediaList: List<FilesModel>
    /**
     * The last bitmap Glide delivered; getCurrentLargeIcon returns it at once while a new load is
     * still running.
     */
    private var artwork: Bitmap? = null
    private var mediaSessionConnector: MediaSessionConnector? = null
    private var mediaSession: MediaSessionCompat? = null
    /**
     * The same id and channel go to the notification manager and, through its listener, to
     * startForeground.
     */
    private val notificationId = 123
    private val channelId = "channelId"

    private fun createMediaSource(uri: Uri, mediaItem: MediaItem): MediaSource {
        // Create a new default DataSourceFactory.
        val dataSourceFactory = DefaultDataSourceFactory(
            this,
            Util.getUserAgent(this, getString(R.string.app_name))
        )
        // inferContentType goes by the URI's path, so a ".m3u8" URI picks HLS and a ".mpd" URI
        // picks DASH; local files and content URIs fall to the progressive source.
        return when (val type = Util.inferContentType(uri)) {
            C.TYPE_DASH -> DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            C.TYPE_SS -> SsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            else -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        }
    }

    /**
     * Both non-null assertions here need an earlier onStartCommand to have built the player and
     * its notification manager.
     */
    override fun onDestroy() {
        notificationManager!!.setPlayer(null)
        mediaSession?.release()
        // The audio session id is read before release, while the player still exists.
        PlaybackConstants.sessionId = player!!.audioSessionId
        player?.release()
        player = null
        PlaybackConstants.isServiceRunning = false
        super.onDestroy()
    }


    /**
     * No binding is offered; callers reach this service only through startService.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A new start command rebuilds the player from the current PlaybackConstants list, so any
        // earlier instance is released first, with its notification manager and media session.
        player?.let {
            it.release()
            player = null
            notificationManager?.setPlayer(null)
            mediaSession?.release()
        }
        mediaList = PlaybackConstants.playlist
        startIndex = PlaybackConstants.currentIndex
        // The track selector keeps default parameters, because buildUponParameters().build()
        // rebuilds the current ones unchanged.
        val trackSelector =
            DefaultTrackSelector(this@PlayerNotificationService).apply { setParameters(buildUponParameters().build()) }
        player = ExoPlayer.Builder(this@PlayerNotificationService)
            .setTrackSelector(trackSelector)
            .build()

        // Two parallel lists with one item and one source per mediaList entry, in the same order.
        val mediaItemList = java.util.ArrayList<MediaItem>()
        val mediaSourceList = java.util.ArrayList<MediaSource>()
        for (i in mediaList.indices) {
            // As in the player screen, an entry without videoUri plays from its storagePath.
            val uri = mediaList[i].videoUri ?: mediaList[i].storagePath
            val mediaItem: MediaItem = MediaItem.Builder()
                .setUri(uri)
                .build()

            mediaItemList.add(mediaItem)
            mediaSourceList.add(createMediaSource(Uri.parse(uri), mediaItem))
        }
        // Items are set with the start index, then replaced below by one media source per entry,
        // so both lists hold every entry and their indices match mediaList.
        player!!.setMediaItems(mediaItemList.toList(), startIndex, 0L)
        player!!.setMediaSources(mediaSourceList)
        // A missing "background" extra counts as true and a missing position as 0, so without
        // extras the start item plays from its beginning.
        val background = intent?.getBooleanExtra("background", true)
        val playerPosition = intent?.getLongExtra("player_position", 0)
        // For example, background=true with player_position=42000 seeks 42 seconds into the start
        // item; background=false always starts it at 0.
        if (background!!) {
            player!!.seekTo(startIndex, playerPosition!!)
        } else {
            player!!.seekTo(startIndex, 0)
        }
        // playWhenReady is set before prepare, so playback begins as soon as the first source is
        // ready.
        player!!.playWhenReady = true
        player!!.prepare()
        player!!.addListener(this)
        PlaybackConstants.isServiceRunning = true
        notificationManager = PlayerNotificationManager.Builder(
            this,
            notificationId,
            channelId
        ).setChannelNameResourceId(R.string.channel_name)
            .setChannelDescriptionResourceId(R.string.channel_desc)
            .setMediaDescriptionAdapter(object : PlayerNotificationManager.MediaDescriptionAdapter {
                // Below Android S no mutability flag is passed; from S on, FLAG_MUTABLE is given
                // explicitly.
                @SuppressLint("UnspecifiedImmutableFlag")
                override fun createCurrentContentIntent(player: Player): PendingIntent? {
                    val intent = Intent(this@PlayerNotificationService, VideoPlayerActivity::class.java)
                    // Before the activity opens, the shared playback state is set to the list and
                    // the item currently playing, and the stream URL is cleared.
                    PlaybackConstants.playlist = mediaList
                    PlaybackConstants.currentIndex = player.currentMediaItemIndex
                    PlaybackConstants.videoUrl = ""
                    // Request code 0 with the same intent makes every call return the same
                    // PendingIntent, updated in place on older versions.
                    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        PendingIntent.getActivity(this@PlayerNotificationService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    } else {
                        PendingIntent.getActivity(this@PlayerNotificationService, 0, intent, PendingIntent.FLAG_MUTABLE)
                    }
                }

                override fun getCurrentContentTitle(player: Player): String {
                    // currentMediaItemIndex counts entries in the player's playlist, which this
                    // reads straight from mediaList. A video with no folder name has no title.
                    return mediaList.get(player.currentMediaItemIndex).bucketName ?: ""
                }

                override fun getCurrentContentText(player: Player): String {
                    // Each entry must have a displayName, because this non-null assertion runs on
                    // every notification update.
                    return mediaList.get(player.currentMediaItemIndex).displayName!!
                }

                // The first call for an item returns the previous artwork, or null. When Glide
                // finishes decoding the item's URI, the callback makes the manager repost the
                // notification with the new bitmap.
                override fun getCurrentLargeIcon(
                    player: Player,
                    callback: PlayerNotificationManager.BitmapCallback
                ): Bitmap? {
                    val currentMediaItem = mediaList.get(player.currentMediaItemIndex).videoUri
                        ?: mediaList.get(player.currentMediaItemIndex).storagePath
                    Glide.with(this@PlayerNotificationService).asBitmap()
                        .load(currentMediaItem)
                        .into(object : CustomTarget<Bitmap?>() {
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap?>?
                            ) {
                                callback.onBitmap(resource)
                                artwork = resource
                            }

                            // Nothing is cleared here, so artwork keeps the last bitmap even after
                            // Glide releases the target.
                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })
                    return artwork
                }
            })
            .setNotificationListener(object : PlayerNotificationManager.NotificationListener {
                override fun onNotificationPosted(
                    notificationId: Int,
                    notification: Notification,
                    ongoing: Boolean
                ) {
                    // An ongoing notification puts the service in the foreground with it. Once it
                    // stops being ongoing, the service leaves the foreground, and
                    // stopForeground(false) keeps the notification visible.
                    if (ongoing) {
                        PlaybackConstants.isServiceRunning = true
                        startForeground(notificationId, notification)
                    } else {
                        PlaybackConstants.isServiceRunning = false
                        stopForeground(false)
                    }
                }

                // When the notification goes away, whether dismissed or cancelled by the manager,
                // the service ends itself, and onDestroy releases the player. A later start that
                // releases this manager goes on: stopSelf(startId) stops only when this is the last start.
                override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                    PlaybackConstants.isServiceRunning = false
                    stopSelf(startId)
                }
            }).build()

        // The notification shows only play and pause. The player still moves to the next entry by
        // itself when an item ends.
        notificationManager!!.setUsePlayPauseActions(true)
        notificationManager!!.setUseNextAction(false)
        notificationManager!!.setUsePreviousAction(false)
        notificationManager!!.setPlayer(player)
        // Passing the session token makes the notification a media-style one tied to this session.
        mediaSession = MediaSessionCompat(this, "TAG")
        mediaSession!!.isActive = true
        notificationManager!!.setMediaSessionToken(mediaSession!!.sessionToken)
        // The connector turns commands from the media session into calls on the player.
        mediaSessionConnector = MediaSessionConnector(mediaSession!!)
        // The queue is built from the player's timeline, but each entry gets an empty description,
        // so session queue items carry no title or icon.
        mediaSessionConnector!!.setQueueNavigator(object :
            TimelineQueueNavigator(mediaSession!!) {
            override fun getMediaDescription(
                mPlayer: Player,
                i: Int,
            ): MediaDescriptionCompat {
                return MediaDescriptionCompat.Builder().build()
            }

        })
        // The connector gets the player last, after the session and queue navigator are in place.
        mediaSessionConnector!!.setPlayer(player)
        // A service killed with its process is not recreated: the list it played went with the
        // process, and a restart would come with a null intent.
        return START_NOT_STICKY
    }


    /**
     * Swiping the app away from recents stops the service, and onDestroy then releases the player.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopSelf()
    }

    /**
     * Only logs and defers to the default behaviour.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        Log.e("TAG", "onUnbind: ", )
        return super.onUnbind(intent)
    }

    /**
     * Logs any stopService call made through this service's context, then defers to the default.
     */
    override fun stopService(name: Intent?): Boolean {
        Log.e("TAG", "stopService: ", )
        return super.stopService(name)
    }
}
