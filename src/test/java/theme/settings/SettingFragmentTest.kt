/*
 * Robolectric tests of the settings tab, covering three flows: the theme dialog's choice surviving
 * into a fresh SplashActivity start, the Rate us, About us and Help rows each starting their
 * screen, and a cancelled dialog choice not affecting a later OK. Each test first calls
 * Videos.folder() with no paths, which registers an empty folder as the media store and grants
 * storage permissions before the tab opens. The default night mode is static, process-wide
 * AppCompatDelegate state, so the tests assert on it and reset it after each run.
 */
package theme.settings

import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import com.zenlavex.offline.R
import com.zenlavex.offline.fragment.aboutus.AboutUsActivity
import com.zenlavex.offline.fragment.helpandsupport.HelpSupportActivity
import com.zenlavex.offline.fragment.rateus.RateUsActivity
import com.zenlavex.offline.ui.splash.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.ListTabs
import testsupport.Videos

@RunWith(RobolectricTestRunner::class)
class SettingFragmentTest {

    /**
     * Without this reset, dark mode set by one test would still be in force when the next test
     * starts.
     */
    @After
    fun resetNightMode() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    /** The theme chosen in the settings tab is what the splash screen applies at the next start. */
    @Test
    fun themeChosenInTheSettingsTabIsAppliedBySplashAtTheNextStart() {
        Videos.folder()
        val (_, fragment) = ListTabs.open<SettingFragment>(R.id.settingFragment, "SETTING")
        fragment.requireView().findViewById<View>(R.id.llThemeView).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.radioButton_dark_them).performClick()
        dialog.findViewById<View>(R.id.textView_ok_them).performClick()
        ListTabs.idle()

        // A new process starts with the default night mode; only the saved preference carries the choice.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // setup() drives create, start and resume, so the assertion below holds only if the splash
        // screen reads the saved theme and sets the night mode while starting.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        ListTabs.idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun theSettingsTabOpensRateUsAboutUsAndHelp() {
        Videos.folder()
        val (activity, fragment) = ListTabs.open<SettingFragment>(R.id.settingFragment, "SETTING")
        // nextStartedActivity removes the intent it returns from Robolectric's queue, so each pass
        // checks only the screen started by that row's click.
        for ((row, screen) in listOf(R.id.llRateUs to RateUsActivity::class, R.id.llAboutUs to AboutUsActivity::class, R.id.llHelpSupport to HelpSupportActivity::class)) {
            fragment.requireView().findViewById<View>(row).performClick()
            assertEquals(screen.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    /** A choice dropped by Cancel is not what OK stores and applies at the next opening. */
    @Test
    fun okAfterACancelledChoiceKeepsTheShownTheme() {
        Videos.folder()
        val (_, fragment) = ListTabs.open<SettingFragment>(R.id.settingFragment, "SETTING")
        // The rounds are: Light then OK, which stores light; Dark then Cancel; then OK with no
        // pick (null). Light is expected afterwards, so the reopened dialog must show the stored
        // light choice rather than the cancelled dark one.
        for ((pick, button) in listOf(R.id.radioButton_light_them to R.id.textView_ok_them, R.id.radioButton_dark_them to R.id.textView_cancel_them, null to R.id.textView_ok_them)) {
            fragment.requireView().findViewById<View>(R.id.llThemeView).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            if (pick != null) dialog.findViewById<View>(pick).performClick()
            dialog.findViewById<View>(button).performClick()
            ListTabs.idle()
        }
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }
}
