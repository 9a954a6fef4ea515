/*
 * Launch screen that applies the saved theme mode, plays a logo GIF once, then opens
 * MainActivityNew. onCreate reads "THEME_SETTING" from the inherited sharedPref and sets the
 * default night mode before inflating the layout. loadSplashGif then makes the status bar
 * transparent and loads the raw GIF through Glide. Its listener limits the GIF to one loop and
 * registers a callback that navigates when the animation ends, so moving to the main screen
 * depends on the animation finishing.
 */
package com.zenlavex.offline.ui.splash

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDelegate
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import app.ui.BaseActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zenlavex.offline.MainActivityNew
import com.zenlavex.offline.R

class SplashActivity : BaseActivity() {

    lateinit var splashGif: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The when has no else, so a missing or unknown value leaves the default night mode
        // unchanged.
        when (sharedPref.getString("THEME_SETTING")) {
            "dark" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
            "light" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            "system" -> {
                // Android 9 and earlier have no system-wide dark theme, so dark mode there follows
                // battery saver instead.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                }
            }
        }
        // The night mode is set before the layout is inflated, so the splash itself is drawn in
        // the chosen theme.
        setContentView(R.layout.activity_splash)
        loadSplashGif()

    }


    private fun makeStatusBarTransparent() {
        // statusBarColor exists from API 21, and it takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = Color.TRANSPARENT
            }
        }
    }

    private fun loadSplashGif() {
        makeStatusBarTransparent()
        splashGif = findViewById(R.id.iv_splash_gif)

        // asGif decodes to a GifDrawable, which is what gives access to loop count and animation
        // callbacks.
        val imageViewTarget: RequestBuilder<GifDrawable> = Glide.with(this).asGif().load(R.raw.ic_logo_gif)
                .listener(object : RequestListener<GifDrawable> {

                    // Runs once decoding is done and before the drawable is set into the
                    // ImageView.
                    override fun onResourceReady(pDrawable: GifDrawable, pModel: Any, pTarget: Target<GifDrawable>?, pDataSource: DataSource, pIsFirstResource: Boolean): Boolean {
                        // play the gif once, then open the main screen when it ends
                        pDrawable!!.setLoopCount(1)
                        pDrawable.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                            // With a loop count of 1, this fires after the single pass through the
                            // frames.
                            override fun onAnimationEnd(drawable: Drawable?) {
                                val intent = Intent(this@SplashActivity, MainActivityNew::class.java)
                                startActivity(intent)
                                // finish keeps the splash out of the back stack.
                                finish()
                            }
                        })
                        // Returning false lets Glide go on to set the drawable into splashGif, and
                        // true would stop it from being shown.
                        return false
                    }

                    override fun onLoadFailed(pE: GlideException?, pModel: Any?, pTarget: Target<GifDrawable>, pIsFirstResource: Boolean): Boolean {
                        // Returning false leaves failure handling to Glide's default behavior.
                        return false
                    }

                })

        // into starts the request and targets splashGif.
        imageViewTarget.into(splashGif)
    }

}
