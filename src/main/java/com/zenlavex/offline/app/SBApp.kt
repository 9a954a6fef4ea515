package com.zenlavex.offline.app

import android.app.Application
import app.options.PrefsHelper
import app.options.Validation
import app.options.VideoFileManager
import app.ui.BaseActivity
import app.ui.BaseFragment
import app.viewmodel.ViewModelFactory
import com.google.firebase.FirebaseApp
import com.orm.SugarContext

/**
 * The application: starts SugarORM and Firebase, and hands every screen its shared helpers.
 */
class SBApp : Application() {

    private val component = AppComponent()

    override fun onCreate() {
        super.onCreate()
        SugarContext.init(this)
        FirebaseApp.initializeApp(this)
    }

    fun app(): AppComponent = component

    /**
     * Fills the fields BaseActivity and BaseFragment declare; each screen gets its own helpers.
     */
    class AppComponent {
        fun injectActivity(activity: BaseActivity) {
            activity.viewModelFactory = ViewModelFactory()
            activity.commonUtils = VideoFileManager(activity)
            activity.sharedPref = PrefsHelper(activity)
            activity.validation = Validation()
        }

        fun injectFragment(fragment: BaseFragment) {
            val context = fragment.requireContext()
            fragment.viewModelFactory = ViewModelFactory()
            fragment.commonUtils = VideoFileManager(context)
            fragment.sharedPref = PrefsHelper(context)
            fragment.validation = Validation()
        }
    }
}
