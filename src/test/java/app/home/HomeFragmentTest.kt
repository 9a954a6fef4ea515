/*
 * Robolectric tests of the home tab on a tall 400dp-wide screen. They cover the folder list with
 * counts and sizes, the switch to all files and to a grid, sorting by name and by size, and
 * sharing from a file's options sheet. The tab loads its lists on a worker thread, so each step
 * waits through reloaded for a new adapter before rows reads the laid-out children.
 */
package app.home

import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.FileAdapter
import app.adapter.FolderAdapter
import com.github.clans.fab.FloatingActionMenu
import com.zenlavex.offline.MainActivityNew
import com.zenlavex.offline.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testsupport.ListTabs
import testsupport.Videos
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class HomeFragmentTest {

    /**
     * Set by each test after it builds the activity; reloaded and rows both read it.
     */
    private lateinit var list: RecyclerView

    /** Waits for the list the home tab loads on its worker thread (a new adapter). */
    private fun reloaded(old: RecyclerView.Adapter<*>?): RecyclerView.Adapter<*> {
        // Runs up to 500 rounds of a real 10 ms sleep for the worker thread, each followed by 50
        // ms of main-looper time. A load that never finishes ends the loop after about 5 s of
        // sleeping; a null adapter then fails on !!, and an unchanged adapter is returned as it
        // is.
        for (step in 1..500) {
            Thread.sleep(10)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            // Compares identity, not equality, because a reload shows up as a new adapter object.
            if (list.adapter != null && list.adapter !== old) break
        }
        // The extra looper time lets the new adapter lay out its rows before they are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
        return list.adapter!!
    }

    private fun rows(id: Int) = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<TextView>(id).text.toString()
    }

    /** Home lists the folders with counts and sizes, switches to all files and grid, sorts by name both ways. */
    @Test
    fun foldersFilesGridAndNameSort() {
        val root = Videos.folder("Movies/b.mp4", "Movies/a.mp4", "Clips/c.mp4")
        // Pads each file to an exact byte count: Movies holds 2048 + 1024 = 3072 bytes, shown as 3
        // KB, and Clips holds 1536 bytes, shown as 1.5 KB.
        mapOf("Movies/b.mp4" to 2048, "Movies/a.mp4" to 1024, "Clips/c.mp4" to 1536).forEach { (path, size) ->
            val file = File(root, path)
            file.appendBytes(ByteArray(size - file.length().toInt()))
        }
        val activity = Robolectric.buildActivity(MainActivityNew::class.java).setup().get()
        list = activity.findViewById(R.id.rvList)

        assertTrue(reloaded(null) is FolderAdapter)
        // Folder order is not asserted: the three columns are zipped row by row into a map keyed
        // by folder name.
        assertEquals(
            mapOf("Movies" to "2  Videos 3 KB", "Clips" to "1  Videos 1.5 KB"),
            rows(R.id.tvFolderName).zip(rows(R.id.tvVideoCount).zip(rows(R.id.tvVideoSize)) { n, s -> "$n $s" }).toMap()
        )

        var adapter = list.adapter
        activity.findViewById<View>(R.id.tvViewMode).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            .findViewById<View>(R.id.layAllFiles).performClick()
        adapter = reloaded(adapter)
        assertTrue(adapter is FileAdapter)
        assertEquals(activity.getString(R.string.all_files), activity.findViewById<TextView>(R.id.tvViewMode).text)
        assertEquals(setOf("a.mp4", "b.mp4", "c.mp4"), rows(R.id.tvVideoName).toSet())

        activity.findViewById<View>(R.id.relGridView).performClick()
        adapter = reloaded(adapter)
        assertTrue(adapter is FileAdapter && list.layoutManager is GridLayoutManager)
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)

        // The sort buttons sit in a floating action menu, which is opened without animation before
        // each tap.
        val menu = activity.findViewById<FloatingActionMenu>(R.id.btn_menu)
        menu.open(false)
        activity.findViewById<View>(R.id.fabSortName).performClick()
        adapter = reloaded(adapter)
        val once = rows(R.id.tvVideoName)
        menu.open(false)
        activity.findViewById<View>(R.id.fabSortName).performClick()
        reloaded(adapter)
        val twice = rows(R.id.tvVideoName)
        // The test does not fix which tap gives ascending order; it only requires the two orders
        // to be reverses of each other.
        assertEquals(setOf(listOf("a.mp4", "b.mp4", "c.mp4"), listOf("c.mp4", "b.mp4", "a.mp4")), setOf(once, twice))
    }

    /** Folders sort by their byte totals both ways, whatever unit or digit count their sizes show. */
    @Test
    fun folderSizeSortOrdersByBytes() {
        val root = Videos.folder("Nine/a.mp4", "Ten/b.mp4", "Hundred/c.mp4")
        // Sizes of 9, 10 and 100 KB sort as "10", "100", "9" when compared as text, so only a sort
        // by bytes gives the asserted orders.
        mapOf("Nine/a.mp4" to 9, "Ten/b.mp4" to 10, "Hundred/c.mp4" to 100).forEach { (path, kb) ->
            val file = File(root, path)
            file.appendBytes(ByteArray(kb * 1024 - file.length().toInt()))
        }
        val activity = Robolectric.buildActivity(MainActivityNew::class.java).setup().get()
        list = activity.findViewById(R.id.rvList)
        var adapter = reloaded(null)
        val menu = activity.findViewById<FloatingActionMenu>(R.id.btn_menu)
        val orders = (1..2).map {
            menu.open(false)
            activity.findViewById<View>(R.id.fabSortSize).performClick()
            adapter = reloaded(adapter)
            rows(R.id.tvFolderName)
        }
        assertEquals(listOf(listOf("Hundred", "Ten", "Nine"), listOf("Nine", "Ten", "Hundred")), orders)
    }

    /** Share from a file row's options sheet sends the video's content uri with a read grant. */
    @Test
    fun shareSendsTheContentUriWithReadGrant() {
        Videos.folder("Movies/a.mp4")
        val activity = Robolectric.buildActivity(MainActivityNew::class.java).setup().get()
        list = activity.findViewById(R.id.rvList)
        val folders = reloaded(null)
        activity.findViewById<View>(R.id.tvViewMode).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            .findViewById<View>(R.id.layAllFiles).performClick()
        reloaded(folders)

        // The options button opens a dialog sheet, and idling the main looper lets the sheet
        // appear before it is looked up.
        list.getChildAt(0).findViewById<View>(R.id.imgOption).performClick()
        shadowOf(getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.layShare).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        // The shared uri must equal the video's stored content uri, not a file path.
        assertEquals(ListTabs.video("a.mp4").videoUri, stream.toString())
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
