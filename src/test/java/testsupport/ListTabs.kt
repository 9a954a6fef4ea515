package testsupport

import android.os.Looper.getMainLooper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.options.VideoFileManager
import com.zenlavex.offline.MainActivityNew
import com.zenlavex.offline.model.FilesModel
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The watch-list and favourites tabs of MainActivityNew, over videos of the media-store stand-in. */
object ListTabs {

    /** The videos of the stand-in as Home lists them, by display name. */
    fun video(name: String): FilesModel =
        VideoFileManager(RuntimeEnvironment.getApplication()).getVideoList("", false, "")
            .first { it.displayName == name }

    /** A copy of the video saved with the given flag, as the player ("iswatched") or the options sheet ("isfavourite") saves it. */
    fun save(name: String, flag: String) {
        val v = video(name)
        FilesModel().apply {
            id = v.id; newId = v.id; displayName = v.displayName; title = v.title; size = v.size
            date = v.date; duration = v.duration; bucketName = v.bucketName; width = v.width
            height = v.height; resolution = v.resolution; videoUri = v.videoUri; storagePath = v.storagePath
            if (flag == "iswatched") iswatched = "true" else isfavourite = "true"
        }.save()
    }

    /** Opens MainActivityNew and taps the bottom-bar item; returns the fragment shown under tag. */
    fun <F : Fragment> open(itemId: Int, tag: String): Pair<MainActivityNew, F> {
        val activity = Robolectric.buildActivity(MainActivityNew::class.java).setup().get()
        idle()
        activity.findViewById<View>(itemId).performClick()
        idle()
        @Suppress("UNCHECKED_CAST")
        return activity to activity.supportFragmentManager.findFragmentByTag(tag) as F
    }

    fun idle() = shadowOf(getMainLooper()).idle()

    /** Runs the main looper until check holds (a list filter publishes from its own thread). */
    fun waitFor(check: () -> Boolean) {
        repeat(300) {
            idle()
            if (check()) return
            Thread.sleep(10)
        }
        assertTrue(check())
    }

    /** The row views' text under id, in list order. */
    fun rows(list: RecyclerView, id: Int): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<android.widget.TextView>(id).text.toString()
        }
    }

    fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView
}
