package com.zenlavex.offline.dtpv.youtube

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import app.ui.MediaUtils
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player

/**
 * Double-tap seek overlay laid over the player view: VideoPlayerView hands it each double tap, a
 * tap on the left half seeks 10 s back and on the right half 10 s forward, and the jump is shown on
 * that side between onAnimationStart and onAnimationEnd.
 */
class YouTubeOverlay @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    interface PerformListener {
        fun onAnimationStart()
        fun onAnimationEnd()
    }

    private var player: Player? = null
    private var performListener: PerformListener? = null
    private val endTask = Runnable { performListener?.onAnimationEnd() }

    fun player(player: Player?): YouTubeOverlay {
        this.player = player
        return this
    }

    fun performListener(listener: PerformListener): YouTubeOverlay {
        performListener = listener
        return this
    }

    fun seek(x: Float, viewWidth: Int) {
        val player = player ?: return
        val forward = x > viewWidth / 2
        val step = if (forward) 10_000L else -10_000L
        val target = (player.currentPosition + step).coerceAtLeast(0)
        player.seekTo(if (player.duration == C.TIME_UNSET) target else target.coerceAtMost(player.duration))
        gravity = (if (forward) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
        text = MediaUtils.formatSignedTime(step)
        performListener?.onAnimationStart()
        removeCallbacks(endTask)
        postDelayed(endTask, 600)
    }
}
