/*
 * A theme settings screen that shows the stored THEME_SETTING ("system", "dark" or "light") as a
 * label. Tapping the theme row opens a dialog of radio buttons preset from that value. OK writes
 * the chosen value, updates the label, applies the matching AppCompat night mode and recreates the
 * activity. themeSetting carries the pending choice from the radio group to the OK handler. Cancel
 * only dismisses the dialog.
 */
package com.zenlavex.offline.fragment.setting

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import app.ui.BaseActivity
import com.google.android.material.textview.MaterialTextView
import com.zenlavex.offline.R
import androidx.appcompat.app.AppCompatDelegate
import app.options.PlaybackConstants

public class SettingActivity : BaseActivity(), View.OnClickListener {
  private lateinit var ivBack: ImageView

  private lateinit var ivSearch: ImageView

  private lateinit var tvTitle: TextView

  private lateinit var mToolbarStream: ImageView

  private lateinit var mToolbarStreamVideo: ImageView

  private lateinit var mToolbarOption: ImageView

  private var llThemeView: LinearLayout? = null

  private var tvThemeName: TextView? = null

  /**
   * The pending theme choice: seeded from the stored value in initViews and changed by the radio
   * group. Only the OK button saves it. If the stored value matches none of the three cases, it
   * stays empty and the label is left unchanged.
   */
  private var themeSetting: String = ""

  protected override fun onCreate(savedInstanceState: Bundle?): Unit {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_setting)
    initViews()
  }

  private fun initViews(): Unit {
    ivBack = findViewById(R.id.iv_back_toolbar)
    val iv_menu_toolbar: ImageView = findViewById(R.id.iv_menu_toolbar)
    ivSearch = findViewById(R.id.iv_search_toolbar)
    tvTitle = findViewById(R.id.tv_text_toolbar)
    mToolbarStream = findViewById(R.id.iv_stream_toolbar)
    mToolbarStreamVideo = findViewById(R.id.iv_stream_video_toolbar)
    mToolbarOption = findViewById(R.id.iv_option_toolbar)
    llThemeView = findViewById(R.id.llThemeView)
    tvThemeName = findViewById(R.id.tvThemeName)
    // Runs before the preference lookup, so the toolbar is ready whatever value is stored.
    setupToolbar()
    when(sharedPref.getString("THEME_SETTING")) {
      "system" -> {
        tvThemeName!!.setText(getResources().getString(R.string.system_default))
        themeSetting = "system"
      }

      "dark" -> {
        tvThemeName!!.setText(getResources().getString(R.string.dark))
        themeSetting = "dark"
      }

      "light" -> {
        tvThemeName!!.setText(getResources().getString(R.string.light))
        themeSetting = "light"
      }
    }
    // A new dialog is built on every tap.
    llThemeView!!.setOnClickListener {
      showThemeDialog()}
  }

  @SuppressLint(value = ["WrongConstant"])
  private fun showThemeDialog(): Unit {
    val dialog: Dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_theme)
    // Makes the dialog fill the screen width while its height follows its content.
    dialog.getWindow()!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT)
    // A transparent window background lets the layout's own background show without the default
    // frame.
    dialog.getWindow()!!.setBackgroundDrawableResource(android.R.color.transparent)
    val radioGroup: RadioGroup = dialog.findViewById(R.id.radioGroup_them)
    val okButton: MaterialTextView = dialog.findViewById(R.id.textView_ok_them)
    val cancelButton: MaterialTextView = dialog.findViewById(R.id.textView_cancel_them)
    // The preset uses child positions: system is child 0, light is child 1 and dark is child 2.
    // This depends on the order of the radio buttons in dialog_theme, not on their ids.
    when(sharedPref.getString("THEME_SETTING")) {
      "system" -> {
        val childAt: View = radioGroup.getChildAt(0)
        radioGroup.check(childAt.getId())
      }

      "dark" -> {
        val childAt: View = radioGroup.getChildAt(2)
        radioGroup.check(childAt.getId())
      }

      "light" -> {
        val childAt: View = radioGroup.getChildAt(1)
        radioGroup.check(childAt.getId())
      }
    }
    radioGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
      public override fun onCheckedChanged(group: RadioGroup, checkedId: Int): Unit {
        // RadioGroup reports -1 when the selection is cleared; that leaves themeSetting unchanged.
        if (checkedId > -1) {
          when(checkedId) {
            R.id.radioButton_dark_them -> themeSetting = "dark"
            R.id.radioButton_light_them -> themeSetting = "light"
            R.id.radioButton_system_them -> themeSetting = "system"
          }
        }
      }
    })
    okButton.setOnClickListener(object : View.OnClickListener {
      public override fun onClick(v: View?): Unit {
        // The value is saved first and then read back, so the label and night mode follow what was
        // stored.
        sharedPref.putString("THEME_SETTING", themeSetting)
        when(sharedPref.getString("THEME_SETTING")) {
          "system" -> tvThemeName!!.setText(getResources().getString(R.string.system_default))
          "dark" -> tvThemeName!!.setText(getResources().getString(R.string.dark))
          "light" -> tvThemeName!!.setText(getResources().getString(R.string.light))
        }
        when(sharedPref.getString("THEME_SETTING")) {
          "system" -> if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
          } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
          }
          "dark" -> {
            // PlaybackConstants.themeChanged is set only for an explicit dark or light choice, not
            // for "system".
            PlaybackConstants.themeChanged = true
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
          }
          "light" -> {
            PlaybackConstants.themeChanged = true
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
          }
        }
        // The dialog is dismissed before recreating, so it is not attached to the activity being
        // torn down.
        dialog.dismiss()
        this@SettingActivity.recreate()
      }
    })
    // Cancel only closes the dialog. Nothing is written to the preference.
    cancelButton.setOnClickListener(DismissDialogListener(dialog))
    dialog.show()
  }

  private fun setupToolbar(): Unit {
    // Every toolbar action is hidden, the back icon included, so only the title shows.
    tvTitle.setText(getString(R.string.menu_theme))
    ivSearch.setVisibility(View.GONE)
    mToolbarOption.setVisibility(View.GONE)
    mToolbarStream.setVisibility(View.GONE)
    mToolbarStreamVideo.setVisibility(View.GONE)
    ivBack.setVisibility(View.GONE)
    ivBack.setOnClickListener(this)
  }

  public override fun onClick(v: View?): Unit {
    // A null view throws at the !!; only the back icon id is handled.
    when(v!!.id) {
      R.id.iv_back_toolbar -> onBackPressed()
    }
  }
}
