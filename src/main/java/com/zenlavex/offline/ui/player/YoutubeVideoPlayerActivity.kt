/*
 * Plays a YouTube video whose link arrives as an intent extra. onCreate logs a screen view, shows
 * only the back arrow in the toolbar, reads the API key from string resources, then passes the
 * link to extractVideoId. That method runs videoIdPattern over the link and, on a match, hands the
 * id to loadVideo. loadVideo initializes the YouTubePlayerView asynchronously and starts playback
 * in the success callback. If no link or no id is found, the player is never initialized.
 */
package com.zenlavex.offline.ui.player

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.google.android.material.textview.MaterialTextView
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.zenlavex.offline.R
import app.options.PlaybackConstants
import java.util.regex.Pattern

class YoutubeVideoPlayerActivity : YouTubeBaseActivity() {

    lateinit var youtubePlayerView: YouTubePlayerView
    lateinit var menuIcon: ImageView
    lateinit var backIcon: ImageView
    lateinit var titleText: MaterialTextView
    private var apiKey: String = ""
    /**
     * Stays empty when the intent lacks the extra, and onCreate uses that empty value to skip
     * extraction.
     */
    private var videoLink: String = ""

    // Matches the video id that follows one of the known YouTube URL forms
    private val videoIdPattern: String =
            "(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*"

    private lateinit var analytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube_video_player)

        analytics = Firebase.analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, YoutubeVideoPlayerActivity::class.java.simpleName)

        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
        youtubePlayerView = findViewById(R.id.ytPlayer)
        menuIcon = findViewById(R.id.iv_menu_toolbar)
        backIcon = findViewById(R.id.iv_back_toolbar)
        titleText = findViewById(R.id.tv_text_toolbar)

        // Only the back arrow is shown, and the title keeps its space through INVISIBLE rather
        // than GONE.
        menuIcon.visibility = View.GONE
        backIcon.visibility = View.VISIBLE
        titleText.visibility = View.INVISIBLE

        apiKey = resources.getString(R.string.API_KEY)

        if (intent.hasExtra(PlaybackConstants.videoUrlKey)) {
            videoLink = intent.getStringExtra(PlaybackConstants.videoUrlKey)!!
            Log.e("YOU", "YOU --- videoLinkData -> $videoLink")
        }

        if (videoLink != "") {
            Log.e("YOU", "YOU --- videoLinkData not NULL")
            // The returned id is ignored here, because extractVideoId starts playback itself.
            extractVideoId(videoLink)
        }

        backIcon.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Returns the id, or null when the input is null or blank, when nothing matches, or when the
     * matcher throws ArrayIndexOutOfBoundsException. Trimming with it <= ' ' strips spaces and
     * control characters, so a link made only of whitespace counts as empty.
     */
    fun extractVideoId(url: String?): String? {

        if (url != null && url.trim { it <= ' ' }.isNotEmpty()) {

            val compiledPattern = Pattern.compile(videoIdPattern)
            val matcher = compiledPattern.matcher(url)

            try {
                // find() takes the first match anywhere in the string. group(0) holds only the id,
                // because the lookbehind prefix is not part of the match.
                if (matcher.find()) {
                    Log.e("YOU", "YOU --- PATTERN MATCH --- " + matcher.group(0))
                    // Playback starts as a side effect before the id is returned.
                    loadVideo(matcher.group(0))
                    return matcher.group(0)
                } else {
                    Log.e("YOU", "YOU --- PATTERN NOT MATCH")
                    return null
                }
            } catch (e: ArrayIndexOutOfBoundsException) {
                e.printStackTrace()
                return null
            }
        }

        return null
    }


    private fun loadVideo(videoId: String) {
        // initialize returns at once, and success or failure arrives later through this listener.
        youtubePlayerView.initialize(apiKey, object : YouTubePlayer.OnInitializedListener {

            override fun onInitializationFailure(provider: YouTubePlayer.Provider?, result: YouTubeInitializationResult?) {
                // Failure only shows a toast, and nothing retries initialization.
                Toast.makeText(this@YoutubeVideoPlayerActivity, "Video player Failed", Toast.LENGTH_SHORT).show()
            }

            override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, player: YouTubePlayer?, wasRestored: Boolean) {
                // If the callback passes a null player, ?. skips both the load and the play.
                player?.loadVideo(videoId)
                player?.play();
            }
        })
    }
}
