package start

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenlavex.offline.ui.splash.SplashActivity
import mediastore.FolderMediaStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The app's start, with Robolectric as the host (run by the README's start command, not by the
 * tests): the media-store stand-in serves the videos of the folder given as -Dvideos, storage is
 * granted as a user tapping Allow would (unless -Drefuse=true), SplashActivity is launched as
 * Android launches a launcher activity, its logo animation runs to its end, and the activity it
 * starts is followed (refused, the user taps Deny). Each screen's and open dialog's visible texts are printed and a PNG of it is written under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        FolderMediaStore.root = File(System.getProperty("videos") ?: error("Give the videos' folder: -Dvideos=<folder>"))
        Robolectric.buildContentProvider(FolderMediaStore::class.java).create(MediaStore.AUTHORITY)
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("refuse") != "true") {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        show(splash)
        var next: Intent? = null
        for (step in 1..300) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            next = shadowOf(splash).nextStartedActivity ?: continue
            break
        }
        next ?: error("Splash started no activity")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(type, next).setup().get()
        // Refused: the user taps Deny on the system's permission request.
        shadowOf(screen).lastRequestedPermission?.let {
            screen.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        show(screen)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog -> show(screen, dialog.window!!.decorView, "dialog") }
    }

    private fun show(activity: Activity, root: View = activity.window.decorView, part: String = "") {
        val lines = mutableListOf("== ${activity.javaClass.simpleName} $part")
        fun texts(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) lines += "  " + view.text.toString().replace('\n', ' ')
            if (view is ViewGroup) (0 until view.childCount).forEach { texts(view.getChildAt(it)) }
        }
        texts(root)
        println(lines.joinToString("\n"))
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-${activity.javaClass.simpleName}${if (part.isEmpty()) "" else "-$part"}.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (picture: $png)")
    }
}
