/*
 * Shows the settings screen, labels the saved theme choice and sends taps on its rows to a theme
 * dialog, a placeholder toast or other screens. initViews binds the views and then calls
 * initToolbarAndTheme, which sets up the toolbar, reads the "THEME_SETTING" preference into
 * themeSetting and the label, and registers this activity as the click listener for the rows and
 * the back button. onClick branches on the view id. In the theme dialog the radio group changes
 * only themeSetting; OK saves it, applies the night mode and starts MainActivityNew, but only when
 * the value changed.
 */
package com.zenlavex.offline.fragment.setting

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import app.ui.BaseActivity
import com.gauravk.bubblenavigation.BubbleNavigationLinearView
import com.google.android.material.textview.MaterialTextView
import com.zenlavex.offline.MainActivityNew
import com.zenlavex.offline.R
import com.zenlavex.offline.fragment.aboutus.AboutUsActivity
import com.zenlavex.offline.fragment.helpandsupport.HelpSupportActivity
import com.zenlavex.offline.fragment.home.HomeActivityNew
import com.zenlavex.offline.fragment.rateus.RateUsActivity

class SettingActivityNew : BaseActivity(), View.OnClickListener {

    /**
     * Holds the theme key picked but not yet saved. It starts empty and is only ever set to
     * "system", "light" or "dark".
     */
    private var themeSetting = ""
    private lateinit var themeNameText : TextView
    private lateinit var rateUsLayout : LinearLayout
    private lateinit var aboutUsLayout : LinearLayout
    private lateinit var helpSupportLayout : LinearLayout
    private lateinit var privateFilesLayout : LinearLayout
    private lateinit var themeLayout : LinearLayout
    /**
     * Public and lateinit, so reading it before initViews has run throws.
     */
    lateinit var bottomNavigation: BubbleNavigationLinearView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must come first, because initViews looks up its views in this layout.
        setContentView(R.layout.activity_setting_new)
        initNavigation(this)
        selectNavItem(3)
        initViews()
    }


    private fun initViews() {
        themeLayout = findViewById(R.id.llThemeView)
        rateUsLayout = findViewById(R.id.llRateUs)
        aboutUsLayout = findViewById(R.id.llAboutUs)
        helpSupportLayout = findViewById(R.id.llHelpSupport)
        privateFilesLayout = findViewById(R.id.llPrivateFile)
        themeNameText = findViewById(R.id.tvThemeName)
        bottomNavigation = findViewById(R.id.bottom_navigation_view_linear)
        bottomNavigation.getCurrentActiveItemPosition()



        // Must run after the lookups above, since it writes themeNameText; calling it earlier
        // would throw an uninitialized lateinit error.
        initToolbarAndTheme()
    }


    private fun initToolbarAndTheme() {
        val toolbarTextView = findViewById<View>(R.id.tv_text_toolbar) as MaterialTextView
        val backButton = findViewById<View>(R.id.iv_back_toolbar) as ImageView

        toolbarTextView.text = resources.getString(R.string.menu_theme)
        backButton.visibility = View.VISIBLE
        backButton.setOnClickListener(this)

        // Seeds themeSetting from the saved key, so OK in the dialog compares against the current
        // choice. For any other stored value the layout's label stays as it is and themeSetting
        // stays empty.
        when (sharedPref.getString("THEME_SETTING")) {
            "system" -> {
                themeNameText.text = resources.getString(R.string.system_default)
                themeSetting = "system"
            }
            "light" -> {
                themeNameText.text = resources.getString(R.string.light)
                themeSetting = "light"
            }
            "dark" -> {
                themeNameText.text = resources.getString(R.string.dark)
                themeSetting = "dark"
            }
        }

        // The five rows and the back button all share this activity's onClick.
        themeLayout.setOnClickListener(this)
        privateFilesLayout.setOnClickListener(this)
        rateUsLayout.setOnClickListener(this)
        aboutUsLayout.setOnClickListener(this)
        helpSupportLayout.setOnClickListener(this)
    }

    @SuppressLint("WrongConstant")
    private fun showThemeDialog() {
        // custom dialog
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_theme)

        // The "!!" throws if the dialog has no window. The dialog is made full width with content
        // height on a transparent background.
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)


        val themeRadioGroup = dialog.findViewById<RadioGroup>(R.id.radioGroup_them)
        val okButton = dialog.findViewById<MaterialTextView>(R.id.textView_ok_them)
        val cancelButton = dialog.findViewById<MaterialTextView>(R.id.textView_cancel_them)

        // Preselects by child position 0, 1 or 2, so the children in dialog_theme must be in the
        // order system, light, dark.
        when (sharedPref.getString("THEME_SETTING")) {
            "system" -> {
                themeRadioGroup.check(themeRadioGroup.getChildAt(0).id)
            }
            "light" -> {
                themeRadioGroup.check(themeRadioGroup.getChildAt(1).id)
            }
            "dark" -> {
                themeRadioGroup.check(themeRadioGroup.getChildAt(2).id)
            }
        }

        // This listener is set after the preselection above, so that check does not fire it. A
        // value of -1 means the group was cleared and is ignored; nothing is saved until OK.
        themeRadioGroup.setOnCheckedChangeListener { _, i ->
            if (i > -1) {
                when(i){
                    R.id.radioButton_system_them -> themeSetting = "system"
                    R.id.radioButton_light_them -> themeSetting = "light"
                    R.id.radioButton_dark_them -> themeSetting = "dark"
                }
            }
        }

        okButton.setOnClickListener {
            // An unchanged choice just closes the dialog. For example, if "dark" is saved and
            // "light" is picked, the key becomes "light", the label shows the light string,
            // MODE_NIGHT_NO is applied and MainActivityNew starts.
            if (sharedPref.getString("THEME_SETTING") != themeSetting){
                sharedPref.putString("THEME_SETTING", themeSetting)
                when (sharedPref.getString("THEME_SETTING")) {
                    "system" -> {
                        themeNameText.text = resources.getString(R.string.system_default)
                    }
                    "light" -> {
                        themeNameText.text = resources.getString(R.string.light)
                    }
                    "dark" -> {
                        themeNameText.text = resources.getString(R.string.dark)
                    }
                }

                when (sharedPref.getString("THEME_SETTING")) {
                    "system" -> {
                        // On API 28 and below "system" maps to the battery-saver-driven mode;
                        // newer versions follow the system setting.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
                        else
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    }
                    "light" -> {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                    "dark" -> {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    }
                }
                dialog.dismiss()
                // The night mode is already applied at this point; this activity itself is not
                // finished.
                startActivity(Intent(this, MainActivityNew::class.java))
            }else{
                dialog.dismiss()
            }
        }

        cancelButton.setOnClickListener(DismissDialogListener(dialog))

        dialog.show()
    }

    /**
     * Dispatches on the id of the tapped view; ids with no branch do nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {

            R.id.llThemeView -> {
                showThemeDialog()
            }
            R.id.llPrivateFile -> {
                // The private files row has no screen and only shows a toast.
                Toast.makeText(this, "Private Files Coming Soon", Toast.LENGTH_SHORT).show()
            }

             R.id.llRateUs -> {
                startActivity(Intent(this,RateUsActivity::class.java))
                // Passing 0,0 right after startActivity turns off the transition animation.
                overridePendingTransition(0,0)
            }
            R.id.llAboutUs -> {
                startActivity(Intent(this,AboutUsActivity::class.java))
                overridePendingTransition(0,0)
            }

            R.id.llHelpSupport -> {
                startActivity(Intent(this,HelpSupportActivity::class.java))
                overridePendingTransition(0,0)
            }
            R.id.iv_back_toolbar -> {
                // The back button opens HomeActivityNew as a new start instead of finishing this
                // activity.
                startActivity(Intent(this, HomeActivityNew::class.java))
                overridePendingTransition(0,0)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Also turns off the animation whenever this activity pauses, for example when one of the
        // screens above opens.
        overridePendingTransition(0,0)
    }
}
