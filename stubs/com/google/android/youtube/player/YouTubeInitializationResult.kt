// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (the API is not
// published to any registry): only the type the initialisation listener names.
package com.google.android.youtube.player

enum class YouTubeInitializationResult {
    SUCCESS
}
