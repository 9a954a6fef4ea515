// Stand-in for the YouTube Android Player API's YouTubePlayer (the API is not published to any
// registry): the calls YoutubeVideoPlayerActivity makes and the initialisation listener.
package com.google.android.youtube.player

interface YouTubePlayer {
    fun loadVideo(videoId: String)
    fun play()

    interface Provider

    interface OnInitializedListener {
        fun onInitializationSuccess(provider: Provider?, player: YouTubePlayer?, wasRestored: Boolean)
        fun onInitializationFailure(provider: Provider?, result: YouTubeInitializationResult?)
    }
}
