/*
 * Robolectric tests for the settings screen's theme dialog and its links to other screens. open()
 * saves a theme under "THEME_SETTING" before the activity is built. The tests then check the
 * label, the checked radio button, and what OK and Cancel do to the saved value and the default
 * night mode. Night mode is process-wide, so it is reset after every test.
 */
package com.zenlavex.offline.fragment.setting

import android.app.Dialog
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import app.options.PrefsHelper
import com.zenlavex.offline.R
import com.zenlavex.offline.fragment.aboutus.AboutUsActivity
import com.zenlavex.offline.fragment.helpandsupport.HelpSupportActivity
import com.zenlavex.offline.fragment.rateus.RateUsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingActivityNewTest {

    /**
     * The default night mode is static state; it is reset to follow-system so one test's choice
     * does not leak into the next.
     */
    @After
    fun resetNightMode() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    /**
     * The preference is written before the activity is built so it is read when the screen starts.
     */
    private fun open(savedTheme: String): SettingActivityNew {
        PrefsHelper(RuntimeEnvironment.getApplication()).putString("THEME_SETTING", savedTheme)
        return Robolectric.buildActivity(SettingActivityNew::class.java).setup().get()
    }

    /**
     * Opens the theme dialog from its row and returns the newest dialog.
     */
    private fun themeDialog(activity: SettingActivityNew): Dialog {
        activity.findViewById<View>(R.id.llThemeView).performClick()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * The theme name shown on the settings row.
     */
    private fun label(activity: SettingActivityNew) = activity.findViewById<TextView>(R.id.tvThemeName).text.toString()

    @Test
    fun themeDialogShowsTheSavedChoice() {
        val activity = open("light")
        assertEquals(activity.getString(R.string.light), label(activity))
        val group = themeDialog(activity).findViewById<RadioGroup>(R.id.radioGroup_them)
        // The dialog opens with the saved theme already checked.
        assertEquals(R.id.radioButton_light_them, group.checkedRadioButtonId)
    }

    @Test
    fun okSavesTheNewChoiceAndAppliesItsNightModeAndLabel() {
        val activity = open("light")
        val dialog = themeDialog(activity)
        // Only choosing dark is not enough; the change takes effect on OK.
        dialog.findViewById<View>(R.id.radioButton_dark_them).performClick()
        dialog.findViewById<View>(R.id.textView_ok_them).performClick()

        assertEquals("dark", PrefsHelper(activity).getString("THEME_SETTING"))
        // OK also applies the matching night mode at once.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(activity.getString(R.string.dark), label(activity))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun cancelChangesNothing() {
        val activity = open("light")
        // The mode is captured before the dialog so Cancel can be shown to leave it unchanged.
        val nightMode = AppCompatDelegate.getDefaultNightMode()
        val dialog = themeDialog(activity)
        dialog.findViewById<View>(R.id.radioButton_dark_them).performClick()
        dialog.findViewById<View>(R.id.textView_cancel_them).performClick()

        assertFalse(dialog.isShowing)
        assertEquals("light", PrefsHelper(activity).getString("THEME_SETTING"))
        assertEquals(nightMode, AppCompatDelegate.getDefaultNightMode())
        assertEquals(activity.getString(R.string.light), label(activity))
    }

    @Test
    fun opensRateUsAboutUsAndHelp() {
        // "system" is used only because this test does not look at the theme.
        val activity = open("system")
        mapOf(
            R.id.llRateUs to RateUsActivity::class.java,
            R.id.llAboutUs to AboutUsActivity::class.java,
            R.id.llHelpSupport to HelpSupportActivity::class.java
        ).forEach { (row, screen) ->
            activity.findViewById<View>(row).performClick()
            // Each click starts one activity, and nextStartedActivity takes them off in click
            // order, so each row is matched to its own screen.
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }
}
