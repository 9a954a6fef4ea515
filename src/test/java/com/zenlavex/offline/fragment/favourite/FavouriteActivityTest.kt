/*
 * Robolectric tests for the favourites screen, which lists FilesModel records saved with
 * isfavourite set to "true". The first test seeds two such records and then drives search,
 * playback and removal. After each change it lays out the list so view holders exist for clicks
 * and counts. The second test starts with no favourites and checks that the empty text replaces
 * the list.
 */
package com.zenlavex.offline.fragment.favourite

import android.os.Looper.getMainLooper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.options.PlaybackConstants
import com.orm.SugarRecord
import com.zenlavex.offline.R
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.ui.player.VideoPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FavouriteActivityTest {

    /**
     * The flag is stored as the string "true", and save() writes the record through Sugar ORM so
     * the activity finds it on creation.
     */
    private fun favourite(name: String) = FilesModel().apply {
        displayName = name
        videoUri = "content://media/external/video/media/1"
        storagePath = "/storage/emulated/0/Movies/$name"
        isfavourite = "true"
        save()
    }

    @Test
    fun favouritesAreListedFilteredPlayedAndRemoved() {
        favourite("alpha.mp4")
        favourite("beta.mp4")
        val activity = Robolectric.buildActivity(FavouriteActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvList_favourite)
        // Runs pending main-thread work, then measures and lays out the list at 1080 by 1920.
        // Without this, the filtered adapter has no bound view holders to click.
        fun layout() {
            shadowOf(getMainLooper()).idle()
            list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
        }
        assertEquals(2, list.adapter!!.itemCount)

        activity.findViewById<View>(R.id.iv_search_toolbar).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.linEditText).visibility)
        // The uppercase "BET" still matches "beta.mp4", so the filter ignores case and leaves one
        // item.
        activity.findViewById<EditText>(R.id.editTextSearch).setText("BET")
        layout()
        assertEquals(1, list.adapter!!.itemCount)

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(VideoPlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The click fills the shared playlist and points its current index at the tapped
        // favourite.
        assertEquals("beta.mp4", PlaybackConstants.playlist[PlaybackConstants.currentIndex].displayName)

        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imgfav_item).performClick()
        // Removal needs the confirm button in the dialog that the heart icon opens.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_remove_btn_unfav).performClick()
        layout()
        // Only alpha is still flagged in the database, and the filtered list drops beta as well.
        assertEquals(listOf("alpha.mp4"), SugarRecord.find(FilesModel::class.java, "isfavourite = ?", "true").map { it.displayName })
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun withNoFavouritesTheEmptyTextShows() {
        val activity = Robolectric.buildActivity(FavouriteActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_no_favourites).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rvList_favourite).visibility)
    }
}
