/*
 * Hosts the main screen, which waits for read and write external storage permission before
 * building its UI, then swaps four tab fragments inside one container in step with a bottom
 * navigation bar. onCreate logs a screen_view analytics event and then either requests permission
 * or calls initViews. The permission result and the return from the app settings page (request
 * 225) each either ask again or call initViews. showFragment hides whatever currentFragment holds
 * and either shows a fragment already found by its tag or adds a new one on the back stack. A back
 * stack listener then syncs currentFragment and the selected bar item from whichever fragment is
 * visible.
 */
package com.zenlavex.offline

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.ui.BaseActivity
import com.gauravk.bubblenavigation.BubbleNavigationLinearView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import app.favourites.FavouritesFragment
import app.home.HomeFragment
import app.options.PlaybackConstants
import theme.settings.SettingFragment
import app.watchlist.ui.WatchListFragment

class MainActivityNew : BaseActivity() {
    private var toolbar: MaterialToolbar? = null
    /**
     * Assigned only in initViews, so updateBottomNavForFragment, reached through showFragment or
     * the back stack listener, fails with an uninitialized property error if it runs before
     * permission is granted.
     */
    lateinit var bottomNavigation: BubbleNavigationLinearView
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Starts as an instance that is never added; the first showFragment hides it harmlessly before
     * adding the real home fragment. After a recreation initViews points it at the restored tab
     * that is shown, so that tab is the one hidden.
     */
    private var currentFragment: Fragment = HomeFragment()

    /**
     * Set to true only when the user taps allow in the first refusal dialog, and never reset, so
     * every later refusal leads to the settings dialog.
     */
    private var permissionDenied = false

    override fun onResume() {
        super.onResume()
        Log.e("TAG", "onResume test=====>>>")
    }

    /**
     * Request code 200 is the one onRequestPermissionsResult handles; results arrive in this array
     * order, read first and write second.
     */
    private fun requestStoragePermissions() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
            ),
            200
        )
    }

    /**
     * Returns true only when both permissions are granted; if either one is missing the caller
     * requests both again.
     */
    private fun hasStoragePermissions(): Boolean {
        val hasExternalStorage = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE")
        val hasWriteExternalStorage =
            ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
        return hasExternalStorage == PackageManager.PERMISSION_GRANTED && hasWriteExternalStorage == PackageManager.PERMISSION_GRANTED
    }

    private fun setupToolbar() {

        setSupportActionBar(toolbar)
    }

    /**
     * An inner class so that findViewById resolves against the activity's layout; it must be built
     * after setContentView has run, or the lookups find nothing.
     */
    inner class ToolbarHolder {
        val iconHolder: View
        val titleHolder: MaterialTextView
        val menuHolder: ImageView
        val searchHolder: ImageView
        val optionHolder: ImageView
        val streamHolder: ImageView
        val backPress: ImageView
        val streamVideo: ImageView

        init {
            iconHolder = findViewById(R.id.iv_app_icon_gif)
            titleHolder = findViewById(R.id.tv_text_toolbar)
            menuHolder = findViewById(R.id.iv_menu_toolbar)
            searchHolder = findViewById(R.id.iv_search_toolbar)
            optionHolder = findViewById(R.id.iv_option_toolbar)
            streamHolder = findViewById(R.id.iv_stream_toolbar)
            backPress = findViewById(R.id.iv_back_toolbar)
            streamVideo = findViewById(R.id.iv_stream_video_toolbar)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Index 0 is read and index 1 is write, matching the order of the request. An empty
            // array, which comes back when the request is interrupted, leaves the screen with no
            // views and no dialog.
            200 -> if (grantResults.isNotEmpty()) {
                val readStorage = grantResults[0] == PackageManager.PERMISSION_GRANTED
                val writeStorage = grantResults[1] == PackageManager.PERMISSION_GRANTED
                // If either permission is refused, one of the two dialogs is shown and initViews
                // is not called.
                if (!readStorage || !writeStorage) {
                    // After a repeated refusal, send the user to the app settings instead
                    if (permissionDenied) {
                        showPermissionDialog()
                    } else {
                        showDenyPermissionDialog()
                    }
                } else {
                    // Both granted, so the UI is built now instead of in onCreate.
                    initViews()
                }
            }
        }
    }

    /**
     * Opens the system details page for this package, where permissions can be granted by hand;
     * onActivityResult checks request code 225 and rechecks permission on return.
     */
    private fun startAppDetailsSettings(activity: Activity) {
        this.startActivityForResult(
            Intent(
                "android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:" + activity.packageName)
            ), 225
        )
    }

    /**
     * Shown only after a repeated refusal. Exit finishes the activity, and the other button leaves
     * the app for the settings page.
     */
    private fun showPermissionDialog() {

        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_permission)

        // The non-null assertions expect dialog_permission to contain all three ids; if one is
        // missing, a NullPointerException is thrown here.
        val tvPermissionTxt = dialog.findViewById<MaterialTextView>(R.id.tvPermissionTxt)!!
        val tvBtnExitApp = dialog.findViewById<MaterialTextView>(R.id.tvBtnExitApp)!!
        val tvBtnAllowAccess = dialog.findViewById<MaterialTextView>(R.id.tvBtnAllowAccess)!!
        tvPermissionTxt.text = resources.getString(R.string.permission_settings_text)
        tvBtnAllowAccess.text = resources.getString(R.string.open_setting)
        tvBtnExitApp.text = resources.getString(R.string.exit_app)
        tvBtnExitApp.setOnClickListener {
            finish()
            dialog.dismiss()
        }

        tvBtnAllowAccess.setOnClickListener {
            dialog.dismiss()
            startAppDetailsSettings(this@MainActivityNew)
        }
        dialog.show()
    }

    /**
     * Shown after the first refusal. Tapping allow sets permissionDenied before asking again, so a
     * second refusal switches to the settings dialog.
     */
    private fun showDenyPermissionDialog() {
        Log.e("PERMISSION", "PERMISSION --- per DENY --- showDenyPermissionDialog()")
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_permission)

        val tvPermissionTxt = dialog.findViewById<MaterialTextView>(R.id.tvPermissionTxt)!!
        val tvBtnExitApp = dialog.findViewById<MaterialTextView>(R.id.tvBtnExitApp)!!
        val tvBtnAllowAccess = dialog.findViewById<MaterialTextView>(R.id.tvBtnAllowAccess)!!
        tvPermissionTxt.text = resources.getString(R.string.permission_text)
        tvBtnAllowAccess.text = resources.getString(R.string.allow_access)
        tvBtnExitApp.text = resources.getString(R.string.exit_app)
        tvBtnExitApp.setOnClickListener {
            finish()
            dialog.dismiss()
        }

        tvBtnAllowAccess.setOnClickListener {
            dialog.dismiss()
            permissionDenied = true
            requestStoragePermissions()
        }
        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Logs a screen_view event on every creation, including the restart done by recreate.
        firebaseAnalytics = Firebase.analytics
        val bundle1 = Bundle()
        bundle1.putString("screen_class", "MainActivityNew")
        val screenViewEvent = "screen_view"
        firebaseAnalytics.logEvent(screenViewEvent, bundle1)

        if (intent.hasExtra("fromconfirmemail")) {
            intent.getStringExtra("fromconfirmemail")!!
        }

        if (intent.hasExtra("fromalbumactivity")) {
            intent.getStringExtra("fromalbumactivity")!!
        }

        if (intent.hasExtra("openprivatelist")) {
            intent.getStringExtra("openprivatelist")!!
        }

        if (intent.hasExtra(PlaybackConstants.extraKey)) {
            intent.getStringExtra(PlaybackConstants.extraKey)!!
        }

        // The views, the bottom bar and the first fragment exist only once permission is
        // confirmed, either here or in a later callback.
        if (!hasStoragePermissions()) {
            requestStoragePermissions()
        } else {
            initViews()
        }
    }

    /**
     * Scans every fragment the manager holds. If more than one is visible, the last one in the
     * list becomes currentFragment and sets the bar.
     */
    private fun updateVisibleFragments() {
        val fragments = supportFragmentManager.fragments
        for (fragment in fragments) {
            // Only visible fragments drive the bottom bar, so hidden ones are skipped. The visible
            // one is also what the next showFragment hides (after a pop it is not the last shown).
            if (fragment != null) if (fragment.isVisible) {
                currentFragment = fragment
                updateBottomNavForFragment(fragment)
            }
        }
    }

    /**
     * The bar positions are Home 0, WatchList 1, Favourites 2 and Setting 3, and each fragment's
     * own menu setup runs as well; any other fragment type leaves the bar unchanged.
     */
    private fun updateBottomNavForFragment(fragment: Fragment) {
        when {
            fragment is HomeFragment -> {
                bottomNavigation.setCurrentActiveItem(0)
                fragment.setupMenuItems()
            }
            fragment is SettingFragment -> {
                bottomNavigation.setCurrentActiveItem(3)
                fragment.updateMenuItems()
            }
            fragment is FavouritesFragment -> {
                bottomNavigation.setCurrentActiveItem(2)
                fragment.setupActivityViews()
            }
            fragment is WatchListFragment -> {
                bottomNavigation.setCurrentActiveItem(1)
                fragment.setupMainMenu()
            }
        }
    }

    /**
     * When a fragment with this tag already exists, the passed fragment is dropped. The saved one
     * is shown without a back stack entry, so the listener does not fire and the bar is updated
     * here directly. Otherwise the new fragment is added under the tag and put on the back stack,
     * and the listener updates the bar after the commit runs.
     */
    fun showFragment(fragment: Fragment, fragmentTag: String) {
        val newFragment: Fragment
        val savedFragment = supportFragmentManager.findFragmentByTag(fragmentTag)
        if (savedFragment != null) {
            val reShowTransaction = supportFragmentManager.beginTransaction()
            // Example: Home is current and Favourites was added earlier, so this hides Home and
            // shows the saved Favourites. Tapping Home again when it is already current hides it
            // and then shows it, so it stays visible.
            reShowTransaction.hide(currentFragment).show(savedFragment)
                .commit()
            newFragment = savedFragment
            updateBottomNavForFragment(savedFragment)
        } else {
            val addTransaction = supportFragmentManager.beginTransaction()
            newFragment = fragment
            addTransaction.add(R.id.container, newFragment, fragmentTag)
                .hide(currentFragment).show(newFragment)
            addTransaction.addToBackStack(fragmentTag)
            addTransaction.commit()
        }
        // Set at once, even though commit runs later, so the next call hides this fragment.
        currentFragment = newFragment
    }

    /**
     * A new instance is built on each call, but it is used only when the tag is not yet in the
     * fragment manager; the same applies to the three methods below.
     */
    fun showFavouritesFragment() {
        val favouritesFrag = FavouritesFragment()
        showFragment(favouritesFrag, "MYFAVOURITES")
    }

    fun showHomeFragment() {
        val homeFrag = HomeFragment()
        showFragment(homeFrag, "HOME")
    }

    fun showSettingFragment() {
        val settingFrag = SettingFragment()
        showFragment(settingFrag, "SETTING")
    }

    fun showRecentPlayedFragment() {
        val recentPlayedFrag = WatchListFragment()
        showFragment(recentPlayedFrag, "RECENTPLAYED")
    }

    public fun initViews() {
        bottomNavigation = findViewById(R.id.bottom_navigation_view_linear)
        val appIcon = findViewById<ImageView>(R.id.iv_app_icon_gif)

        setupToolbar()

        supportFragmentManager.fragments.firstOrNull { it.id == R.id.container && !it.isHidden }?.let { currentFragment = it }
        // Home is the first tab. When a restored HOME fragment already exists, it is shown again
        // instead of being added a second time.
        showHomeFragment()

        // Each switch is posted to the current looper, so the fragment transaction starts after
        // the bar's change callback has returned.
        bottomNavigation.setNavigationChangeListener { view, position ->
            when (view.id) {
                R.id.favoritesFragment -> {
                    Handler(Looper.myLooper()!!).post { showFavouritesFragment() }
                }
                R.id.homeFragment -> {
                    Handler(Looper.myLooper()!!).post { showHomeFragment() }
                }
                R.id.settingFragment -> {
                    Handler(Looper.myLooper()!!).post { showSettingFragment() }
                }
                R.id.watchListFragment -> {
                    Handler(Looper.myLooper()!!).post { showRecentPlayedFragment() }
                }

            }
        }
        // Fires on adds made by showFragment and on pops made by back presses, so the bar follows
        // the fragment that is visible after a pop.
        supportFragmentManager.addOnBackStackChangedListener {
            updateVisibleFragments()
        }
    }

    /**
     * Returning from the settings page: if permission is still missing, it is requested again, and
     * a refusal then leads back to the settings dialog because permissionDenied stays true.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 225) {
            if (!hasStoragePermissions()) {
                this@MainActivityNew.requestStoragePermissions()
            } else {
                initViews()
            }
        }
    }

    override fun onBackPressed() {
        handleBackPress(this)
    }

    /**
     * Instead of rebuilding in place, the activity finishes and starts a new instance with the
     * same intent under fade animations. The new instance gets a null savedInstanceState, so it
     * starts on the permission check and the Home tab.
     */
    override fun recreate() {
        finish()
        overridePendingTransition(R.anim.anime_fade_in, R.anim.anime_fade_out)
        startActivity(intent)
        overridePendingTransition(R.anim.anime_fade_in, R.anim.anime_fade_out)
    }

}
