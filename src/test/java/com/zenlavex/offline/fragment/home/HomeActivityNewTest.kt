package com.zenlavex.offline.fragment.home

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.View
import com.gauravk.bubblenavigation.BubbleNavigationLinearView
import com.zenlavex.offline.R
import com.zenlavex.offline.fragment.favourite.FavouriteActivity
import com.zenlavex.offline.fragment.setting.SettingActivityNew
import com.zenlavex.offline.fragment.watchList.WatchListActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Videos
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeActivityNewTest {

    private fun selected(activity: Activity) =
        activity.findViewById<BubbleNavigationLinearView>(R.id.bottom_navigation_view_linear).currentActiveItemPosition

    /** Taps a bottom-bar item, lets the bar's delay pass and opens the screen it started. */
    private fun <T : Activity> tap(from: Activity, item: Int, screen: Class<T>): T {
        from.findViewById<View>(item).performClick()
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300))
        val started = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, started.component!!.className)
        return Robolectric.buildActivity(screen, started).setup().get()
    }

    @Test
    fun bottomBarOpensWatchListFavouritesSettingsAndHomeWithTheSelectedItemFollowing() {
        Videos.folder("Movies/clip.mp4")
        val home = Robolectric.buildActivity(HomeActivityNew::class.java).setup().get()
        assertEquals(0, selected(home))

        val watchList = tap(home, R.id.watchListActivity, WatchListActivity::class.java)
        assertEquals(1, selected(watchList))
        val favourites = tap(watchList, R.id.favoritesActivity, FavouriteActivity::class.java)
        assertEquals(2, selected(favourites))
        val settings = tap(favourites, R.id.settingActivity, SettingActivityNew::class.java)
        assertEquals(3, selected(settings))
        assertEquals(0, selected(tap(settings, R.id.homeActivity, HomeActivityNew::class.java)))
    }
}
