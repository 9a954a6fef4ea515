/*
 * Robolectric tests for the main activity's storage permission prompts, bottom-bar tabs, Back
 * handling and recreation. Each test builds the activity on the main looper and advances the
 * looper's clock by hand. The tests check what the UI shows: the latest bottom sheet, the started
 * intents, the visible fragments and the toast text. The list is filled off the main thread, so
 * started() polls until the list has an adapter before any tab is tapped.
 */
package com.zenlavex.offline

import android.content.pm.PackageManager
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.favourites.FavouritesFragment
import app.home.HomeFragment
import app.watchlist.ui.WatchListFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testsupport.Videos
import theme.settings.SettingFragment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityNewTest {

    /**
     * Two denied results, one for each permission in the request.
     */
    private val refused = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)

    /**
     * Reads a view from the most recent bottom sheet; the non-null assertion fails the test if the
     * sheet lacks that view.
     */
    private fun sheetText(id: Int) =
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<TextView>(id)!!

    /**
     * Seeds two video folders, then polls up to 500 times. Each round sleeps 10 ms of real time so
     * the worker thread can progress, then runs 50 ms of looper time. The loop stops as soon as
     * the list has an adapter, and the activity is returned even if no adapter ever appears.
     */
    private fun started(): MainActivityNew {
        Videos.folder("Movies/a.mp4", "Clips/b.mp4")
        val activity = Robolectric.buildActivity(MainActivityNew::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvList)
        for (step in 1..500) {
            Thread.sleep(10)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            if (list.adapter != null) break
        }
        return activity
    }

    /** Refused once: the sheet asks again; refused twice: it offers the app settings or exit. */
    @Test
    fun refusedStorageAsksAgainThenOffersSettingsOrExit() {
        // setup() alone makes the activity ask for storage with request code 200.
        val activity = Robolectric.buildActivity(MainActivityNew::class.java).setup().get()
        val first = shadowOf(activity).lastRequestedPermission
        assertEquals(200, first.requestCode)

        activity.onRequestPermissionsResult(200, first.requestedPermissions, refused)
        assertEquals(activity.getString(R.string.permission_text), sheetText(R.id.tvPermissionTxt).text)
        sheetText(R.id.tvBtnAllowAccess).performClick()
        val second = shadowOf(activity).lastRequestedPermission
        // Tapping allow on the first sheet sends a new request instead of reusing the first one.
        assertNotSame(first, second)

        activity.onRequestPermissionsResult(200, second.requestedPermissions, refused)
        assertEquals(activity.getString(R.string.permission_settings_text), sheetText(R.id.tvPermissionTxt).text)
        assertEquals(activity.getString(R.string.open_setting), sheetText(R.id.tvBtnAllowAccess).text)
        sheetText(R.id.tvBtnAllowAccess).performClick()
        // On the second refusal the same button opens the app's detail settings for a result with
        // code 225.
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        assertEquals(225, settings.requestCode)

        // Back from the settings still refused: asked again, and the settings sheet's exit closes the app.
        shadowOf(activity).receiveResult(settings.intent, 0, null)
        activity.onRequestPermissionsResult(200, second.requestedPermissions, refused)
        sheetText(R.id.tvBtnExitApp).performClick()
        assertTrue(activity.isFinishing)
    }

    /** Each tab shows in the container with its header; Back returns to the previous tab; the bar follows. */
    @Test
    fun tabsSwitchAndTheBarFollows() {
        val activity = started()
        val bar = activity.bottomNavigation
        // Clicks the bar item at a position, then gives the looper 500 ms so the delayed fragment
        // switch is applied.
        fun tap(position: Int) {
            bar.getChildAt(position).performClick()
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        // Requires exactly one visible fragment, of the given type, held under the given tag. It
        // also checks the bar's active position and the toolbar title.
        fun assertShown(tag: String, type: Class<*>, position: Int, title: Int) {
            val shown = activity.supportFragmentManager.fragments.filter { it.isVisible }
            assertEquals(listOf(type), shown.map { it.javaClass })
            assertEquals(shown[0], activity.supportFragmentManager.findFragmentByTag(tag))
            assertEquals(position, bar.currentActiveItemPosition)
            assertEquals(activity.getString(title), activity.ToolbarHolder().titleHolder.text.toString())
        }
        assertShown("HOME", HomeFragment::class.java, 0, R.string.menu_home)
        tap(1)
        assertShown("RECENTPLAYED", WatchListFragment::class.java, 1, R.string.menu_my_watchlist)
        tap(2)
        assertShown("MYFAVOURITES", FavouritesFragment::class.java, 2, R.string.my_favourites)
        tap(3)
        assertShown("SETTING", SettingFragment::class.java, 3, R.string.menu_theme)

        // Back from the settings tab returns to the tab shown before it, favourites, not to home.
        activity.onBackPressed()
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500))
        assertShown("MYFAVOURITES", FavouritesFragment::class.java, 2, R.string.my_favourites)
        tap(0)
        assertShown("HOME", HomeFragment::class.java, 0, R.string.menu_home)
    }

    /** On the first tab, one Back only warns; a second within two seconds exits. */
    @Test
    fun backTwiceWithinTwoSecondsExits() {
        val activity = started()
        // The first Back on the home tab only shows the warning toast.
        activity.onBackPressed()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        // 2100 ms is past the two-second window, so the next Back only warns again; the third Back
        // comes within the window and finishes the activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** Recreated (as on rotation) while another tab shows: home alone is shown, and the bar follows. */
    @Test
    fun recreatedOnAnotherTabShowsHomeAlone() {
        // One folder is enough, since only fragment state is checked after recreation.
        Videos.folder("Movies/a.mp4")
        val controller = Robolectric.buildActivity(MainActivityNew::class.java).setup()
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500))
        controller.get().bottomNavigation.getChildAt(2).performClick()
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500))
        // Recreation happens while the favourites tab (position 2) is shown; afterwards only home
        // must be visible and the bar back at 0.
        controller.recreate()
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500))
        val activity = controller.get()
        val shown = activity.supportFragmentManager.fragments.filter { it.isVisible }
        assertEquals(listOf(HomeFragment::class.java), shown.map { it.javaClass })
        assertEquals(0, activity.bottomNavigation.currentActiveItemPosition)
    }
}
