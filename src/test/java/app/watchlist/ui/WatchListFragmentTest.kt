/*
 * Robolectric tests of the watch list tab, with alpha and beta saved as watched. They check the
 * empty state, newest-first order, case-insensitive search and undoing it, and each action of a
 * row's options sheet: play, favourite, share, properties, rename and delete. watchList builds the
 * common starting state and option drives the sheet. The last two tests set an older SDK level so
 * that the rename and delete paths for versions below Android 11 run.
 */
package app.watchlist.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.options.PrefsHelper
import app.options.PlaybackConstants
import com.orm.SugarRecord
import com.zenlavex.offline.R
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.services.PlayerNotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowDialog
import testsupport.ListTabs
import testsupport.ListTabs.idle
import testsupport.ListTabs.rows
import testsupport.Videos
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WatchListFragmentTest {

    /**
     * Playback state is static and shared between tests, so it is reset before each one: no
     * playlist, no current index and not in picture-in-picture.
     */
    @Before
    fun videos() {
        Videos.folder("Movies/alpha.mp4", "Clips/beta.mp4")
        PlaybackConstants.playlist = ArrayList()
        PlaybackConstants.currentIndex = -1
        PlaybackConstants.inPip = false
    }

    /** Two videos played (alpha, then beta), the watch list tab opened, its search typed. */
    private fun watchList(query: String): Pair<WatchListFragment, RecyclerView> {
        // Save order matters: beta is saved second and is expected at the top.
        ListTabs.save("alpha.mp4", "iswatched")
        ListTabs.save("beta.mp4", "iswatched")
        val (activity, fragment) = ListTabs.open<WatchListFragment>(R.id.watchListFragment, "RECENTPLAYED")
        activity.findViewById<View>(R.id.iv_search_toolbar).performClick()
        val root = fragment.requireView()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.llSearchWatchList).visibility)
        val list = root.findViewById<RecyclerView>(R.id.rvList)
        if (query.isNotEmpty()) {
            root.findViewById<TextView>(R.id.editTextSearch).text = query
            // Waits for exactly one row, so callers must pass a query that matches a single video.
            ListTabs.waitFor { list.adapter!!.itemCount == 1 }
        }
        return fragment to list
    }

    /** Taps the row's option button and then the sheet's action. */
    private fun option(list: RecyclerView, action: Int) {
        // Always acts on the first row, which after a one-match search is the matched video.
        ListTabs.row(list, 0).findViewById<View>(R.id.imgOption).performClick()
        // Idling between taps lets the sheet, and then the action's result, appear before the next
        // lookup.
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(action).performClick()
        idle()
    }

    /**
     * Reads favourites from the database, not from the screen.
     */
    private fun favourites(): List<FilesModel> = SugarRecord.find(FilesModel::class.java, "isfavourite = ?", "true")

    @Test
    fun showsEmptyTextWithNothingPlayed() {
        val (_, fragment) = ListTabs.open<WatchListFragment>(R.id.watchListFragment, "RECENTPLAYED")
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.tv_no_watchlist).visibility)
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.rvList).visibility)
    }

    @Test
    fun listsPlayedVideosNewestFirstAndFiltersByName() {
        val (fragment, list) = watchList("")
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.tv_no_watchlist).visibility)
        assertEquals(listOf("beta.mp4", "alpha.mp4"), rows(list, R.id.tvVideoName))

        fragment.requireView().findViewById<TextView>(R.id.editTextSearch).text = "ALP"
        ListTabs.waitFor { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("alpha.mp4"), rows(list, R.id.tvVideoName))
    }

    @Test
    fun deletingATypoBringsBackTheRowsItHid() {
        val (fragment, list) = watchList("")
        val search = fragment.requireView().findViewById<TextView>(R.id.editTextSearch)
        // "ALPS" matches nothing; shortening it back to "ALP" must filter the full list again
        // rather than the empty result.
        search.text = "ALPS"
        ListTabs.waitFor { list.adapter!!.itemCount == 0 }
        search.text = "ALP"
        ListTabs.waitFor { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("alpha.mp4"), rows(list, R.id.tvVideoName))
    }

    @Test
    fun sheetPlaysTheShownListAndAddsThenRemovesTheFavourite() {
        val (_, list) = watchList("alp")

        // Play starts the notification service with a playlist of only the row shown, at index 0.
        option(list, R.id.layPlay)
        val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(PlayerNotificationService::class.java.name, service.component!!.className)
        assertEquals(listOf("alpha.mp4"), PlaybackConstants.playlist.map { it.displayName })
        assertEquals(0, PlaybackConstants.currentIndex)

        option(list, R.id.layAddFavourite)
        // Adding a favourite asks for confirmation in a second dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_add_btn_fav).performClick()
        assertEquals(listOf("alpha.mp4"), favourites().map { it.displayName })

        ListTabs.row(list, 0).findViewById<View>(R.id.imgOption).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // Once the row is a favourite, the sheet hides the add action and offers remove instead.
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.layAddFavourite).visibility)
        sheet.findViewById<View>(R.id.layRemoveFavourite).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_remove_btn_unfav).performClick()
        assertTrue(favourites().isEmpty())
    }

    @Test
    fun sheetSharesAndShowsPropertiesOfTheRow() {
        val (fragment, list) = watchList("bet")

        option(list, R.id.layShare)
        // Share goes through a chooser whose inner intent is an ACTION_SEND with a content uri and
        // a read grant.
        val chooser = shadowOf(fragment.requireActivity()).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("video/*", send.type)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertEquals(ListTabs.video("beta.mp4").videoUri, stream.toString())
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        option(list, R.id.layProperties)
        val properties = ShadowDialog.getLatestDialog()
        assertEquals("beta.mp4", properties.findViewById<TextView>(R.id.tvFileName).text.toString())
        // The location shows the containing folder, ending in a slash.
        assertTrue(properties.findViewById<TextView>(R.id.fileLocation).text.endsWith("/Clips/"))
        assertEquals("1280 x 720", properties.findViewById<TextView>(R.id.mediaResolution).text.toString())
    }

    /** Below Android 11, on a volume other than the internal one: a blank new name is refused; delete asks for the tree first and keeps the grant. */
    @Test
    fun renameAndDeleteOnAnotherVolumeAskForItsTree() {
        // Rename and delete run below Android 11 only; Robolectric runs SDK 35 (the one it runs whole on Arm too).
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        // SDK_INT is set before the tab opens, so the tab's version checks take the older path
        // from the start.
        val (fragment, list) = watchList("alp")

        option(list, R.id.layRename)
        // The rename field starts empty, so confirming at once shows the mandatory-name error in a
        // new dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnEditName_rename).performClick()
        assertEquals(
            fragment.getString(R.string.filename_is_mandatory),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_error_msg_dialog).text.toString()
        )

        option(list, R.id.layDelete)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDelete).performClick()
        // Deleting on another volume first shows a dialog asking for access; its OK button
        // launches the system folder-tree picker for a result.
        val grant = ShadowDialog.getLatestDialog()
        assertEquals(fragment.getString(R.string.delete_video_title), grant.findViewById<TextView>(R.id.tvPermissionError).text.toString())
        grant.findViewById<View>(R.id.btnRenameOK).performClick()
        val activity = shadowOf(fragment.requireActivity())
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)

        // A tree uri on a volume other than the primary one is returned as the picker's result.
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A")
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        // The granted tree is kept in PlaybackConstants and the preference flag is set, while both
        // database rows remain, so the grant by itself deletes nothing.
        assertEquals(tree, PlaybackConstants.treeUri)
        assertTrue(PrefsHelper(fragment.requireContext()).getBoolean("renameexternalboolean"))
        assertEquals(2, SugarRecord.listAll(FilesModel::class.java).size)
    }

    /** Below Android 11: a new name that is another watched video's title, in another case, is refused and both files stay. */
    @Test
    fun renameToAnotherWatchedTitleIsRefused() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        val (fragment, list) = watchList("alp")

        option(list, R.id.layRename)
        // "BETA" names the other watched video in a different case, and the rename check counts
        // that name as taken.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.etFileName_rename).text = "BETA"
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnEditName_rename).performClick()
        idle()
        assertEquals(
            fragment.getString(R.string.rename_video_title),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvPermissionError).text.toString()
        )
        // Both database rows and both files on disk are checked, so a refused rename must leave
        // storage untouched.
        assertEquals(listOf("alpha.mp4", "beta.mp4"), SugarRecord.listAll(FilesModel::class.java).map { it.displayName!! }.sorted())
        assertTrue(listOf("alpha.mp4", "beta.mp4").all { File(ListTabs.video(it).storagePath!!).exists() })
    }
}
