/*
 * Robolectric tests for the home screen: bottom-bar navigation across four screens, sharing from
 * the files view, and restoring a saved scroll position. Each screen is a separate activity, so
 * tap() builds the next screen from the intent the previous one started. The home list loads on a
 * worker thread. loaded() polls until a new adapter is set, so the tests wait again after the view
 * mode switches from folders to files.
 */
package com.zenlavex.offline.fragment.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.view.View.MeasureSpec
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.options.PlaybackConstants
import app.options.VideoFileManager
import com.gauravk.bubblenavigation.BubbleNavigationLinearView
import com.zenlavex.offline.R
import com.zenlavex.offline.fragment.favourite.FavouriteActivity
import com.zenlavex.offline.fragment.setting.SettingActivityNew
import com.zenlavex.offline.fragment.watchList.WatchListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.Videos
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeActivityNewTest {

    /**
     * Position of the active item in the screen's bubble bottom bar.
     */
    private fun selected(activity: Activity) =
        activity.findViewById<BubbleNavigationLinearView>(R.id.bottom_navigation_view_linear).currentActiveItemPosition

    /** Taps a bottom-bar item, lets the bar's delay pass and opens the screen it started. */
    private fun <T : Activity> tap(from: Activity, item: Int, screen: Class<T>): T {
        from.findViewById<View>(item).performClick()
        // 300 ms of looper time lets the bar's delayed start of the next screen run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300))
        val started = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, started.component!!.className)
        // Builds the target screen from the exact intent that was started, so any extras carry
        // over.
        return Robolectric.buildActivity(screen, started).setup().get()
    }

    @Test
    fun bottomBarOpensWatchListFavouritesSettingsAndHomeWithTheSelectedItemFollowing() {
        // One video is seeded so the home screen has something to load.
        Videos.folder("Movies/clip.mp4")
        val home = Robolectric.buildActivity(HomeActivityNew::class.java).setup().get()
        assertEquals(0, selected(home))

        val watchList = tap(home, R.id.watchListActivity, WatchListActivity::class.java)
        assertEquals(1, selected(watchList))
        val favourites = tap(watchList, R.id.favoritesActivity, FavouriteActivity::class.java)
        assertEquals(2, selected(favourites))
        val settings = tap(favourites, R.id.settingActivity, SettingActivityNew::class.java)
        assertEquals(3, selected(settings))
        // Going from settings back to home leaves item 0 active.
        assertEquals(0, selected(tap(settings, R.id.homeActivity, HomeActivityNew::class.java)))
    }

    /** Waits until the list loaded on a worker thread has a new adapter, then lets the other load settle. */
    private fun loaded(list: RecyclerView, old: RecyclerView.Adapter<*>?): RecyclerView.Adapter<*> {
        for (step in 1..500) {
            Thread.sleep(10)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            // The identity check against the old adapter detects a reload after the view mode
            // changes. Any adapter counts when old is null.
            if (list.adapter != null && list.adapter !== old) break
        }
        Thread.sleep(300)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
        return list.adapter!!
    }

    @Test
    fun filesSheetSharesTheContentUri() {
        Videos.folder("Movies/clip.mp4")
        // The expected content URI comes straight from the file manager. single() fails unless
        // exactly one video was found.
        val video = VideoFileManager(RuntimeEnvironment.getApplication()).getVideoList("", false, "").single()
        val home = Robolectric.buildActivity(HomeActivityNew::class.java).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.rvList)
        val folders = loaded(list, null)
        // The view-mode popup's all-files entry swaps the folder list for a file list, which loads
        // again.
        home.findViewById<View>(R.id.tvViewMode).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.layAllFiles).performClick()
        loaded(list, folders)
        // Opens the options sheet of the first row and taps the given action in it.
        fun sheet(action: Int) {
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imgOption).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(action).performClick()
        }

        sheet(R.id.layShare)
        // Sharing goes through a chooser, so the real send intent sits inside its EXTRA_INTENT.
        val send = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertEquals(video.videoUri, stream.toString())
        // The read grant lets the receiving app open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun aSavedScrollPositionIsRestoredOnceTheListHasLoaded() {
        // Thirty folders, F10 to F39, each with one video, so the list is longer than the view.
        Videos.folder(*(10..39).map { "F$it/v.mp4" }.toTypedArray())
        // scrollPosition is shared static state; the finally block resets it to 0 so later tests
        // start at the top.
        PlaybackConstants.scrollPosition = 20
        try {
            val home = Robolectric.buildActivity(HomeActivityNew::class.java).setup().get()
            val list = home.findViewById<RecyclerView>(R.id.rvList)
            loaded(list, null)
            // At 400 px tall only a few rows fit, so position 20 has a view only if the list was
            // scrolled to it.
            list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 400)
            assertNotNull((list.layoutManager as LinearLayoutManager).findViewByPosition(20))
        } finally {
            PlaybackConstants.scrollPosition = 0
        }
    }
}
