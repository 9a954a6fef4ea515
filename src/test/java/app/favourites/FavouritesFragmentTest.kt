/*
 * Robolectric tests of the favourites tab with two stored videos. They check the empty state, the
 * name search, playback of a tapped row, and the unfavourite dialog's cancel and remove buttons.
 * Favourites are read straight from the SugarORM table.
 */
package app.favourites

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.options.PlaybackConstants
import com.orm.SugarRecord
import com.zenlavex.offline.R
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.ui.player.VideoPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.ListTabs
import testsupport.ListTabs.idle
import testsupport.ListTabs.rows
import testsupport.Videos

@RunWith(RobolectricTestRunner::class)
class FavouritesFragmentTest {

    /**
     * Each test starts from the same two videos, an empty playlist and a leftover stream URL, so
     * the play check can see that a local tap clears that URL.
     */
    @Before
    fun videos() {
        Videos.folder("Movies/alpha.mp4", "Clips/beta.mp4")
        PlaybackConstants.playlist = ArrayList()
        PlaybackConstants.videoUrl = "http://stream.example/last.m3u8"
    }

    /**
     * Reads the favourite flag from the database rather than from the screen, so the dialog's
     * effect on stored rows is checked apart from the list.
     */
    private fun favourites(): List<String?> =
        SugarRecord.find(FilesModel::class.java, "isfavourite = ?", "true").map { it.displayName }

    @Test
    fun showsEmptyTextWithNoFavourite() {
        val (_, fragment) = ListTabs.open<FavouritesFragment>(R.id.favoritesFragment, "MYFAVOURITES")
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.tv_no_favourites).visibility)
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.rvList_favourite).visibility)
    }

    @Test
    fun listsFiltersPlaysAndRemovesFavourites() {
        ListTabs.save("alpha.mp4", "isfavourite")
        ListTabs.save("beta.mp4", "isfavourite")
        val (activity, fragment) = ListTabs.open<FavouritesFragment>(R.id.favoritesFragment, "MYFAVOURITES")
        val root = fragment.requireView()
        val list = root.findViewById<RecyclerView>(R.id.rvList_favourite)
        assertEquals(listOf("alpha.mp4", "beta.mp4"), rows(list, R.id.tvVideoName_private))

        // The search icon is in the activity's toolbar, not in the fragment, and tapping it
        // reveals the fragment's search field.
        activity.findViewById<View>(R.id.iv_search_toolbar).performClick()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.linEditText).visibility)
        root.findViewById<TextView>(R.id.editTextSearch).text = "BET"
        // The filter is not applied at once, so the test waits until one row is left; "BET"
        // matches beta.mp4 whatever the case.
        ListTabs.waitFor { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("beta.mp4"), rows(list, R.id.tvVideoName_private))

        // A tap plays the row shown, as a local list (not the last stream).
        ListTabs.row(list, 0).performClick()
        // A local tap replaces the playlist with only the row shown and clears videoUrl, so the
        // stream set in setup is not played.
        assertEquals(VideoPlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(listOf("beta.mp4"), PlaybackConstants.playlist.map { it.displayName })
        assertEquals(0, PlaybackConstants.currentIndex)
        assertEquals("", PlaybackConstants.videoUrl)

        // The heart asks first: cancel keeps the favourite, remove deletes it.
        ListTabs.row(list, 0).findViewById<View>(R.id.imgfav_item).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel_btn_unfav).performClick()
        assertEquals(listOf("alpha.mp4", "beta.mp4"), favourites())
        ListTabs.row(list, 0).findViewById<View>(R.id.imgfav_item).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_remove_btn_unfav).performClick()
        // idle lets pending main-thread work run before the table and the list are read.
        idle()
        assertEquals(listOf("alpha.mp4"), favourites())
        assertEquals(listOf("alpha.mp4"), rows(list, R.id.tvVideoName_private))

        ListTabs.row(list, 0).findViewById<View>(R.id.imgfav_item).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_remove_btn_unfav).performClick()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.tv_no_favourites).visibility)
    }
}
