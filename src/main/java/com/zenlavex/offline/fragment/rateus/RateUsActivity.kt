/*
 * A rate-us screen that logs a screen-view event to Firebase Analytics when it is created. It
 * shows each rating change as a toast. It swaps the feedback box background depending on whether
 * the trimmed text is empty. A button logs a click event and then opens the Play Store page for
 * the app's own package. onCreate must assign firebaseAnalytics and look up the views before any
 * listener can run.
 */
package com.zenlavex.offline.fragment.rateus

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import app.ui.BaseActivity
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.zenlavex.offline.R
import com.willy.ratingbar.BaseRatingBar
import com.willy.ratingbar.ScaleRatingBar
import com.google.firebase.ktx.Firebase
import app.options.EditTextWatcher
import app.options.EditTextWatcherBinder
import com.google.firebase.analytics.ktx.analytics

public class RateUsActivity : BaseActivity(), View.OnClickListener, EditTextWatcher {
  private lateinit var ratingbar: ScaleRatingBar

  private lateinit var edFeedback: EditText

  private lateinit var llFeedback: LinearLayout

  private lateinit var tv_btn_googlePlayStore: MaterialTextView

  /**
   * Holds the trimmed feedback text. It is rewritten on every change to edFeedback.
   */
  private var mFeedbackText: String = ""

  /**
   * Logs a "Click" event tagged RateUsClick, then opens the store details URL built from
   * getPackageName(). Any other view id is ignored.
   */
  private val mGooglePlayStoreButtonClickListener: View.OnClickListener = object : View.OnClickListener {
    public override fun onClick(v: View) {
      when(v.id) {
        R.id.tv_btn_googleplay -> {
          val `param`: Bundle = Bundle()
          `param`.putString("screen_class", "RateUsClick")
          firebaseAnalytics.logEvent("Click", `param`)
          val browserIntent: Intent = Intent(Intent.ACTION_VIEW)
          browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=${this@RateUsActivity.getPackageName()}"))
          startActivity(browserIntent)
        }
      }
    }
  }

  /**
   * Assigned in onCreate; the Play Store listener reads it, so it must be set before that button
   * can be clicked.
   */
  private lateinit var firebaseAnalytics: FirebaseAnalytics

  protected override fun onCreate(savedInstanceState: Bundle?): Unit {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.fragment_rate_us)
    // Set before initViews wires the button listener that logs through it.
    firebaseAnalytics = Firebase.analytics
    val `param`: Bundle = Bundle()
    `param`.putString("screen_class", "RateUsFragment")
    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, `param`)
    initViews()
  }

  /**
   * The lookups must come before setupToolbar, which dereferences ratingbar, edFeedback and
   * tv_btn_googlePlayStore; reordering would throw UninitializedPropertyAccessException.
   */
  public fun initViews(): Unit {
    ratingbar = findViewById(R.id.rb_simpleratingbar)
    edFeedback = findViewById(R.id.edFeedback)
    llFeedback = findViewById(R.id.llFeedback)
    val tvSendInPlayStore: MaterialTextView = findViewById(R.id.tvSendInPlayStore)
    tv_btn_googlePlayStore = findViewById(R.id.tv_btn_googleplay)
    setupToolbar()
  }

  public fun setupToolbar(): Unit {
    val ivBackToolbar: ImageView = findViewById(R.id.iv_back_toolbar)
    val tvTextToolbar: MaterialTextView = findViewById(R.id.tv_text_toolbar)
    tvTextToolbar.setText(getResources().getString(R.string.menu_rate_us))
    ivBackToolbar.setVisibility(View.VISIBLE)
    ivBackToolbar.setOnClickListener(this)
    // fromUser is not checked, so changes made in code also toast. A rating of 4 shows "4.0".
    ratingbar.setOnRatingChangeListener(object : BaseRatingBar.OnRatingChangeListener {
      public override fun onRatingChange(
        ratingBar: BaseRatingBar?,
        rating: Float,
        fromUser: Boolean,
      ): Unit {
        Toast.makeText(this@RateUsActivity, rating.toString(), Toast.LENGTH_SHORT).show()
      }
    })
    // Routes edFeedback's text events to this activity's before/on/afterTextChanged methods.
    EditTextWatcherBinder().bind(edFeedback).watch(this)
    tv_btn_googlePlayStore.setOnClickListener(mGooglePlayStoreButtonClickListener)
  }

  /**
   * Instead of the default recreate, finishes and restarts with the same intent, using fade
   * transitions in both directions.
   */
  public override fun recreate(): Unit {
    finish()
    overridePendingTransition(R.anim.anime_fade_in, R.anim.anime_fade_out)
    startActivity(getIntent())
    overridePendingTransition(R.anim.anime_fade_in, R.anim.anime_fade_out)
  }

  public override fun onClick(v: View?): Unit {
    // A null view throws at the !!; only the back icon is handled.
    when(v!!.id) {
      R.id.iv_back_toolbar -> onBackPressed()
    }
  }

  public override fun onTextChanged(
    editText: EditText?,
    charSequence: CharSequence?,
    start: Int,
    before: Int,
    count: Int,
  ): Unit {
    // Events for any other EditText are ignored.
    if(editText == edFeedback) {
      mFeedbackText = edFeedback.getText().toString().trim()
      // Because of the trim, input of only spaces gives length 0 and keeps the deselected
      // background.
      if(mFeedbackText.length > 0) {
        llFeedback.setBackgroundResource(R.drawable.ic_enter_your_text_box)
      } else {
        llFeedback.setBackgroundResource(R.drawable.ic_bg_deselected_textbox)
      }
    }
  }

  public override fun afterTextChanged(editText: EditText?, editable: Editable?): Unit {
  }

  public override fun beforeTextChanged(
    editText: EditText?,
    charSequence: CharSequence?,
    start: Int,
    before: Int,
    count: Int,
  ): Unit {
  }
}
