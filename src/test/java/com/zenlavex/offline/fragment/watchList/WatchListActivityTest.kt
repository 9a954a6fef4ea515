/*
 * Robolectric tests for the watch-list screen, run against two FilesModel rows saved before each
 * test. Each test builds WatchListActivity and works it through view clicks on the search toolbar,
 * the search field and a row's options sheet. Results are read from the FileListAdapter's files,
 * the static PlaybackConstants, the service or activity intents Robolectric records as started,
 * and the latest dialog. Rows must be bound before their option icon can be clicked, so the main
 * looper is idled first, as the sheet helper does.
 */
package com.zenlavex.offline.fragment.watchList

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.FileListAdapter
import app.options.PlaybackConstants
import com.google.android.material.textfield.TextInputEditText
import com.zenlavex.offline.R
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.services.PlayerNotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WatchListActivityTest {

    /** Two videos played one after the other, stored as the player stores them. */
    @Before
    fun playTwo() {
        // Holiday is saved first and Birthday second, each stamped with the clock at that moment,
        // so Birthday's playedTimeStamp is equal or later; the list test expects Birthday on top.
        listOf("Holiday", "Birthday").forEach { title ->
            FilesModel().apply {
                id = title
                newId = title
                this.title = title
                displayName = "$title.mp4"
                storagePath = "/storage/emulated/0/Movies/$title.mp4"
                // The share test expects exactly this string back as the shared stream.
                videoUri = "content://media/external/video/media/$title"
                // The watched flag is a text column holding "true"; FilesModelTest queries it the
                // same way.
                iswatched = "true"
                playedTimeStamp = System.currentTimeMillis()
            }.save()
        }
    }

    /**
     * Reads titles straight from the adapter's files list, so a filter shows up here without the
     * RecyclerView being laid out.
     */
    private fun shown(activity: WatchListActivity) =
        (activity.findViewById<RecyclerView>(R.id.rvList).adapter as FileListAdapter).files.map { it.title }

    @Test
    fun listsThePlayedVideosNewestFirstAndFiltersByName() {
        val activity = Robolectric.buildActivity(WatchListActivity::class.java).setup().get()
        // Newest first: Birthday, saved last, leads.
        assertEquals(listOf("Birthday", "Holiday"), shown(activity))
        // With rows present the empty-watch-list view stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_no_watchlist).visibility)

        // The toolbar's search icon reveals the search bar checked next.
        activity.findViewById<View>(R.id.iv_search_toolbar).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llSearchWatchList).visibility)
        // Lower-case "hol" is expected to match "Holiday", and to take effect at once, with no
        // looper idle before the check.
        activity.findViewById<TextInputEditText>(R.id.editTextSearch).setText("hol")
        assertEquals(listOf("Holiday"), shown(activity))
    }

    @Test
    fun playFromTheOptionsHandsTheServiceTheListShown() {
        val activity = Robolectric.buildActivity(WatchListActivity::class.java).setup().get()
        activity.findViewById<TextInputEditText>(R.id.editTextSearch).setText("hol")
        // Idling lets the RecyclerView bind the filtered rows, so position 0 has a view holder and
        // the !! holds.
        shadowOf(getMainLooper()).idle()
        val row = activity.findViewById<RecyclerView>(R.id.rvList).findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<View>(R.id.imgOption).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.layPlay).performClick()

        // The service gets only the filtered list of one item, not both watched rows, and index 0
        // within it.
        assertEquals(listOf("Holiday"), PlaybackConstants.playlist.map { it.title })
        assertEquals(0, PlaybackConstants.currentIndex)
        // Playback is handed off by starting PlayerNotificationService.
        assertEquals(PlayerNotificationService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
    }

    @Test
    fun propertiesFromTheOptionsShowTheFile() {
        val activity = Robolectric.buildActivity(WatchListActivity::class.java).setup().get()
        shadowOf(getMainLooper()).idle()
        // Unfiltered, position 1 is Holiday, the older row.
        val row = activity.findViewById<RecyclerView>(R.id.rvList).findViewHolderForAdapterPosition(1)!!.itemView
        row.findViewById<View>(R.id.imgOption).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.layProperties).performClick()

        // Properties opens a second dialog, now the latest, showing the stored display name.
        assertEquals("Holiday.mp4", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvFileName).text.toString())
    }

    /**
     * Idles so rows are bound, taps the option icon of the row at that adapter position, then taps
     * the view with id action in the sheet dialog.
     */
    private fun sheet(activity: WatchListActivity, row: Int, action: Int) {
        shadowOf(getMainLooper()).idle()
        activity.findViewById<RecyclerView>(R.id.rvList).findViewHolderForAdapterPosition(row)!!.itemView
            .findViewById<View>(R.id.imgOption).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(action).performClick()
    }

    @Test
    fun shareSendsTheContentUri() {
        val activity = Robolectric.buildActivity(WatchListActivity::class.java).setup().get()

        sheet(activity, 1, R.id.layShare)
        // Share starts a chooser; the actual send intent sits in its EXTRA_INTENT.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        // The stream is the row's videoUri unchanged, not a file URI built from storagePath.
        assertEquals("content://media/external/video/media/Holiday", stream.toString())
        // The read-grant flag lets the receiving app open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /** Below Android 11: a new name that is another watched video's title, in another case, is refused. */
    @Test
    fun renameToAnotherWatchedTitleIsRefused() {
        // Sets the static SDK_INT to 29 before the activity is built, so the rename path for that
        // level is the one exercised.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        val activity = Robolectric.buildActivity(WatchListActivity::class.java).setup().get()
        sheet(activity, 1, R.id.layRename)
        // "BIRTHDAY" differs from the title "Birthday" only in case.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.etFileName_rename).text = "BIRTHDAY"
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnEditName_rename).performClick()

        // The refusal shows as text in the rename dialog's error view.
        assertEquals(activity.getString(R.string.rename_video_title),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvPermissionError).text.toString())
    }
}
