// Stand-in for the YouTube Android Player API's YouTubeBaseActivity (the API is not published to
// any registry). The real one hosts the YouTube service's player; here it is a plain Activity.
package com.google.android.youtube.player

import android.app.Activity

open class YouTubeBaseActivity : Activity()
