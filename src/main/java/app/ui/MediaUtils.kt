/*
 * Holds density conversions based on the system display metrics, clock-style duration formatting,
 * and a TV-box check read from a boolean resource.
 */
package app.ui

import android.content.Context
import android.content.res.Resources
import com.zenlavex.offline.R
import kotlin.math.abs

object MediaUtils {

    val Int.dp: Int
        get() = (this * Resources.getSystem().displayMetrics.density).toInt()
    fun pxToDp(px: Float): Float {
        return px / Resources.getSystem().displayMetrics.density
    }

    fun formatTime(millis: Long): String {
        // The sign is dropped, so 3,723,000 ms gives "1:02:03" and -65,000 ms gives "01:05".
        val seconds = abs(millis.toInt() / 1000)
        val minutes = seconds % 3600 / 60
        val hours = seconds / 3600
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
        } else {
            return String.format("%02d:%02d", minutes, seconds % 60)
        }
    }

    fun formatSignedTime(millis: Long): String {
        var format = ""
        // A sign is added only for at least one whole second, so -500 ms gives "00:00".
        if (millis <= -1 * 1000 || millis >= 1000) {
            format = if (millis < 0) {
                "\u2212" // U+2212 MINUS SIGN, not hyphen-minus
            } else {
                "+"
            }
        }
        return "$format${formatTime(millis)}"
    }

    fun isTvBox(context: Context): Boolean {
        return context.resources.getBoolean(R.bool.tv_box)
    }

}
