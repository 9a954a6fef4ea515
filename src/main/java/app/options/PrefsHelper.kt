/*
 * Wraps one private preferences file with typed getters and setters; each setter writes with
 * apply(), so a later read sees the value at once while the disk write happens in the background.
 */
package app.options

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's preferences: unset strings read as "", booleans as false, ints as 0.
 */
class PrefsHelper(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("offline_video_prefs", Context.MODE_PRIVATE)

    /**
     * The elvis keeps the platform's nullable return type away from callers.
     */
    fun getString(key: String): String = prefs.getString(key, "") ?: ""

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun get(key: String): Int = prefs.getInt(key, 0)

    fun put(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }
}
