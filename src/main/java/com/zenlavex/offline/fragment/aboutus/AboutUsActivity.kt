/*
 * Shows the About screen. onCreate inflates the layout, logs a screen-view analytics event and
 * then calls initViews. initViews sets up the shared toolbar, whose back icon reports its taps to
 * onClick. The Firebase handle is assigned in onCreate before anything reads it.
 */
package com.zenlavex.offline.fragment.aboutus

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.zenlavex.offline.R
import app.ui.BaseActivity
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

class AboutUsActivity : BaseActivity(), View.OnClickListener {
    private lateinit var firebaseAnalytics : FirebaseAnalytics
    /**
     * Looks its views up in the inflated layout, so it must run after setContentView. It titles
     * the toolbar, shows the back icon and routes the icon's taps to this activity's onClick.
     */
    fun setupToolbar() {
        val tvAppBarText = findViewById<MaterialTextView>(R.id.tv_text_toolbar)
        val ivBackToolbar = findViewById<ImageView>(R.id.iv_back_toolbar)
        tvAppBarText.text = resources.getString(R.string.menu_about_us)
        ivBackToolbar.visibility = View.VISIBLE

        ivBackToolbar.setOnClickListener(this)
    }

    fun initViews() {

        val txtAppVerion: MaterialTextView = findViewById(R.id.tvAppVersion)

        setupToolbar()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.iv_back_toolbar -> onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_about)
        firebaseAnalytics = Firebase.analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AboutFragment")
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
        initViews()
    }

    /**
     * Restarts by finishing and relaunching with the same intent, fading out and in. The
     * relaunched instance starts fresh and receives no saved instance state.
     */
    override fun recreate() {
        finish()
        overridePendingTransition(R.anim.anime_fade_in, R.anim.anime_fade_out)
        startActivity(intent)
        overridePendingTransition(R.anim.anime_fade_in, R.anim.anime_fade_out)
    }

}
