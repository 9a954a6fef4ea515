/*
 * Gives fragments the same late-initialized helper fields as the activity base, and hands each
 * fragment to the application's injectFragment during onCreate.
 */
package app.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.options.PrefsHelper
import app.options.Validation
import app.options.VideoFileManager
import app.viewmodel.ViewModelFactory
import com.zenlavex.offline.app.SBApp

open class BaseFragment: Fragment() {

    /**
     * Throws UninitializedPropertyAccessException if read before assignment.
     */
    lateinit var viewModelFactory: ViewModelFactory
    lateinit var commonUtils: VideoFileManager
    lateinit var sharedPref: PrefsHelper
    lateinit var validation: Validation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (requireActivity().application as SBApp).app().injectFragment(this)
    }
}
