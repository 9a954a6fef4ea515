/*
 * Plays one video or a playlist with ExoPlayer in a full-screen activity, with lock, resize,
 * repeat, orientation, picture-in-picture and a hand-off to a background service. onCreate finds
 * the views, then loadIntentData picks the source in this order: the intent's data string, then
 * PlaybackConstants.videoUrl, then PlaybackConstants.playlist. For a playlist, resumeOrStart may
 * first offer to resume from a saved position before initializePlayer builds the player. The
 * player, the loudness enhancer and several views sit in the companion object, so the nested
 * objects PendingSeekTask and ControlsVisibilityListener reach them without an activity reference.
 * The lifecycle methods build and release the player around an SDK threshold, and releasePlayer
 * saves the window, position and play flag that the next initializePlayer restores.
 */
package com.zenlavex.offline.ui.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.provider.Settings
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.lukelorusso.verticalseekbar.VerticalSeekBar
import com.orm.SugarRecord
import com.zenlavex.offline.R
import com.zenlavex.offline.VideoPlayerView
import com.zenlavex.offline.dtpv.youtube.YouTubeOverlay
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.model.FolderModel
import com.zenlavex.offline.services.PlayerNotificationService

import app.options.PlaybackConstants

import app.ui.BaseActivity
import app.ui.BrightnessVolumeControl
import app.ui.BrightnessVolumeListener

import java.io.File
import java.net.URI
import java.util.ArrayList

/**
 * Handles its own clicks and receives player events: initializePlayer registers it with
 * addListener, and releasePlayer removes it before the player is released.
 */
class VideoPlayerActivity : BaseActivity(), View.OnClickListener, Player.Listener {
    private lateinit var backIcon: ImageView
    private lateinit var orientationIcon: ImageView
    private lateinit var pipIcon: ImageView
    private lateinit var unlockIcon: ImageView
    private lateinit var cropIcon: ImageView
    private lateinit var titleText: MaterialTextView
    private var mediaSession: MediaSessionCompat? = null
    private lateinit var videoUrl: String
    private lateinit var musicBgIcon: ImageView
    private var playerView: VideoPlayerView? = null
    /**
     * Only this class sets it, in initViews. initializePlayer dereferences it with !!, so
     * initViews must run before any player is built.
     */
    var youtubeOverlay: YouTubeOverlay? = null
        private set
    private var audioManager: AudioManager? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Set by lockControls and cleared by unlockControls. While it is true, onBackPressed returns
     * early, and onPause unlocks so the activity comes back with its controls shown.
     */
    private var isLocked = false
    // Resize modes: 0 fit, 3 fill, 4 zoom
    private var resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    /**
     * Built on the first enterPip and reused by later entries.
     */
    private var pipParamsBuilder: PictureInPictureParams.Builder? = null
    /**
     * This field, currentWindow and playbackPosition carry playback across a release and rebuild:
     * releasePlayer copies them from the player and initializePlayer applies them. For example,
     * releasing at item 2 and 45000 ms stores 2 and 45000, and the rebuilt player calls seekTo(2,
     * 45000).
     */
    private var playWhenReady = true
    private var currentWindow = 0
    private var playbackPosition: Long = 0
    /**
     * Each method that uses it first reloads it from the iswatched query, so its contents reflect
     * only the latest query.
     */
    private var watchedList: MutableList<FilesModel> = ArrayList()
    /**
     * Stays null until recordPlayedVideo runs on a track change, and releasePlayer saves progress
     * only when it is set.
     */
    private var watchedModel: FilesModel? = null
    private lateinit var topLayout: LinearLayout
    private lateinit var centerLayout: RelativeLayout
    private lateinit var bottomTopLayout: RelativeLayout
    private lateinit var bottomLayout: RelativeLayout
    /**
     * Stays null in single-video mode and is set from PlaybackConstants.playlist in
     * loadIntentData. A non-empty value switches initializePlayer, releasePlayer and
     * onTracksChanged to playlist behaviour.
     */
    private var playlist: List<FilesModel>? = null
    /**
     * The starting item, copied once from PlaybackConstants.currentIndex. It is not updated when
     * the player moves to another item; currentWindow follows that instead.
     */
    private var currentIndex = 0

    /**
     * Only logs. The player is built from loadIntentData, resumeOrStart, onRestart or onResume.
     */
    override fun onStart() {
        super.onStart()
        Log.e("VDEO", "VIDEO --- In OnStart")
    }
    override fun onPause() {
        super.onPause()
        Log.e("VDEO", "VDEO --- In OnPause")
        // Unlocking restores the four layout groups and clears isGlobalLocked, so the screen is
        // not left locked after a pause.
        if (isLocked) unlockControls()

        // Releasing in onPause only when Util.SDK_INT is 23 or lower, and otherwise in onStop, keeps the
        // player alive through a paused but still visible state on newer levels; onRestart and the
        // resume paths call initializePlayer only above 23 and onResume only at 23 or lower, so the
        // thresholds must stay matched or the player is released without being rebuilt.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer()
        }
    }

    @SuppressLint("NewApi")
    override fun onStop() {
        super.onStop()
        Log.e("VDEO", "VDEO --- In OnStop")
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer()
        }
        // Above 23, releasePlayer has already set the session to null, so this acts only when a
        // session is still held.
        mediaSession?.let { it.isActive = false }
        // When the activity stops while it is still in picture-in-picture, it finishes and removes
        // its task instead of staying stopped in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && packageManager.hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE
            ) && isInPictureInPictureMode
        ) {
            finishAndRemoveTask()
        }
    }

    override fun onRestart() {
        // Counterpart of onStop: above 23 the released player is rebuilt at the saved window and
        // position.
        super.onRestart()
        Log.e("VDEO", "VIDEO --- In onRestart")
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer()
        }

        // initializePlayer creates a new, active session, so this only matters when none was
        // created.
        mediaSession?.let {
            it.isActive = true
        }
    }

    /**
     * Marks rows for the item that just played as finished. recordPlayedVideo calls it before it
     * records the new item.
     */
    fun markWatchedFinished() {
        // previousMediaItemIndex is used as a playlist index and -1 means there is no valid one, so it is checked
        // before indexing PlaybackConstants.playlist.
        Log.e("TAG", "checkPre: " + player!!.previousMediaItemIndex)
        // Only rows saved with iswatched "true" are checked.
        watchedList = SugarRecord.find(FilesModel::class.java, "iswatched = ?", "true")
        if (watchedList.isNotEmpty()) {
            for (i in watchedList.indices)
                if (player!!.previousMediaItemIndex != -1) {
                    val currentModel: FilesModel =
                        PlaybackConstants.playlist[player!!.previousMediaItemIndex]
                    // A row whose display name matches the previous playlist item is deleted, and
                    // the same object is then saved with isFinished set and the current date.
                    if (watchedList[i].displayName == currentModel.displayName) {
                        val fModel = watchedList[i]
                        watchedList[i].delete()
                        fModel.isFinished = true
                        fModel.playedDate = commonUtils.currentDateString()
                        fModel.save()
                    }
                }
        }
    }
    override fun onDestroy() {
        // The system brightness is put back before the player is released, so brightness changes
        // made here do not outlast the activity.
        super.onDestroy()
        Log.e("VDEO", "VDEO --- In OnDestroy")
        // From M onward brightness is written back only when canWriteSettings() agrees;
        // below M it is always written back. Writing SCREEN_BRIGHTNESS needs the system-settings
        // write permission, which is granted at install time below M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (commonUtils.canWriteSettings()) {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, originalBrightness)
            }
        }
        else{
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, originalBrightness)
        }
        // releasePlayer does nothing when onPause or onStop already released the player, because
        // it checks for null first.
        releasePlayer()
    }

    /**
     * Volume keys are consumed here and passed to brightnessVolumeControl.adjustVolume. The
     * direction comes from the key code, and the third argument is true only for the first event
     * of a held key (repeatCount 0). Returning true marks the key as handled; every other key goes
     * to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event)
        }
        brightnessVolumeControl.adjustVolume(
            audioManager!!,
            keyCode == KeyEvent.KEYCODE_VOLUME_UP,
            event.repeatCount == 0,
            true
        )
        return true
    }

    /**
     * Sets the player's repeat mode, or does nothing when there is no player, and always updates
     * the button icon.
     */
    private fun setRepeatMode(mode: Int, iconRes: Int) {
        player?.repeatMode = mode
        repeatButton.setImageResource(iconRes)
    }

    /**
     * Read from the system setting in onCreate, with 0 as the default when the setting is missing,
     * and written back in onDestroy.
     */
    private var originalBrightness = 0

    override fun onResume() {
        super.onResume()
        Log.e("VDEO", "VIDEO --- In OnResume")
        // Applied on every resume, since the system bars can come back while the activity is in
        // the background.
        hideSystemUi()
        // At 23 or lower the player is built here: first for a playlist, and again after onPause
        // released it.
        if (Util.SDK_INT <= Build.VERSION_CODES.M && player == null) {
            initializePlayer()
        }
    }
    /**
     * Switches to portrait first if the screen is in landscape, then enters picture-in-picture
     * with parameters built once. Any exception during entry is printed and ignored.
     */
    private fun enterPip() {
        try {
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setPortrait()
            }
            if (pipParamsBuilder == null) pipParamsBuilder = PictureInPictureParams.Builder()
            enterPictureInPictureMode(pipParamsBuilder!!.build())
            // After 30 ms finishIfNotInPip checks whether entry happened; if not, the activity
            // goes back as if Back was pressed.
            Handler(Looper.myLooper()!!).postDelayed({ finishIfNotInPip() }, 30)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * The steps run in order: save progress to the watched row while the player still exists, copy
     * the window, position and play flag, remove the listener, release, then drop the enhancer and
     * the session. The null check lets onPause, onStop and onDestroy each call it safely.
     */
    private fun releasePlayer() {
        if (player != null) {
            // Progress is written to watched rows only in playlist mode, once an item has been
            // recorded; a single URL or data-string video keeps no saved position.
            if (!playlist.isNullOrEmpty() && watchedModel != null) {
                watchedList = SugarRecord.find(FilesModel::class.java, "iswatched = ?", "true")
                var i = 0
                for (listModel in watchedList) {
                    val currentModel: FilesModel = listModel
                    if (watchedList[i].displayName == currentModel.displayName) {
                        // The name comparison is always true because both sides are the same row;
                        // watchedModel is set by recordPlayedVideo on the first track change.
                        watchedModel!!.displayName = currentModel.displayName
                        // The position saved here is what resumeOrStart later copies back to offer
                        // a resume.
                        watchedModel!!.videoCurrentPosition = player!!.currentPosition
                        watchedModel!!.playedDate = commonUtils.currentDateString()
                        watchedModel!!.save()
                    }
                    i++
                }
            }
            // These three values are what initializePlayer reads on the next build.
            playbackPosition = player!!.currentPosition
            currentWindow = player!!.currentMediaItemIndex
            playWhenReady = player!!.playWhenReady
            // The listener is removed before release, so the player sends no more callbacks to
            // this activity.
            player!!.removeListener(this)
            player!!.release()
            player = null
            // The enhancer belongs to this player's audio session, so it is released along with
            // the player.
            loudnessEnhancer?.release()
            loudnessEnhancer = null
            if (mediaSession != null) {
                mediaSession!!.release()
                mediaSession = null
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // The order matters. requestWindowFeature must come before setContentView, and initViews
        // must run before loadIntentData, which uses titleText and pipIcon and may build the
        // player with playerView and youtubeOverlay.
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Below R, full screen comes from the window flag; from R on, hideSystemUi handles it
        // through the insets controller.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        setContentView(R.layout.activity_video_player)
        // Keeps the display on while this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val openFromNotification = intent.hasExtra(PlaybackConstants.extraKey)
        if (openFromNotification) {
            intent.getStringExtra(PlaybackConstants.extraKey)
        }

        // Logs a screen-view event carrying this class's simple name.
        firebaseAnalytics = Firebase.analytics
        val analyticsBundle = Bundle()
        analyticsBundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, VideoPlayerActivity::class.java.simpleName)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, analyticsBundle)

        initViews()
        loadIntentData()
        playerView!!.setControllerAutoShow(true)

        // Created after loadIntentData and stored in the companion object. Its callbacks copy each
        // level to the matching seek bar and save the brightness level under "BRIGHTNESS".
        brightnessVolumeControl = BrightnessVolumeControl(this, object : BrightnessVolumeListener {
            override fun onVolumeChange(level: Int) {
                volumeSeekBar.progress = level
            }
            override fun onBrightnessChange(level: Int) {
                brightnessSeekBar.progress = level
                sharedPref.put("BRIGHTNESS", level)
            }
        })
        // The system brightness is kept so that onDestroy writes it back unchanged.
        originalBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, originalBrightness)
        // The saved level is converted by brightnessFromLevel and applied to the screen, and the
        // seek bar is set to the same level, so the slider and the screen start in step.
        brightnessVolumeControl.brightnessLevel = sharedPref.get("BRIGHTNESS")
        brightnessVolumeControl.applyScreenBrightness(brightnessVolumeControl.brightnessFromLevel(brightnessVolumeControl.brightnessLevel))
        brightnessSeekBar.progress = sharedPref.get("BRIGHTNESS")
        // This listener replaces ControlsVisibilityListener set at the end of loadIntentData, so it
        // hands each change on to it.
        playerView?.setControllerVisibilityListener(object : PlayerControlView.VisibilityListener {
            override fun onVisibilityChange(visibility: Int) {
                ControlsVisibilityListener.onVisibilityChange(visibility)
                setUnusedFlag(visibility == View.VISIBLE)
                isControllerVisible = playerView!!.isControllerVisible
            }
        })
    }
    @SuppressLint("SimpleDateFormat")
    private fun loadIntentData() {
        // Picture-in-picture is hidden when commonUtils reports too little RAM.
        if(!commonUtils.isRamSufficient(this))
        {
            pipIcon.visibility=View.INVISIBLE
        }
        Log.e("VDEO", "VDEO --- In setData")
        // A running background playback service is stopped, so it does not keep playing alongside
        // this activity.
        if (PlaybackConstants.isServiceRunning) {
            stopService(Intent(this, PlayerNotificationService::class.java))
        }
        if (intent.dataString != null) {
            videoUrl = intent.dataString!!
            // The title comes from resolveFileName, which reads the intent's own data URI.
            titleText.text = resolveFileName(intent.data?.scheme)
            initializePlayer()
            mediaSession?.isActive = true
        } else if (PlaybackConstants.videoUrl.isNotEmpty()) {
            videoUrl = PlaybackConstants.videoUrl
            titleText.text = File(URI(videoUrl).path).name
            initializePlayer()
            mediaSession?.isActive = true
        } else if (PlaybackConstants.playlist.isNotEmpty()) {
            currentIndex = PlaybackConstants.currentIndex
            playlist = PlaybackConstants.playlist
            currentWindow = currentIndex
            // The title comes from the starting playlist item, and currentWindow is set to that
            // index so the first seek lands on it.
            titleText.text = PlaybackConstants.playlist[currentIndex].title
            resumeOrStart(true)
        }

        // onKeyDown dereferences this with !!, so volume keys depend on this line having run.
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        playerView!!.setControllerVisibilityListener(ControlsVisibilityListener)
    }

    @SuppressLint("Range")
    private fun resolveFileName(scheme: String?): String? {
        var res: String? = ""
        if (scheme == "file") {
            res = intent.data!!.lastPathSegment
        } else if (scheme == "content") {
            val cursor = contentResolver.query(intent.data!!, null, null, null, null)
            // The cursor is closed on both paths, whether or not a first row exists.
            if (cursor != null && cursor.moveToFirst()) {
                val name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                cursor.close()
                return name
            }
            cursor?.close()
        }
        return res
    }
    // Applies a seek position left pending by the background playback service
    private object PendingSeekTask : Runnable {
        /**
         * A pendingSeek of 0 means nothing is waiting. Otherwise the player seeks within its
         * current item and the value is cleared, so the seek applies once. initializePlayer posts
         * this task 200 ms after preparing.
         */
        override fun run() {
            val seekTo = PlaybackConstants.pendingSeek
            if (seekTo.toInt() != 0) {
                val currentPlayer = VideoPlayerActivity.player
                currentPlayer!!.seekTo(seekTo)
                PlaybackConstants.pendingSeek = 0L
            }
        }
    }
    /**
     * On any change of controller visibility, it collapses the volume and brightness sliders and
     * resets their icons to the deselected images.
     */
    private object ControlsVisibilityListener : PlayerControlView.VisibilityListener {
        override fun onVisibilityChange(visibility: Int) {
            volumeIcon.setImageResource(R.drawable.ic_audio_deselect)
            volumeSeekBar.visibility = View.GONE
            brightnessIcon.setImageResource(R.drawable.ic_brightness_deselect)
            brightnessSeekBar.visibility = View.GONE
        }
    }

    /**
     * Creates the player, enhancer and overlay hookup only when no player exists. Every call then
     * attaches the view, loads the media, restores the saved state, prepares, and creates a new
     * media session connected to the player.
     */
    private fun initializePlayer() {
        Log.e("VDEO", "VDEO --- initializePlayer")
        if (player == null) {
            // The selector keeps its default parameters; it is built here so it can be passed to
            // the player builder.
            val trackSelector = DefaultTrackSelector(this)
            val params = trackSelector.buildUponParameters().build()
            trackSelector.setParameters(params)
            player = SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build()
            // The volume boost past the top step is a gain on the player's audio session.
            loudnessEnhancer = LoudnessEnhancer(player!!.audioSessionId)
            youtubeOverlay!!.performListener(object : YouTubeOverlay.PerformListener {
                // The overlay fades out over 300 ms, then hides and resets its alpha to 1, so its
                // next start shows at full opacity.
                override fun onAnimationEnd() {
                    youtubeOverlay!!.animate().alpha(0.0f).setDuration(300)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                youtubeOverlay!!.visibility = View.GONE
                                youtubeOverlay!!.alpha = 1.0f
                            }
                        })
                }
                override fun onAnimationStart() {
                    youtubeOverlay!!.alpha = 1.0f
                    youtubeOverlay!!.visibility = View.VISIBLE
                }
            })
            youtubeOverlay!!.player(player)
            }
        playerView!!.setPlayer(player)
        // In playlist mode each entry gives one item and one source in playlist order, so player
        // indices match PlaybackConstants.playlist indices as used by onTracksChanged and
        // recordPlayedVideo. An entry's videoUri is used when set; otherwise its storagePath is
        // used.
        if (!playlist.isNullOrEmpty()) {
            val mediaItems: MutableList<MediaItem> = ArrayList()
            val mediaSources: MutableList<MediaSource> = ArrayList()
            for (playlistItem in playlist!!) {
                val model: FilesModel = playlistItem
                if (model.videoUri != null) {
                    val mediaItem =
                        MediaItem.Builder().setUri(model.videoUri).build()
                    mediaItems.add(mediaItem)
                    mediaSources.add(buildMediaSource(Uri.parse(model.videoUri!!), mediaItem))
                } else {
                    val mediaItem =
                        MediaItem.Builder().setUri(Uri.parse(model.storagePath)).build()
                    mediaItems.add(mediaItem)
                    mediaSources.add(buildMediaSource(Uri.parse(model.storagePath), mediaItem))
                }
            }
            // The media items are set first at currentWindow from position 0, then replaced by the
            // built sources; the seek below applies the saved window and position.
            player!!.setMediaItems(mediaItems.toMutableList(), currentWindow, 0L)
            player!!.setMediaSources(mediaSources)
        } else {
            val mediaItem =
                MediaItem.Builder().setUri(Uri.parse(videoUrl)).build()
            player!!.setMediaItem(mediaItem)
            player!!.setMediaSource(
                buildMediaSource(
                    Uri.parse(videoUrl), mediaItem
                )
            )
        }
        // Restores the state saved by releasePlayer. On a first build these are true, the starting
        // index and 0.
        player!!.playWhenReady = playWhenReady
        player!!.seekTo(currentWindow, playbackPosition)
        player!!.addListener(this)
        // Prepared after the listener is added, so the state changes of this preparation reach
        // this activity.
        player!!.prepare()
        mediaSession = MediaSessionCompat(this, getString(R.string.app_name))
        // The connector forwards the session's transport controls to the player.
        MediaSessionConnector(mediaSession!!).setPlayer(player)
        mediaSession!!.isActive = true
        // Gives a position left in PlaybackConstants.pendingSeek 200 ms to be applied after
        // preparation starts.
        Handler(Looper.myLooper()!!).postDelayed(PendingSeekTask, 200)
    }

    private fun hideSystemUi() {

        // From R on, content is laid out behind the bars, both bars are hidden, and a swipe shows
        // them only briefly. Older levels get the same effect from the sticky immersive flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                controller.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    /**
     * The views held in the companion object are assigned here, so each new instance replaces the
     * shared references. Each clickable icon sends its clicks to onClick, which dispatches on the
     * view id.
     */
    private fun initViews() {
        backIcon = findViewById(R.id.ivBack)
        orientationIcon = findViewById(R.id.ivOrientation)
        volumeIcon = findViewById(R.id.ivVolume)
        volumeSeekBar = findViewById(R.id.seekVolume)
        brightnessSeekBar = findViewById(R.id.seekBrightness)
        brightnessIcon = findViewById(R.id.ivBrightness)
        seekbarValueText = findViewById(R.id.seekbarValue)
        pipIcon = findViewById(R.id.ivPip)
        lockIcon = findViewById(R.id.ivLock)
        unlockIcon = findViewById(R.id.ivUnLock)
        playerView = findViewById<VideoPlayerView>(R.id.mExoPlayerView)
        val progressBar = findViewById<ProgressBar>(R.id.exoLoading)
        topLayout = findViewById(R.id.layTop)
        centerLayout = findViewById(R.id.layCenter)
        bottomTopLayout = findViewById(R.id.layBottomTop)
        bottomLayout = findViewById(R.id.layBottom)
        cropIcon = findViewById<ImageView>(R.id.ivCrop)
        titleText = findViewById<MaterialTextView>(R.id.tv_text_title_video)
        youtubeOverlay = findViewById<YouTubeOverlay>(R.id.youtube_overlay)
        val vrIcon: ImageView = findViewById(R.id.ivAutoBrightness)
        val muteIcon: ImageView = findViewById(R.id.ivMuteVolume)
        musicBgIcon = findViewById(R.id.ivMusicBG)
        repeatButton = findViewById(R.id.ivShuffelBtn)
        backIcon.setOnClickListener(this)
        cropIcon.setOnClickListener(this)
        orientationIcon.setOnClickListener(this)
        brightnessIcon.setOnClickListener(this)
        pipIcon.setOnClickListener(this)
        lockIcon.setOnClickListener(this)
        unlockIcon.setOnClickListener(this)
        volumeIcon.setOnClickListener(this)
        musicBgIcon.setOnClickListener(this)
        repeatButton.setOnClickListener(this)
    }
    /**
     * Hides the top, center and bottom layout groups and swaps the lock icon for the unlock icon.
     * isGlobalLocked in the companion object is set along with isLocked.
     */
    private fun lockControls() {
        isLocked = true
        isGlobalLocked = true
        topLayout!!.visibility = View.INVISIBLE
        centerLayout!!.visibility = View.INVISIBLE
        bottomTopLayout!!.visibility = View.INVISIBLE
        bottomLayout!!.visibility = View.INVISIBLE
        lockIcon!!.visibility = View.GONE
        unlockIcon!!.visibility = View.VISIBLE
    }

    /**
     * The exact reverse of lockControls; onPause also calls it.
     */
    private fun unlockControls() {
        isGlobalLocked = false
        isLocked = false
        topLayout!!.visibility = View.VISIBLE
        centerLayout!!.visibility = View.VISIBLE
        bottomTopLayout!!.visibility = View.VISIBLE
        bottomLayout!!.visibility = View.VISIBLE
        lockIcon!!.visibility = View.VISIBLE
        unlockIcon!!.visibility = View.GONE
    }
    /**
     * Copies the saved position from a watched row with the same display name onto the current
     * playlist entry. A non-zero position opens the resume dialog, so 90000 asks and 0 starts at
     * once. Above 23 the player is built here; at 23 or lower onResume builds it.
     */
    private fun resumeOrStart(isFromWatched: Boolean) {
        val newsModel: FilesModel =
            PlaybackConstants.playlist[currentIndex]
        if (isFromWatched) {
            val watchList: List<FilesModel> =
                SugarRecord.find(FilesModel::class.java, "iswatched = ?", "true")
            for (newModel in watchList) {
                val savedModel: FilesModel = newModel
                if (savedModel.displayName == newsModel.displayName) newsModel.videoCurrentPosition =
                    savedModel.videoCurrentPosition
            }
        }
        if (newsModel.videoCurrentPosition != 0L) showResumeDialog(
            newsModel,
            newsModel.videoCurrentPosition!!
        ) else {
            if (Util.SDK_INT > Build.VERSION_CODES.M) {
                initializePlayer()
            }
            if (mediaSession != null) mediaSession!!.isActive = true
        }
    }

    override fun onClick(v: View?) {
        // All clicks dispatch on the id of the tapped view.
        when (v!!.id) {
            R.id.ivBack -> onBackPressed()
            R.id.ivPip -> {
                // Below O nothing happens. From O on, the picture-in-picture app op is checked for
                // this package's uid: if allowed, enterPip runs; otherwise a toast asks the user
                // to enable it in settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val appOpsManager = getSystemService(APP_OPS_SERVICE) as AppOpsManager
                    var res: Int
                    try {
                        res = appOpsManager.checkOpNoThrow(
                            AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).uid,
                            packageName
                        )
                        if (res == AppOpsManager.MODE_ALLOWED) {
                            enterPip()
                        } else {
                            Toast.makeText(
                                this,
                                "Go to App setting & Enable Pip mode",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
            R.id.ivShuffelBtn -> {
                // Repeat modes: 0 off, 1 one, 2 all
                when (player?.repeatMode) {
                    Player.REPEAT_MODE_OFF ->
                        setRepeatMode(Player.REPEAT_MODE_ALL, R.drawable.ic_loop_select)
                    Player.REPEAT_MODE_ALL ->
                        setRepeatMode(Player.REPEAT_MODE_ONE, R.drawable.ic_loop_one_select)
                    else ->
                        setRepeatMode(Player.REPEAT_MODE_OFF, R.drawable.ic_loop_deselect)
                }
            }
            // Hands playback to the service: the activity finishes, and the playlist, index and
            // position are passed so the service can continue; a single URL goes as a one-item
            // list named by its title.
            R.id.ivMusicBG -> {
                // The activity finishes before the service starts. The service gets the playlist
                // and index through PlaybackConstants, and the position through the
                // "player_position" extra.
                finish()
                val serviceIntent= Intent(this,PlayerNotificationService::class.java)
                PlaybackConstants.playlist=playlist ?: listOf(FilesModel().also {
                    it.videoUri = videoUrl
                    it.bucketName = getString(R.string.app_name)
                    it.displayName = titleText.text.toString()
                    it.title = titleText.text.toString()
                })
                // Taken from the player rather than currentIndex, so the service continues from
                // the item actually playing.
                PlaybackConstants.currentIndex=player!!.currentMediaItemIndex
                serviceIntent.putExtra("background",true)
                serviceIntent.putExtra("player_position",player!!.currentPosition)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(this, serviceIntent)
                } else startService(serviceIntent)
            }
            R.id.ivLock -> lockControls()
            R.id.ivUnLock -> unlockControls()
            R.id.ivCrop -> {
                // Each tap moves from fit to fill, from fill to zoom, and from zoom back to fit,
                // with the icon and resizeMode kept in step with the view.
                when (resizeMode) {
                    AspectRatioFrameLayout.RESIZE_MODE_FIT -> {
                        playerView!!.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL)
                        cropIcon.setImageResource(R.drawable.iv_fit)
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                    }
                    AspectRatioFrameLayout.RESIZE_MODE_FILL -> {
                        playerView!!.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
                        cropIcon.setImageResource(R.drawable.iv_zoom)
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    }
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> {
                        playerView!!.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
                        cropIcon.setImageResource(R.drawable.iv_full)
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                }
            }
            // Setting requestedOrientation fixes the orientation, so rotating the device no longer
            // changes it afterwards.
            R.id.ivOrientation -> if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) setLandscape() else setPortrait()
        }
    }
    /**
     * Player.Listener callbacks with empty bodies, like this one, do nothing. Among the player
     * callbacks, only onPlaybackStateChanged, onPlayerError and onTracksChanged act.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
    }
    /**
     * Assigned in initViews and read by setRepeatMode.
     */
    private lateinit var repeatButton: ImageView
    /**
     * Logs each state by name. When playback ends it also collapses the sliders, as
     * ControlsVisibilityListener does when the controller changes.
     */
    override fun onPlaybackStateChanged(state: Int) {
        Log.e("VDEO", "VDEO --- In onPlaybackStateChanged --- State -> " + state)
        var stateString = ""
        // Player states: 1 idle, 2 buffering, 3 ready, 4 ended
        when (state) {
            Player.STATE_IDLE -> {
                stateString = "ExoPlayer.STATE_IDLE      -"
            }
            Player.STATE_BUFFERING -> {
                stateString = "ExoPlayer.STATE_BUFFERING -"
            }
            Player.STATE_READY -> {
                stateString = "ExoPlayer.STATE_READY     -"
            }
            Player.STATE_ENDED -> {
                volumeIcon.setImageResource(R.drawable.ic_audio_deselect)
                volumeSeekBar.visibility = View.GONE
                brightnessIcon.setImageResource(R.drawable.ic_brightness_deselect)
                brightnessSeekBar.visibility = View.GONE
                stateString = "ExoPlayer.STATE_ENDED     -"

            }
            else -> stateString = "UNKNOWN_STATE             -"
        }
        Log.e("TAG", "onPlaybackStateChanged: $stateString")
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
    }

    /**
     * After markWatchedFinished handles the previous item, this sets the title and deletes any
     * watched row with the new item's display name. It then saves a fresh copy with iswatched
     * "true", the current time and date, and the entry's position, so each name keeps a single
     * row. releasePlayer later updates that row's position.
     */
    private fun recordPlayedVideo(position: Int) {
        markWatchedFinished()
        val newModel: FilesModel = PlaybackConstants.playlist[position]
        titleText.text = newModel.title
        watchedList = SugarRecord.find(FilesModel::class.java, "iswatched = ?", "true")
        if (watchedList.isNotEmpty()) {
            for (i in watchedList.indices) {
                if (watchedList[i].displayName == newModel.displayName) {
                    watchedList[i].delete()
                }
            }
        }
        Log.e("VURI", "VURI --- in 1 --- URI -> " + newModel.videoUri)
        watchedModel = FilesModel()
        // The playlist entry's id is copied both to id and to newId.
        watchedModel!!.id = newModel.id
        watchedModel!!.size = newModel.size
        watchedModel!!.date = newModel.date
        watchedModel!!.newId = newModel.id
        watchedModel!!.displayName = newModel.displayName
        watchedModel!!.title = newModel.title
        watchedModel!!.duration = newModel.duration
        watchedModel!!.bucketName = newModel.bucketName
        watchedModel!!.resolution = newModel.resolution
        watchedModel!!.width = newModel.width
        watchedModel!!.height = newModel.height
        watchedModel!!.videoUri = newModel.videoUri
        watchedModel!!.storagePath = newModel.storagePath
        watchedModel!!.folder = newModel.bucketName
        watchedModel!!.playedTimeStamp = System.currentTimeMillis()
        watchedModel!!.iswatched = "true"
        watchedModel!!.playedDate = commonUtils.currentDateString()
        // The position comes from the playlist entry, which resumeOrStart may already have filled
        // from an earlier row.
        watchedModel!!.videoCurrentPosition = newModel.videoCurrentPosition
        watchedModel!!.save()

        val totalFolders: MutableList<FolderModel> = SugarRecord.listAll(FolderModel::class.java)
        // Each call saves a new FolderModel that holds the bucket name and the current time.
        val folderModel = FolderModel()
        folderModel.bucketName = newModel.bucketName
        folderModel.playedTimeStamp = System.currentTimeMillis()
        folderModel.save()
    }
    /**
     * Picks the source factory by the URI's content type; any type but DASH, SmoothStreaming and
     * HLS plays as a progressive source.
     */
    private fun buildMediaSource(uri: Uri, item: MediaItem): MediaSource {
        // The content type is inferred from the URI, usually its extension: a path ending in .mpd
        // builds a DASH source, .m3u8 an HLS source, and .mp4 a progressive source. All of them
        // read through a data source factory whose user agent is built from the app name.
        val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)))
        val type = Util.inferContentType(uri)
        // Content types: 0 DASH, 1 SmoothStreaming, 2 HLS, 4 other
        return when (type) {
            C.TYPE_DASH -> {
                DashMediaSource.Factory(dataSourceFactory).createMediaSource(item)
            }
            C.TYPE_SS -> {
                SsMediaSource.Factory(dataSourceFactory).createMediaSource(item)
            }
            C.TYPE_HLS -> {
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(item)
            }
            else -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(item)
        }
    }
    private fun setPortrait() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    private fun setLandscape() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    /**
     * The sheet cannot be cancelled, so the user must pick one of the two buttons, and each one
     * builds the player above 23. The heading shows the entry's bucketName.
     */
    private fun showResumeDialog(currentModel: FilesModel, playbackPosition: Long) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.video_startresume)
        dialog.setCancelable(false)
        val tvVideoName: TextView = dialog.findViewById<MaterialTextView>(R.id.tvPlayVideoName)!!
        val tvStartOver: TextView = dialog.findViewById<MaterialTextView>(R.id.tvStartOverVideo)!!
        val tvResume: TextView = dialog.findViewById<MaterialTextView>(R.id.tvResumeVideo)!!
        tvVideoName.text = currentModel.bucketName
        // Starting over leaves playbackPosition as it is, 0 on first open, so the seek goes to the
        // start of the current window.
        tvStartOver.setOnClickListener {
            if (Util.SDK_INT > Build.VERSION_CODES.M) {
                initializePlayer()
            }
            if (mediaSession != null) {
                mediaSession!!.isActive = true
            }
            dialog.dismiss()
        }
        //resume button click listener
        tvResume.setOnClickListener {
            // The saved position is stored before initializePlayer, which seeks currentWindow to
            // it.
            this.playbackPosition = playbackPosition
            if (Util.SDK_INT > Build.VERSION_CODES.M) {
                initializePlayer()
            }
            if (mediaSession != null) {
                mediaSession!!.isActive = true
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    override fun onPositionDiscontinuity(reason: Int) {
    }

    /**
     * Called 30 ms after enterPip. If entry did not happen, the activity goes back; while the
     * controls are locked, onBackPressed ignores this.
     */
    fun finishIfNotInPip() {
        if (!isInPictureInPictureMode) onBackPressed()
    }
    fun onSeekProcessed() {
    }

    override fun onPlayerErrorChanged(playbackException: PlaybackException?) {
    }

    override fun onEvents(player: Player, events: Player.Events) {
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
    }

    /**
     * Each player error shows its localized message in a short toast.
     */
    override fun onPlayerError(error: PlaybackException) {
        Toast.makeText(this, "" + error.localizedMessage, Toast.LENGTH_SHORT).show()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
    }

    override fun onLoadingChanged(isLoading: Boolean) {
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
    }

    /**
     * Entering picture-in-picture hides the controller, switches to fixed-width resizing and sets
     * PlaybackConstants.inPip. Leaving clears that flag, finishes if
     * PlaybackConstants.isFinishRequested was set (clearing it first), and restores the controller
     * with fit resizing.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        if (isInPictureInPictureMode) {
            playerView!!.setUseController(false)
            // Resize mode 1: fixed width
            playerView!!.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH)
            PlaybackConstants.inPip = true
        } else {
            PlaybackConstants.inPip = false
            if (PlaybackConstants.isFinishRequested) {
                PlaybackConstants.isFinishRequested = false
                finish()
            }
            playerView!!.setUseController(true)
            playerView!!.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
        }
    }

    override fun onBackPressed() {
        // While the controls are locked, Back is ignored, and so is finishIfNotInPip, which goes
        // through this method.
        if (isLocked) {
            return
        }
        super.onBackPressed()
    }

    /**
     * Runs on every track change, so a single item can be recorded more than once;
     * recordPlayedVideo deletes rows with the same display name before saving, so duplicates by
     * name do not build up.
     */
    override fun onTracksChanged(tracks: Tracks) {
        Log.e("VDEO", "VDEO --- In onTracksChanged")
        // Kept current so that releasePlayer and any rebuild use the item actually playing.
        currentWindow = player!!.currentMediaItemIndex
        if (!playlist.isNullOrEmpty()) {
            recordPlayedVideo(currentWindow)
        }
    }

    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
    }

    /**
     * These members are shared by every instance. Keeping the player here lets PendingSeekTask
     * reach it, and the views here are the ones ControlsVisibilityListener changes.
     */
    companion object {
        lateinit var volumeIcon: ImageView
        /**
         * Updated by the visibility listener set in onCreate.
         */
        var isControllerVisible: Boolean? = false
        lateinit var brightnessIcon: ImageView
        var isGlobalLocked = false
        var savedLevel = 0
        lateinit var volumeSeekBar: VerticalSeekBar
        lateinit var brightnessSeekBar: VerticalSeekBar
        lateinit var brightnessVolumeControl: BrightnessVolumeControl
        lateinit var seekbarValueText: TextView
        var player: SimpleExoPlayer? = null
            private set
        var loudnessEnhancer: LoudnessEnhancer? = null
            private set
        var snackbar: Snackbar? = null
            private set
        lateinit var lockIcon: ImageView

        // Receives the controller visibility; the value is not stored.
        fun setUnusedFlag(value: Boolean) {
        }
    }

}
