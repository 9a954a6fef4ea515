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

import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.ui.c_2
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

import base.BaseActivity
import base.BrightnessVolumeControl
import base.BrightnessVolumeListener

import t4.f_2

import v4.u_2

import w2.a2_2
import w2.c2_2
import w2.c3_2
import w2.d2_2
import w2.e2_2
import w2.l1_2
import w2.p1_2
import w2.r2_2
import w2.y2_2

import w4.p0_2

import y3.b0_2
import y3.i1_2
import y3.s0_2

import java.io.File
import java.net.URI
import java.util.ArrayList

class VideoPlayerActivity : BaseActivity(), View.OnClickListener, d2_2.c_2 {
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
    var youtubeOverlay: YouTubeOverlay? = null
        private set
    private var audioManager: AudioManager? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var isLocked = false
    // Resize modes: 0 fit, 3 fill, 4 zoom
    private var resizeMode = 0
    private var pipParamsBuilder: PictureInPictureParams.Builder? = null
    private var playWhenReady = true
    private var currentWindow = 0
    private var playbackPosition: Long = 0
    private var watchedList: MutableList<FilesModel> = ArrayList()
    private var watchedModel: FilesModel? = null
    private lateinit var topLayout: LinearLayout
    private lateinit var centerLayout: RelativeLayout
    private lateinit var bottomTopLayout: RelativeLayout
    private lateinit var bottomLayout: RelativeLayout
    private var playlist: List<FilesModel>? = null
    private var currentIndex = 0

    override fun onStart() {
        super.onStart()
        Log.e("VDEO", "VIDEO --- In OnStart")
    }
    override fun onPause() {
        super.onPause()
        Log.e("VDEO", "VDEO --- In OnPause")
        if (isLocked) unlockControls()

        // Releasing in onPause only when p0_2.a is 23 or lower, and otherwise in onStop, keeps the
        // player alive through a paused but still visible state on newer levels; onRestart and the
        // resume paths call initializePlayer only above 23, so the two thresholds must stay
        // matched or the player is released without being rebuilt.
        if (p0_2.a <= 23) {
            releasePlayer()
        }
    }

    @SuppressLint("NewApi")
    override fun onStop() {
        super.onStop()
        Log.e("VDEO", "VDEO --- In OnStop")
        // Counterpart of the check in onPause: exactly one of the two callbacks releases the
        // player, chosen by the same value compared against 23.
        if (p0_2.a > 23) {
            releasePlayer()
        }
        mediaSession?.let { it.isActive = false }
        // An activity stopped while in picture-in-picture has had its window dismissed, so the
        // task is removed instead of leaving an empty task in recents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && packageManager.hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE
            ) && isInPictureInPictureMode
        ) {
            finishAndRemoveTask()
        }
    }

    override fun onRestart() {
        super.onRestart()
        Log.e("VDEO", "VIDEO --- In onRestart")
        // Only rebuilds here when releasing happened in onStop; for 23 and lower the player
        // released in onPause is not recreated by this path.
        if (p0_2.a > 23) {
            initializePlayer()
        }

        mediaSession?.let {
            it.isActive = true
        }
    }

    fun markWatchedFinished() {
        // l0() is used as a playlist index and -1 means there is no valid one, so it is checked
        // before indexing PlaybackConstants.playlist.
        Log.e("TAG", "checkPre: " + player!!.l0())
        // Watched rows are stored with the string "true" in iswatched, so the query compares
        // against that text, not a boolean.
        watchedList = SugarRecord.find(FilesModel::class.java, "iswatched = ?", "true")
        if (watchedList.isNotEmpty()) {
            for (i in watchedList.indices)
                if (player!!.l0() != -1) {
                    val currentModel: FilesModel =
                        PlaybackConstants.playlist[player!!.l0()]
                    if (watchedList[i].displayName == currentModel.displayName) {
                        val fModel = watchedList[i]
                        // The row is deleted and then saved again from the same object with
                        // finished set; the order means the record is rewritten rather than left
                        // in place.
                        watchedList[i].delete()
                        fModel.finished = true
                        fModel.playedDate = timeHelper().currentDate()
                        fModel.save()
                    }
                }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        Log.e("VDEO", "VDEO --- In OnDestroy")
        // From M onward brightness is written back only when shouldRestoreBrightness() agrees;
        // below M it is always written back. Writing SCREEN_BRIGHTNESS needs the system-settings
        // write permission, which is granted at install time below M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (timeHelper().shouldRestoreBrightness()) {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, originalBrightness)
            }
        }
        else{
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, originalBrightness)
        }
        releasePlayer()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event)
        }
        // Volume keys are taken over so the on-screen volume bar follows them; the third argument
        // is true only for the first event of a held key (repeatCount 0). Returning true keeps the
        // system volume panel from also handling the key.
        brightnessBrightnessControl.adjustVolume(
            audioManager!!,
            keyCode == KeyEvent.KEYCODE_VOLUME_UP,
            event.repeatCount == 0,
            true
        )
        return true
    }

    private fun setRepeatMode(mode: Int, iconRes: Int) {
        // Sets the player's repeat mode and shows the icon of the new mode on the same button, so
        // the icon always reflects the last value passed here.
        player?.j(mode)
        shuffleButton.setImageResource(iconRes)
    }

    private var originalBrightness = 0

    override fun onResume() {
        super.onResume()
        Log.e("VDEO", "VIDEO --- In OnResume")
        hideSystemUi()
    }
    private fun enterPip() {
        try {
            // Portrait is requested before entering picture-in-picture when the screen is
            // landscape.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setPortrait()
            }
            if (pipParamsBuilder == null) pipParamsBuilder = PictureInPictureParams.Builder()
            enterPictureInPictureMode(pipParamsBuilder!!.build())
            // 30 ms after the request, finishIfNotInPip backs out of the screen if the window did
            // not actually switch into picture-in-picture.
            Handler(Looper.myLooper()!!).postDelayed({ finishIfNotInPip() }, 30)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    private fun releasePlayer() {
        if (player != null) {
            // Progress is written to watched rows only in playlist mode; a single URL or
            // data-string video keeps no saved position.
            if (!playlist.isNullOrEmpty()) {
                watchedList = SugarRecord.find(FilesModel::class.java, "iswatched = ?", "true")
                var i = 0
                for (listModel in watchedList) {
                    val currentModel: FilesModel = listModel
                    if (watchedList[i].displayName == currentModel.displayName) {
                        // The name comparison is always true because both sides are the same row;
                        // watchedModel must be non-null here, which recordPlayedVideo guarantees
                        // only after a track change in a playlist.
                        watchedModel!!.displayName = currentModel.displayName
                        watchedModel!!.videoCurrentPosition = player!!.f0()
                        watchedModel!!.playedDate = timeHelper().currentDate()
                        watchedModel!!.save()
                    }
                    i++
                }
            }
            // Position, window and play state are copied out before release so the next
            // initializePlayer resumes at the same place.
            playbackPosition = player!!.f0()
            currentWindow = player!!.i0()
            playWhenReady = player!!.y()
            // The listener is removed before the player is released and the static reference
            // cleared, so no callbacks reach this activity after release.
            player!!.k1(this)
            player!!.a()
            player = null
            if (mediaSession != null) {
                mediaSession!!.release()
                mediaSession = null
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Below R the fullscreen flag hides the status bar; from R on hideSystemUi uses the insets
        // controller instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        setContentView(R.layout.activity_video_player)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The extra is read but its value is not used; only its presence is computed.
        val openFromNotification = intent.hasExtra(PlaybackConstants.extraKey)
        if (openFromNotification) {
            intent.getStringExtra(PlaybackConstants.extraKey)
        }

        firebaseAnalytics = Firebase.analytics
        val analyticsBundle = Bundle()
        analyticsBundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, VideoPlayerActivity::class.java.simpleName)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, analyticsBundle)

        initViews()
        loadIntentData()
        // loadIntentData must run after initViews because it uses playerView, titleText and
        // pipIcon.
        playerView!!.setControllerAutoShow(true)

        // The volume and brightness bars are static companion fields; this listener keeps them in
        // step with changes and persists brightness under "BRIGHTNESS".
        brightnessBrightnessControl = BrightnessVolumeControl(this, object : BrightnessVolumeListener {
            override fun onVolumeChanged(level: Int) {
                volumeSeekBar.progress = level
            }
            override fun onBrightnessChanged(level: Int) {
                brightnessSeekBar.progress = level
                prefs().put("BRIGHTNESS", level)
            }
        })
        // Brightness is restored from the saved preference and applied to the window before the
        // bar shows the same level.
        brightnessBrightnessControl.init(prefs().get("BRIGHTNESS"))
        brightnessBrightnessControl.applyLevel(brightnessBrightnessControl.mapLevel(brightnessBrightnessControl.currentLevel()))
        brightnessSeekBar.progress = prefs().get("BRIGHTNESS")
        // This listener is replaced at the end of loadIntentData by ControlsVisibilityListener, so
        // it only applies if set after that call.
        playerView?.setControllerVisibilityListener(object : c_2.e_2 {
            override fun c(visibility: Int) {
                setUnusedFlag(visibility == View.VISIBLE)
                sharedFlag = playerView!!.v()
            }
        })
    }
    @SuppressLint("SimpleDateFormat")
    private fun loadIntentData() {
        if(!timeHelper().isPipSupported(this))
        {
            pipIcon.visibility=View.INVISIBLE
        }
        Log.e("VDEO", "VDEO --- In setData")
        // Foreground playback runs in PlayerNotificationService; it is stopped so the service and
        // this screen do not play at once.
        if (PlaybackConstants.isServiceRunning) {
            stopService(Intent(this, PlayerNotificationService::class.java))
        }
        // Source priority: an intent data URI first, then PlaybackConstants.videoUrl, then the
        // shared playlist; with none of them no player is created.
        if (intent.dataString != null) {
            videoUrl = intent.dataString!!
            titleText.text = resolveFileName(intent.data?.scheme)
            initializePlayer()
            mediaSession?.isActive = true
        } else if (PlaybackConstants.videoUrl.isNotEmpty()) {
            videoUrl = PlaybackConstants.videoUrl
            // videoUrl must be a valid absolute URI here, or URI() throws before the title is set.
            titleText.text = File(URI(videoUrl).path).name
            initializePlayer()
            mediaSession?.isActive = true
        } else if (PlaybackConstants.playlist.isNotEmpty()) {
            currentIndex = PlaybackConstants.currentIndex
            playlist = PlaybackConstants.playlist
            // currentWindow starts at the chosen playlist index so initializePlayer opens that
            // item.
            currentWindow = currentIndex
            titleText.text = PlaybackConstants.playlist[currentIndex].title
            resumeOrStart(true)
        }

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
            if (cursor != null && cursor.moveToFirst()) {
                val name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                return name
            }
        }
        return res
    }
    // Applies a seek position left pending by the background playback service
    private object PendingSeekTask : Runnable {
        override fun run() {
            val seekTo = PlaybackConstants.pendingSeek
            // toInt() truncates the Long, so a position whose low 32 bits are zero is treated as
            // no seek.
            if (seekTo.toInt() != 0) {
                val currentPlayer = VideoPlayerActivity.player
                currentPlayer!!.r0(seekTo)
                PlaybackConstants.pendingSeek = 0L
            }
        }
    }
    private object ControlsVisibilityListener : c_2.e_2 {
        override fun c(visibility: Int) {
            // Whenever controller visibility changes, the volume and brightness bars are collapsed
            // and their icons shown unselected.
            volumeIcon.setImageResource(R.drawable.ic_audio_deselect)
            volumeSeekBar.visibility = View.GONE
            brightnessIcon.setImageResource(R.drawable.ic_brightness_deselect)
            brightnessSeekBar.visibility = View.GONE
        }
    }

    private fun initializePlayer() {
        Log.e("VDEO", "VDEO --- initializePlayer")
        // The player is created only once; later calls reuse it and only reload the media.
        if (player == null) {
            val trackSelector = f_2(this)
            val params = trackSelector.q().X()
            trackSelector.T(params)
            player = r2_2.b_2(this).b(trackSelector).a()
            // Double-tap overlay fades out over 300 ms, then is hidden and its alpha reset to 1 so
            // the next start shows it at full opacity.
            youtubeOverlay!!.performListener(object : YouTubeOverlay.PerformListener {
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
        if (!playlist.isNullOrEmpty()) {
            val mediaItems: MutableList<l1_2> = ArrayList()
            val mediaSources: MutableList<b0_2> = ArrayList()
            for (playlistItem in playlist!!) {
                val model: FilesModel = playlistItem
                // Items with videoUri use that string; the rest build a URI from storagePath,
                // which must then be non-null.
                if (model.videoUri != null) {
                    val mediaItem =
                        l1_2.c_2().i(model.videoUri).a()
                    mediaItems.add(mediaItem)
                    mediaSources.add(buildMediaSource(Uri.parse(model.videoUri!!), mediaItem))
                } else {
                    val mediaItem =
                        l1_2.c_2().h(Uri.parse(model.storagePath)).a()
                    mediaItems.add(mediaItem)
                    mediaSources.add(buildMediaSource(Uri.parse(model.storagePath), mediaItem))
                }
            }
            // The media items are set first at currentWindow from position 0, then replaced by the
            // built sources; the later seek at line 424 applies the saved position.
            player!!.l(mediaItems.toMutableList(), currentWindow, 0L)
            player!!.b(mediaSources)
        } else {
            val mediaItem =
                l1_2.c_2().h(Uri.parse(videoUrl)).a()
            player!!.w0(mediaItem)
            player!!.o1(
                buildMediaSource(
                    Uri.parse(videoUrl), mediaItem
                )
            )
        }
        player!!.n(playWhenReady)
        // Seeks to the saved window and position, which are 0 on first launch or set by the resume
        // dialog.
        player!!.u(currentWindow, playbackPosition)
        player!!.a1(this)
        player!!.i()
        // A new session is made on every call, and releasePlayer releases it; it is connected to
        // the player so media buttons control playback.
        mediaSession = MediaSessionCompat(this, getString(R.string.app_name))
        b3.a_2(mediaSession!!).I(player)
        mediaSession!!.isActive = true
        Handler(Looper.myLooper()!!).postDelayed(PendingSeekTask, 200)
    }

    private fun hideSystemUi() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            if (controller != null) {
                // Bars are hidden but return temporarily on a swipe.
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
        shuffleButton = findViewById(R.id.ivShuffelBtn)
        backIcon.setOnClickListener(this)
        cropIcon.setOnClickListener(this)
        orientationIcon.setOnClickListener(this)
        brightnessIcon.setOnClickListener(this)
        pipIcon.setOnClickListener(this)
        lockIcon.setOnClickListener(this)
        unlockIcon.setOnClickListener(this)
        volumeIcon.setOnClickListener(this)
        musicBgIcon.setOnClickListener(this)
        shuffleButton.setOnClickListener(this)
    }
    /**
     * Hides every control group and shows only the unlock icon; isGlobalLocked mirrors the state
     * for code outside this instance.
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
     * When isFromWatched is true, a saved row with the same display name supplies the resume
     * position. Any nonzero position opens the resume dialog, which builds the player; otherwise
     * the player is built here.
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
            // On 23 or lower the player is not created here.
            if (p0_2.a > 23) {
                initializePlayer()
            }
            if (mediaSession != null) mediaSession!!.isActive = true
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivBack -> onBackPressed()
            R.id.ivPip -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val appOpsManager = getSystemService(APP_OPS_SERVICE) as AppOpsManager
                    var res: Int
                    // Picture-in-picture can be turned off per app in settings; the app-op check
                    // sends the user there instead of failing on enter.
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
                when (player?.q()) {
                    0 ->
                        setRepeatMode(2, R.drawable.ic_loop_select)
                    2 ->
                        setRepeatMode(1, R.drawable.ic_loop_one_select)
                    else ->
                        setRepeatMode(0, R.drawable.ic_loop_deselect)
                }
            }
            // Hands playback to the service: the activity finishes, and the playlist, index and
            // position are passed so the service can continue. This requires playlist mode,
            // because playlist is asserted non-null.
            R.id.ivMusicBG -> {
                finish()
                val serviceIntent= Intent(this,PlayerNotificationService::class.java)
                PlaybackConstants.playlist=playlist!!
                PlaybackConstants.currentIndex=player!!.i0()
                serviceIntent.putExtra("background",true)
                serviceIntent.putExtra("player_position",player!!.f0())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(this, serviceIntent)
                } else startService(serviceIntent)
            }
            R.id.ivLock -> lockControls()
            R.id.ivUnLock -> unlockControls()
            R.id.ivCrop -> {
                // Cycles fit to fill to zoom to fit; the icon shows the mode a tap will switch to,
                // not the current one.
                when (resizeMode) {
                    0 -> {
                        playerView!!.setResizeMode(3)
                        cropIcon.setImageResource(R.drawable.iv_fit)
                        resizeMode = 3
                    }
                    3 -> {
                        playerView!!.setResizeMode(4)
                        cropIcon.setImageResource(R.drawable.iv_zoom)
                        resizeMode = 4
                    }
                    4 -> {
                        playerView!!.setResizeMode(0)
                        cropIcon.setImageResource(R.drawable.iv_full)
                        resizeMode = 0
                    }
                }
            }
            R.id.ivOrientation -> if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) setLandscape() else setPortrait()
        }
    }
    override fun O(state: Boolean, playbackState: Int) {
        e2_2.h(this, state, playbackState)
    }
    private lateinit var shuffleButton: ImageView
    override fun N(state: Int) {
        e2_2.j(this, state)
        Log.e("VDEO", "VDEO --- In onPlaybackStateChanged --- State -> " + state)
        var stateString = ""
        // Player states: 1 idle, 2 buffering, 3 ready, 4 ended
        when (state) {
            1 -> {
                stateString = "ExoPlayer.STATE_IDLE      -"
            }
            2 -> {
                stateString = "ExoPlayer.STATE_BUFFERING -"
            }
            3 -> {
                stateString = "ExoPlayer.STATE_READY     -"
            }
            4 -> {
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

    override fun B(b: Boolean) {
        e2_2.c(this, b)
    }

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
        watchedModel!!.playedDate = timeHelper().currentDate()
        watchedModel!!.videoCurrentPosition = newModel.videoCurrentPosition
        watchedModel!!.save()

        val totalFolders: MutableList<FolderModel> = SugarRecord.listAll(FolderModel::class.java)
        val folderModel = FolderModel()
        folderModel.bucketName = newModel.bucketName
        folderModel.playedTimeStamp = System.currentTimeMillis()
        folderModel.save()
    }
    /**
     * Picks the source factory by the URI's content type; a type outside 0, 1, 2 and 4 yields null
     * and the final assertion throws.
     */
    private fun buildMediaSource(uri: Uri, item: l1_2): b0_2 {
        val dataSourceFactory = u_2(this, p0_2.m0(this, getString(R.string.app_name)))
        val type = p0_2.o0(uri)
        // Content types: 0 DASH, 1 SmoothStreaming, 2 HLS, 4 other
        val mediaSource: y3.a_2? = when (type) {
            0 -> {
                DashMediaSource.Factory(dataSourceFactory).g(item)
            }
            1 -> {
                SsMediaSource.Factory(dataSourceFactory).g(item)
            }
            2 -> {
                HlsMediaSource.Factory(dataSourceFactory).g(item)
            }
            4 -> {
                s0_2.b_2(dataSourceFactory).g(item)
            }
            else -> null
        }
        return mediaSource!!
    }
    private fun setPortrait() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    private fun setLandscape() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    private fun showResumeDialog(currentModel: FilesModel, playbackPosition: Long) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.video_startresume)
        // Not cancelable, so playback only begins through one of the two buttons.
        dialog.setCancelable(false)
        val tvVideoName: TextView = dialog.findViewById<MaterialTextView>(R.id.tvPlayVideoName)!!
        val tvStartOver: TextView = dialog.findViewById<MaterialTextView>(R.id.tvStartOverVideo)!!
        val tvResume: TextView = dialog.findViewById<MaterialTextView>(R.id.tvResumeVideo)!!
        tvVideoName.text = currentModel.bucketName
        tvStartOver.setOnClickListener {
            if (p0_2.a > 23) {
                initializePlayer()
            }
            if (mediaSession != null) {
                mediaSession!!.isActive = true
            }
            dialog.dismiss()
        }
        //resume button click listener
        tvResume.setOnClickListener {
            // Stores the offered position so the seek in initializePlayer starts from it; Start
            // over leaves the current value, 0 on a fresh screen.
            this.playbackPosition = playbackPosition
            if (p0_2.a > 23) {
                initializePlayer()
            }
            if (mediaSession != null) {
                mediaSession!!.isActive = true
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    override fun q(loadingState: Int) {
        e2_2.o(this, loadingState)
    }

    fun finishIfNotInPip() {
        // Called after the enter request; if picture-in-picture did not start, the screen is left.
        if (!isInPictureInPictureMode) onBackPressed()
    }
    override fun D() {
        e2_2.r(this)
    }

    override fun r(playbackException: a2_2) {
        e2_2.m(this, playbackException)
    }

    override fun t(player: d2_2, combinedEventSet: d2_2.d_2) {
        e2_2.b(this, player, combinedEventSet)
    }

    override fun g(repeatMode: Int) {
        e2_2.k(this, repeatMode)
    }

    override fun m(playbackSuppressionReason: Int) {
        e2_2.q(this, playbackSuppressionReason)
    }

    override fun z(videoSize: c3_2) {
        e2_2.v(this, videoSize)
    }

    override fun T(error: a2_2) {
        e2_2.l(this, error)
        // Playback errors are shown to the user as a short toast with the message.
        Toast.makeText(this, "" + error.localizedMessage, Toast.LENGTH_SHORT).show()
    }

    override fun l0(shuffleModeEnabled: Boolean) {
        e2_2.d(this, shuffleModeEnabled)
    }

    override fun j(timeline: y2_2, reason: Int) {
        e2_2.t(this, timeline, reason)
    }

    override fun f(mediaMetadata: c2_2) {
        e2_2.i(this, mediaMetadata)
    }

    override fun h(playWhenReady: Boolean, playbackState: Int) {
        e2_2.n(this, playWhenReady, playbackState)
    }

    override fun y(mediaItem: l1_2?, reason: Int) {
        e2_2.f(this, mediaItem, reason)
    }

    override fun n(shuffleModeEnabled: Boolean) {
        e2_2.e(this, shuffleModeEnabled)
    }

    override fun G(
        oldPosition: d2_2.f_2,
        newPosition: d2_2.f_2,
        reason: Int
    ) {
        e2_2.p(this, oldPosition, newPosition, reason)
    }

    override fun Z(isLoading: Boolean) {
        e2_2.s(this, isLoading)
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        // In picture-in-picture the controls are hidden and resize mode 1 is used; leaving it
        // restores both and honours a finish request set while in the small window.
        if (isInPictureInPictureMode) {
            playerView!!.setUseController(false)
            // Resize mode 1: fixed width
            playerView!!.setResizeMode(1)
            PlaybackConstants.inPip = true
        } else {
            PlaybackConstants.inPip = false
            if (PlaybackConstants.isFinishRequested) {
                PlaybackConstants.isFinishRequested = false
                finish()
            }
            playerView!!.setUseController(true)
            playerView!!.setResizeMode(0)
        }
    }

    override fun onBackPressed() {
        // While locked, Back does nothing so an accidental press does not leave playback.
        if (isLocked) {
            return
        }
        super.onBackPressed()
    }

    override fun f0(
        trackGroups: i1_2,
        trackSelections: t4.m_2
    ) {
        Log.e("VDEO", "VDEO --- In onTracksChanged")
        // Every track change records the current item as watched, which also creates the
        // watchedModel that releasePlayer relies on.
        currentWindow = player!!.i0()
        if (!playlist.isNullOrEmpty()) {
            recordPlayedVideo(currentWindow)
        }
    }

    override fun b0(events: d2_2.b_2) {
        e2_2.a(this, events)
    }

    override fun W(eventTime: p1_2) {
        e2_2.g(this, eventTime)
    }

    companion object {
        lateinit var volumeIcon: ImageView
        var sharedFlag: Boolean? = false
        lateinit var brightnessIcon: ImageView
        var isGlobalLocked = false
        var savedLevel = 0
        lateinit var volumeSeekBar: VerticalSeekBar
        lateinit var brightnessSeekBar: VerticalSeekBar
        lateinit var brightnessBrightnessControl: BrightnessVolumeControl
        lateinit var seekbarValueText: TextView
        /**
         * Static so PendingSeekTask and other screens can reach the current player; it is null
         * between release and the next initializePlayer.
         */
        var player: r2_2? = null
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
