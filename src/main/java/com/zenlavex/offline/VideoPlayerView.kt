package com.zenlavex.offline

import android.content.Context
import android.media.AudioManager
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import app.ui.MediaUtils.dp
import com.google.android.exoplayer2.ui.PlayerView
import com.zenlavex.offline.dtpv.youtube.YouTubeOverlay
import com.zenlavex.offline.ui.player.VideoPlayerActivity
import kotlin.math.abs

/**
 * The player screen's ExoPlayer view. A tap shows or hides the controller; a double tap goes to
 * the YouTubeOverlay laid over it; a vertical swipe on the left half steps the brightness and on
 * the right half the volume, its level shown in seekbarValue. While the screen is locked only the
 * tap is taken.
 */
class VideoPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    PlayerView(context, attrs, defStyleAttr) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val scrollStep = 16.dp
    private var scrollDistance = 0f

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (VideoPlayerActivity.isGlobalLocked) return false
            rootView.findViewById<YouTubeOverlay>(R.id.youtube_overlay)?.seek(e.x, width)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (VideoPlayerActivity.isGlobalLocked || e1 == null || abs(distanceY) < abs(distanceX)) return false
            val brightness = e1.x < width / 2
            scrollDistance += distanceY
            while (abs(scrollDistance) >= scrollStep) {
                val increase = scrollDistance > 0
                scrollDistance -= if (increase) scrollStep else -scrollStep
                if (brightness) VideoPlayerActivity.brightnessVolumeControl.adjustBrightness(increase, true)
                else VideoPlayerActivity.brightnessVolumeControl.adjustVolume(audioManager, increase, true, true)
            }
            val bar = if (brightness) VideoPlayerActivity.brightnessSeekBar else VideoPlayerActivity.volumeSeekBar
            VideoPlayerActivity.seekbarValueText.text = bar.progress.toString()
            VideoPlayerActivity.seekbarValueText.visibility = VISIBLE
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            scrollDistance = 0f
            VideoPlayerActivity.seekbarValueText.visibility = GONE
        }
        return true
    }
}
