// Stand-in for the YouTube Android Player API's YouTubePlayerView (the API is not published to any
// registry). The remote YouTube player is not rebuilt: initialize reports success at once, and the
// player it hands out shows which video it was asked to load and whether it was asked to play.
package com.google.android.youtube.player

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class YouTubePlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs), YouTubePlayer.Provider {

    var videoId: String? = null
        private set

    fun initialize(apiKey: String, listener: YouTubePlayer.OnInitializedListener) {
        gravity = Gravity.CENTER
        listener.onInitializationSuccess(this, object : YouTubePlayer {
            override fun loadVideo(videoId: String) {
                this@YouTubePlayerView.videoId = videoId
                text = "YouTube: $videoId"
            }

            override fun play() {
                text = "YouTube: $videoId ▶"
            }
        }, false)
    }
}
