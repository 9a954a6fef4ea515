/*
 * Shows the settings screen: it sets up the host toolbar, shows the stored theme and opens the
 * rate, about and help screens. The fragment is itself the click listener for the four rows, which
 * bindViews wires once onCreateView has inflated the layout. The theme dialog keeps the pending
 * choice in themeName; OK stores it under THEME_SETTING, updates the label and sets AppCompat's
 * night mode, while cancel just closes the dialog. The host activity must be a MainActivityNew,
 * since every toolbar access casts it.
 */
package theme.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import app.home.HomeFragment
import app.ui.BaseFragment
import com.google.android.material.textview.MaterialTextView
import com.zenlavex.offline.MainActivityNew
import com.zenlavex.offline.R
import com.zenlavex.offline.fragment.aboutus.AboutUsActivity
import com.zenlavex.offline.fragment.helpandsupport.HelpSupportActivity
import com.zenlavex.offline.fragment.rateus.RateUsActivity

class SettingFragment : BaseFragment(), View.OnClickListener {

    private var themeLayout: LinearLayout? = null
    private var rateUsLayout: LinearLayout? = null
    private var aboutUsLayout: LinearLayout? = null
    private var helpSupportLayout: LinearLayout? = null
    /**
     * Label showing the current theme; written by bindViews and by the dialog's OK handler.
     */
    private var themeNameView: TextView? = null
    /**
     * Choice made in the dialog: "light", "dark" or "system", or empty while none is stored. Each
     * opening of the dialog starts it from the stored setting.
     */
    private var themeName = ""

    /**
     * Looks up the rows and the label, then fills the label and themeName from the stored
     * THEME_SETTING; any other stored value leaves both unchanged. Clicks reach onClick only
     * through the listeners set at the end.
     */
    @SuppressLint("SetTextI18n")
    private fun bindViews(view: View) {
        themeLayout = view.findViewById(R.id.llThemeView)
        rateUsLayout = view.findViewById(R.id.llRateUs)
        aboutUsLayout = view.findViewById(R.id.llAboutUs)
        helpSupportLayout = view.findViewById(R.id.llHelpSupport)
        val privateFileLayout = view.findViewById<LinearLayout>(R.id.llPrivateFile)
        themeNameView = view.findViewById(R.id.tvThemeName)

        updateMenuItems()

        when (sharedPref.getString("THEME_SETTING")) {
            "light" -> {
                themeNameView!!.text = resources.getString(R.string.light)
                themeName = "light"
            }
            "dark" -> {
                themeNameView!!.text = resources.getString(R.string.dark)
                themeName = "dark"
            }
            "system" -> {
                themeNameView!!.text = resources.getString(R.string.system_default)
                themeName = "system"
            }
        }

        themeLayout!!.setOnClickListener(this)
        rateUsLayout!!.setOnClickListener(this)
        aboutUsLayout!!.setOnClickListener(this)
        helpSupportLayout!!.setOnClickListener(this)
    }

    /**
     * Builds a new untitled dialog on each call, full width and as tall as its content, over a
     * transparent window background.
     */
    private fun showThemeDialog() {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_theme)
        dialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        val radioGroup = dialog.findViewById<RadioGroup>(R.id.radioGroup_them)
        val okView = dialog.findViewById<MaterialTextView>(R.id.textView_ok_them)
        val cancelView = dialog.findViewById<MaterialTextView>(R.id.textView_cancel_them)

        // set default theme to view
        themeName = sharedPref.getString("THEME_SETTING")
        // Preselection goes by child position, so the layout must order its buttons system, light,
        // dark; for example "dark" checks child 2.
        when (themeName) {
            "light" -> radioGroup.check(radioGroup.getChildAt(1).id)
            "dark" -> radioGroup.check(radioGroup.getChildAt(2).id)
            "system" -> radioGroup.check(radioGroup.getChildAt(0).id)
        }

        // Maps by button id, not position; -1, sent when the group is cleared, keeps the previous
        // choice, as does any other id.
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId > -1) {
                when (checkedId) {
                    R.id.radioButton_light_them -> themeName = "light"
                    R.id.radioButton_dark_them -> themeName = "dark"
                    R.id.radioButton_system_them -> themeName = "system"
                }
            }
        }

        okView.setOnClickListener {
            // Only a changed choice is stored and applied; pressing OK on the stored value just
            // closes the dialog without touching night mode.
            if (sharedPref.getString("THEME_SETTING") != themeName) {
                sharedPref.putString("THEME_SETTING", themeName)
                // Reads back the value just written so the label and the night mode both follow
                // what is stored.
                when (sharedPref.getString("THEME_SETTING")) {
                    "light" -> {
                        themeNameView!!.text = resources.getString(R.string.light)
                    }
                    "dark" -> {
                        themeNameView!!.text = resources.getString(R.string.dark)
                    }
                    "system" -> {
                        themeNameView!!.text = resources.getString(R.string.system_default)
                    }
                }
                // 1 = light, 2 = dark; "system" uses mode 3 up to API 28 and -1 above
                when (sharedPref.getString("THEME_SETTING")) {
                    "light" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    "dark" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    "system" -> {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
                        } else {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                        }
                    }
                }
                dialog.dismiss()
            } else dialog.dismiss()
        }

        cancelView.setOnClickListener(DismissClickListener(dialog))

        dialog.show()
    }

    /**
     * Sets the host toolbar for this screen: title set, only the back view shown among the toolbar
     * items, bottom navigation visible. Of the two listeners set on the back view, the lambda set
     * last is the one kept, so back shows a new HomeFragment tagged HOME and marks bottom
     * navigation item 0 active.
     */
    fun updateMenuItems() {

        (activity as MainActivityNew).ToolbarHolder().titleHolder.text = resources.getString(R.string.menu_theme)
        (activity as MainActivityNew).ToolbarHolder().searchHolder.visibility = View.GONE
        (activity as MainActivityNew).ToolbarHolder().menuHolder.visibility = View.GONE
        (activity as MainActivityNew).ToolbarHolder().optionHolder.visibility = View.GONE
        (activity as MainActivityNew).ToolbarHolder().backPress.visibility = View.VISIBLE
        (activity as MainActivityNew).ToolbarHolder().streamHolder.visibility = View.GONE
        (activity as MainActivityNew).ToolbarHolder().streamVideo.visibility = View.GONE
        (activity as MainActivityNew).bottomNavigation.visibility = View.VISIBLE
        (activity as MainActivityNew).ToolbarHolder().backPress.setOnClickListener(this)

        (activity as MainActivityNew).ToolbarHolder().backPress.setOnClickListener {
            (activity as MainActivityNew).showFragment(HomeFragment(), "HOME")
            (activity as MainActivityNew).bottomNavigation.setCurrentActiveItem(0)
        }

    }

    /**
     * Hides the soft keyboard for this fragment's window; requireView needs the view that
     * onCreateView returned.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val imm = requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = requireView()
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Dispatches by view id; a null view throws here. The three row branches start their activity
     * with no transition animation.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.iv_back_toolbar -> (activity as MainActivityNew).onBackPressed()
            R.id.llThemeView -> {
                showThemeDialog()
            }
            R.id.llRateUs -> {
                startActivity(Intent(requireContext(), RateUsActivity::class.java))
                requireActivity().overridePendingTransition(0, 0)
            }
            R.id.llAboutUs -> {
                startActivity(Intent(requireContext(), AboutUsActivity::class.java))
                requireActivity().overridePendingTransition(0, 0)
            }
            R.id.llHelpSupport -> {
                startActivity(Intent(requireContext(), HelpSupportActivity::class.java))
                requireActivity().overridePendingTransition(0, 0)
            }
        }
    }

    /**
     * Inflates without attaching to the container, since the fragment manager adds the returned
     * view, and binds it before returning.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_setting, container, false)
        bindViews(view)
        return view
    }

    /**
     * Closes the dialog it was built for; used by the cancel view.
     */
    private class DismissClickListener(private val dialog: Dialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }
}
