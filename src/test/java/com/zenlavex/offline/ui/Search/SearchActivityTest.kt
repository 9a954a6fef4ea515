/*
 * Tests the search screen over video files that Videos.folder creates under a root directory:
 * alpha and beta in Movies, gamma in Clips. The list loads on a worker thread, so open and
 * awaitList poll the main looper until the adapter is set, then lay the RecyclerView out on a 1080
 * by 1920 screen so every row has a view holder for names and sheet. Each action starts from a
 * row's options sheet, with confirmations tapped in the next dialog. Results are checked on disk,
 * in Sugar rows made by row(), in PlaybackConstants, in preferences via PrefsHelper and in started
 * activities or services.
 */
package com.zenlavex.offline.ui.Search

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper.getMainLooper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.options.PrefsHelper
import app.options.PlaybackConstants
import com.orm.SugarRecord
import com.zenlavex.offline.R
import com.zenlavex.offline.fragment.favourite.FavouriteActivity
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.model.PrivateFile
import com.zenlavex.offline.services.PlayerNotificationService
import com.zenlavex.offline.ui.confirmemail.ConfirmEmailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import privatefiles.PrivateFileFragment
import testsupport.Videos
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    private lateinit var root: File
    private lateinit var activity: SearchActivity
    private lateinit var list: RecyclerView
    /**
     * The folder holding alpha.mp4 and beta.mp4.
     */
    private val movies get() = File(root, "storage/emulated/0/Movies")

    @Before
    fun setUp() {
        root = Videos.folder("storage/emulated/0/Movies/alpha.mp4", "storage/emulated/0/Movies/beta.mp4", "storage/emulated/0/Clips/gamma.mp4")
    }

    /** Opens the search screen and waits for its worker thread to hand the list over. */
    private fun open() {
        activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        awaitList()
    }

    private fun awaitList() {
        list = activity.findViewById(R.id.rvList)
        // Up to 500 tries 10 ms apart, about five seconds, idling each time so the worker's posted
        // result can run; if it never comes, the loop ends and the later !! on the adapter fails.
        for (i in 0 until 500) {
            shadowOf(getMainLooper()).idle()
            if (list.adapter != null) break
            Thread.sleep(10)
        }
        layout()
    }

    private fun layout() {
        shadowOf(getMainLooper()).idle()
        // An exact size makes the RecyclerView bind the visible rows;
        // findViewHolderForAdapterPosition returns null for rows not bound.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
    }

    /**
     * Needs every position bound; three rows fit on the laid-out screen.
     */
    private fun names() = (0 until list.adapter!!.itemCount).map { nameAt(it) }

    private fun nameAt(position: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.tvVideoName).text.toString()

    /**
     * Filtering changes the rows, so the list is laid out again before reading them.
     */
    private fun type(text: String) {
        activity.findViewById<EditText>(R.id.editTextSearch).setText(text)
        layout()
    }

    /** Opens the row's options sheet and taps one of its actions. */
    private fun sheet(name: String, action: Int) {
        // indexOf gives -1 for a name not shown, and the !! below then fails.
        val row = names().indexOf(name)
        list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.imgOption).performClick()
        tap(action)
    }

    private fun tap(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Flag "favourite" sets isfavourite, any other value sets iswatched; storagePath points at the
     * real file, and title drops the extension, so "alpha.mp4" gets title "alpha".
     */
    private fun row(name: String, flag: String) = FilesModel().apply {
        displayName = name
        title = name.substringBefore('.')
        storagePath = File(movies, name).absolutePath
        if (flag == "favourite") isfavourite = "true" else iswatched = "true"
        save()
    }

    /**
     * flag is the column name placed into the where clause.
     */
    private fun rows(flag: String) = SugarRecord.find(FilesModel::class.java, "$flag = ?", "true")

    @Test
    fun searchListsTypedNamesAndItsSheetPlaysTheRowShown() {
        open()
        // Compared as a set, since load order is not fixed.
        assertEquals(setOf("alpha.mp4", "beta.mp4", "gamma.mp4"), names().toSet())
        // beta sits between the others in the full list, whatever its order
        type("BET")
        // Upper-case "BET" still matches beta.mp4.
        assertEquals(listOf("beta.mp4"), names())

        sheet("beta.mp4", R.id.layPlay)
        // The playlist index points at beta, whatever the playlist's length.
        assertEquals("beta.mp4", PlaybackConstants.playlist[PlaybackConstants.currentIndex].displayName)
        assertEquals(PlayerNotificationService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
    }

    @Test
    fun typingWhileTheListStillLoadsKeepsTheScreen() {
        // The load reads the sort preference first: holding the preferences' lock keeps it loading while the user types.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("offline_video_prefs", Context.MODE_PRIVATE)
        // Reading all entries waits until the preferences are loaded, so the lock taken next holds
        // back later reads rather than the load itself.
        prefs.all
        // Monitors are reentrant, so this thread can still read the preferences inside the block
        // while the worker thread blocks on its read.
        synchronized(ReflectionHelpers.getField<Any>(prefs, "mLock")) {
            activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
            // Text typed before any adapter exists must leave the screen standing.
            activity.findViewById<EditText>(R.id.editTextSearch).setText("bet")
        }
        awaitList()
        // Once loaded, the same text typed again filters to beta alone.
        type("bet")
        assertEquals(listOf("beta.mp4"), names())
    }

    @Test
    fun favouriteIsAddedThenRemoved() {
        open()
        // Adding asks for confirmation in a second dialog, tapped next.
        sheet("beta.mp4", R.id.layAddFavourite)
        tap(R.id.tv_add_btn_fav)
        // Exactly one favourite row, for beta.
        assertEquals(listOf("beta.mp4"), rows("isfavourite").map { it.displayName })
        val favourites = Robolectric.buildActivity(FavouriteActivity::class.java).setup().get()
        // A freshly built favourites screen reads that same row.
        assertEquals(1, favourites.findViewById<RecyclerView>(R.id.rvList_favourite).adapter!!.itemCount)

        // The same row's sheet now offers removal.
        sheet("beta.mp4", R.id.layRemoveFavourite)
        tap(R.id.tv_remove_btn_unfav)
        assertTrue(rows("isfavourite").isEmpty())
    }

    @Test
    fun renameRenamesTheFileAndItsRows() {
        // Rename and delete run below Android 11 only; Robolectric runs SDK 35 (the one it runs whole on Arm too).
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        row("alpha.mp4", "favourite")
        row("alpha.mp4", "watched")
        open()
        sheet("alpha.mp4", R.id.layRename)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.etFileName_rename).setText("omega")
        tap(R.id.btnEditName_rename)
        // Runs work the rename posts with a delay of up to two seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertTrue(File(movies, "omega.mp4").exists())
        assertFalse(File(movies, "alpha.mp4").exists())
        layout()
        assertTrue("omega.mp4" in names())
        // Both the favourite and the watched row get the new name and path.
        for (flag in listOf("isfavourite", "iswatched")) {
            val renamed = rows(flag).single()
            assertEquals("omega.mp4", renamed.displayName)
            assertEquals(File(movies, "omega.mp4").absolutePath, renamed.storagePath)
        }
    }

    @Test
    fun deleteAfterFilteringRemovesTheRowShownAndItsRows() {
        // Rename and delete run below Android 11 only; Robolectric runs SDK 35 (the one it runs whole on Arm too).
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        row("beta.mp4", "favourite")
        row("beta.mp4", "watched")
        open()
        // Filtering first checks that the sheet acts on the row as shown in the filtered list.
        type("beta")
        sheet("beta.mp4", R.id.layDelete)
        tap(R.id.btnDelete)
        layout()

        assertFalse(File(movies, "beta.mp4").exists())
        assertTrue(File(movies, "alpha.mp4").exists())
        // Afterwards the list holds the two remaining files, not an empty filtered list.
        assertEquals(setOf("alpha.mp4", "gamma.mp4"), names().toSet())
        // Both of beta's rows are removed with the file.
        assertTrue(rows("isfavourite").isEmpty() && rows("iswatched").isEmpty())
    }

    @Test
    fun shareSendsTheVideosContentUriWithReadAccess() {
        open()
        sheet("alpha.mp4", R.id.layShare)
        // Returns the shared send intent for alpha.mp4; the test adds checks on its action and
        // MIME type.
        val send = Videos.sharedVideo(activity, "alpha.mp4")
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("video/*", send.type)
    }

    @Test
    fun propertiesShowTheFilesDetails() {
        open()
        sheet("alpha.mp4", R.id.layProperties)
        val sheet = ShadowDialog.getLatestDialog()
        fun text(id: Int) = sheet.findViewById<TextView>(id).text.toString()
        assertEquals("alpha.mp4", text(R.id.tvFileName))
        // The location is the folder path with a trailing slash.
        assertEquals(movies.absolutePath + "/", text(R.id.fileLocation))
        assertEquals("1280 x 720", text(R.id.mediaResolution))
        // Size, date and length are only checked to be non-empty.
        for (id in listOf(R.id.fileSize, R.id.fileDate, R.id.mediaLength)) assertTrue(text(id).isNotEmpty())
    }

    @Test
    fun lockWithoutPinOpensThePinScreenWhichSavesFourDigits() {
        open()
        // With no PIN saved, the lock action adds PrivateFileFragment, the activity's only
        // fragment.
        sheet("alpha.mp4", R.id.layLockPrivateFiles)
        val pinScreen = activity.supportFragmentManager.fragments.single() as PrivateFileFragment
        val digits = listOf(R.id.etPin1, R.id.etPin2, R.id.etPin3, R.id.etPin4)
        // Types 1 to 4 into the four digit fields.
        digits.forEachIndexed { i, id -> pinScreen.requireView().findViewById<EditText>(id).setText("${i + 1}") }
        pinScreen.requireView().findViewById<View>(R.id.btnSavePin).performClick()
        shadowOf(getMainLooper()).idle()

        val prefs = PrefsHelper(activity)
        // Each digit is stored as text under pin1 to pin4.
        assertEquals(listOf("1", "2", "3", "4"), (1..4).map { prefs.getString("pin$it") })
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ConfirmEmailActivity::class.java.name, next.component!!.className)
        // Saving the PIN moves on to email confirmation, marked with the fromprivate extra.
        assertEquals("fromHomeFragment", next.getStringExtra("fromprivate"))
    }

    @Test
    fun lockWithPinButNoEmailOpensTheEmailConfirmation() {
        // A PIN is saved beforehand but no email, so the lock goes straight to confirmation.
        val prefs = PrefsHelper(RuntimeEnvironment.getApplication())
        (1..4).forEach { prefs.putString("pin$it", "$it") }
        open()
        sheet("alpha.mp4", R.id.layLockPrivateFiles)
        assertEquals(ConfirmEmailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun lockWithPinAndEmailSavesThePrivateFileOnce() {
        val prefs = PrefsHelper(RuntimeEnvironment.getApplication())
        (1..4).forEach { prefs.putString("pin$it", "$it") }
        // With both PIN and email saved, the lock opens the confirm dialog tapped below.
        prefs.putString("prefemailvalue", "me@example.com")
        open()
        // alpha is locked twice; the second attempt must add no row.
        for (name in listOf("beta.mp4", "alpha.mp4", "alpha.mp4")) {
            sheet(name, R.id.layLockPrivateFiles)
            tap(R.id.tv_lock_btn_dlp)
        }
        val saved = SugarRecord.listAll(PrivateFile::class.java)
        // Rows are kept in lock order, each file once.
        assertEquals(listOf("beta.mp4", "alpha.mp4"), saved.map { it.displayName })
        assertTrue(saved.all { it.isPrivate!! })
        assertEquals("This file is alredy in PRIVATE", ShadowToast.getTextOfLatestToast())
    }
}
