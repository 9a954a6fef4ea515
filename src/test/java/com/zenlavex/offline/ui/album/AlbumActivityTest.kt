/*
 * Tests AlbumActivity opened for one folder. open() builds the intent with the folder's bucket id
 * and name, the list loads on a worker thread, and laidOut() waits for the adapter and lays the
 * list out on a phone-sized screen so rows can be read and clicked. Checks cover which files are
 * listed, the toolbar and count text, the grid switch and sharing through a row's options sheet.
 */
package com.zenlavex.offline.ui.album

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlavex.offline.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.Videos
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AlbumActivityTest {

    @Test
    fun albumListsOnlyItsFoldersVideosAsListOrGrid() {
        // Three videos, two in Movies; gamma in Clips must not appear.
        val activity = open(Videos.folder("Movies/alpha.mp4", "Movies/beta.mp4", "Clips/gamma.mp4"))
        val list = activity.findViewById<RecyclerView>(R.id.rvList)

        fun names(): Set<String> {
            laidOut(list)
            return (0 until list.adapter!!.itemCount).map {
                list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvVideoName).text.toString()
            }.toSet()
        }

        assertEquals(setOf("alpha.mp4", "beta.mp4"), names())
        assertEquals("Movies", activity.findViewById<TextView>(R.id.tv_text_toolbar).text.toString())
        // The view-mode text begins with the count, 2 here.
        assertTrue(activity.findViewById<TextView>(R.id.tvViewMode).text.startsWith("2 "))

        // The grid toggle switches to a two-column grid and keeps the same files.
        activity.findViewById<View>(R.id.relGridView).performClick()
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)
        assertEquals(setOf("alpha.mp4", "beta.mp4"), names())
    }

    @Test
    fun shareSendsTheVideosContentUriWithReadAccess() {
        val activity = open(Videos.folder("Movies/alpha.mp4"))
        val list = activity.findViewById<RecyclerView>(R.id.rvList)
        laidOut(list)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imgOption).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.layShare).performClick()
        // Checks the shared send intent for alpha.mp4.
        Videos.sharedVideo(activity, "alpha.mp4")
    }

    /** Opens the album of the Movies folder under root. */
    private fun open(root: File): AlbumActivity {
        // The bucket id is the hash code of the folder's lower-cased absolute path as text; the
        // test expects exactly Movies' files for this id.
        val bucketId = File(root, "Movies").absolutePath.lowercase().hashCode().toString()
        val intent = Intent().setClassName("com.zenlavex.offline", AlbumActivity::class.java.name)
            .putExtra("bucketId", bucketId).putExtra("bucketName", "Movies")
        return Robolectric.buildActivity(AlbumActivity::class.java, intent).setup().get()
    }

    /** Waits for the list loaded on the worker thread, then lays it out on a phone screen. */
    private fun laidOut(list: RecyclerView) {
        // Up to 500 polls 10 ms apart, idling so the worker's posted result can set the adapter.
        for (i in 0 until 500) {
            shadowOf(getMainLooper()).idle()
            if (list.adapter != null) break
            Thread.sleep(10)
        }
        // Exact measure and layout bind the rows, so view holders exist for each position.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
    }
}
