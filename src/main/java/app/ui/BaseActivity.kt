/*
 * Gives the app's screens a shared base: late-initialized helper fields, with the activity handed
 * to the application's injectActivity in onCreate, plus bottom-bar navigation between four
 * top-level activities and back-press handling. initNavigation must run after a layout containing
 * bottom_navigation_view_linear is set, because it looks the bar up and attaches the listener that
 * later starts the matching activity. The navigationView field it sets is then shared by
 * selectNavItem and that listener. handleBackPress pops fragments or asks for a second press to
 * exit in MainActivityNew, and hides the soft keyboard in every case.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.options.PrefsHelper
import app.options.Validation
import app.options.VideoFileManager
import app.viewmodel.ViewModelFactory
import com.gauravk.bubblenavigation.BubbleNavigationLinearView
import com.gauravk.bubblenavigation.listener.BubbleNavigationChangeListener
import com.zenlavex.offline.MainActivityNew
import com.zenlavex.offline.R
import com.zenlavex.offline.app.SBApp
import com.zenlavex.offline.fragment.favourite.FavouriteActivity
import com.zenlavex.offline.fragment.home.HomeActivityNew
import com.zenlavex.offline.fragment.setting.SettingActivityNew
import com.zenlavex.offline.fragment.watchList.WatchListActivity

open class BaseActivity : AppCompatActivity() {

    /**
     * Reading any of these lateinit fields before they are assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModelFactory: ViewModelFactory
    lateinit var commonUtils: VideoFileManager
    lateinit var sharedPref: PrefsHelper
    lateinit var validation: Validation
    lateinit var navigationView: BubbleNavigationLinearView

    private fun applyNavItemSelection(itemId: Int) {
        // Depends on initNavigation having set navigationView first.
        navigationView.setCurrentActiveItem(itemId)
    }

    /**
     * Set by the first qualifying back press and cleared by a delayed task 2 seconds later; a
     * second press while it is true finishes the activity.
     */
    private var doubleBackToExitPressedOnce = false

    /**
     * The passed context is the one the listener later casts to Activity and compares with each
     * target class, so it must be an Activity.
     */
    fun initNavigation(context: Context) {
        navigationView = findViewById(R.id.bottom_navigation_view_linear)

        navigationView.setNavigationChangeListener(NavigationListener(context))
    }

    /**
     * Programmatically select a nav item.
     */
    fun selectNavItem(itemId: Int) {
        applyNavItemSelection(itemId)
    }

    private inner class NavigationListener(private val context: Context) : BubbleNavigationChangeListener {
            override fun onNavigationChanged(view: View, position: Int) {

                // Navigation runs 300 ms after the selection, on the navigation view's handler.
                navigationView.postDelayed(NavigateRunnable(view), 300)
            }

            private inner class NavigateRunnable(private val view: View) : Runnable {
                override fun run() {
                    // Each branch starts its activity only when the current one is a different
                    // class. CLEAR_TOP with SINGLE_TOP means that if the target is already in the
                    // task, the activities above it are closed and the existing instance receives
                    // the intent instead of a new one being created.
                    when (view.id) {
                        R.id.homeActivity -> {
                            if((context as Activity) !is HomeActivityNew)
                                startActivity(Intent(context, HomeActivityNew::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        }
                        R.id.watchListActivity -> {
                            if((context as Activity) !is WatchListActivity)
                                startActivity(Intent(context, WatchListActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        }
                        R.id.settingActivity -> {
                            if((context as Activity) !is SettingActivityNew)
                                startActivity(Intent(context, SettingActivityNew::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        }
                        R.id.favoritesActivity -> {
                            if((context as Activity) !is FavouriteActivity)
                                startActivity(Intent(context, FavouriteActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        }
                    }
                }
            }
        }

    override fun onBackPressed() {
        // The system back handling runs first; the keyboard is hidden afterwards, only when an
        // input method is active and a view has focus.
        super.onBackPressed()
        // hide soft keyboard
        val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (inputManager.isActive && currentFocus != null) {
            inputManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate runs before the injection call.
        super.onCreate(savedInstanceState)
        (application as SBApp).app().injectActivity(this)
    }

    /**
     * Handle hardware back press across activities:
     * - MainActivityNew: pop back-stack if more than 1 entry, otherwise double-back to exit
     * - All activities: hide the soft keyboard
     */
    fun handleBackPress(context: Context) {
        if (context is MainActivityNew) {
            val backStackCount = supportFragmentManager.backStackEntryCount
            // With two or more entries, one is popped. With one or zero entries, the last fragment
            // is kept and the exit path runs instead.
            if (backStackCount > 1) {
                Log.e("BACK", "BACK --- >1")
                supportFragmentManager.popBackStack()
            } else {
                Log.e("BACK", "BACK --- <1")
                // For example, the first press sets the flag and shows the toast. A second press
                // within 2 seconds finds it true and calls finish(). After 2 seconds the delayed
                // task resets it, and the next press counts as a first press again.
                if (doubleBackToExitPressedOnce) {
                    finish()
                }
                this.doubleBackToExitPressedOnce = true
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()

                Handler(Looper.getMainLooper()).postDelayed({
                    doubleBackToExitPressedOnce = false
                }, 2000)
            }
        }
        // Always hide soft keyboard
        val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (inputManager.isActive && currentFocus != null) {
            inputManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

}
