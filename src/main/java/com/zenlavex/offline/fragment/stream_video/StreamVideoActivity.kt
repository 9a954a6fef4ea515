/*
 * Screen where the user types a video link and starts playback. Tapping play reads the field and
 * checks it against Patterns.WEB_URL. Links that begin with one of the two YouTube prefixes go to
 * YoutubeVideoPlayerActivity as an intent extra. Any other link goes to VideoPlayerActivity
 * through the shared PlaybackConstants fields. Each accepted link is first saved as a
 * StreamListModel. Rejected input opens a bottom-sheet error dialog and blurs the screen behind it
 * until the dialog closes, while a text watcher switches the field's background as the user types.
 */
package com.zenlavex.offline.fragment.stream_video

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.zenlavex.offline.R
import com.zenlavex.offline.model.StreamListModel
import com.zenlavex.offline.ui.player.VideoPlayerActivity
import com.zenlavex.offline.ui.player.YoutubeVideoPlayerActivity
import com.zenlavex.offline.ui.stream_video.StreamVideoListActivity

import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

import java.util.ArrayList

import app.options.EditTextWatcher
import app.options.EditTextWatcherBinder
import app.options.PlaybackConstants

import app.ui.BaseActivity

/**
 * Acts as its own click listener for the toolbar and play button and as the EditTextWatcher for
 * the link field, so onClick and onTextChanged dispatch on which view fired.
 */
class StreamVideoActivity : BaseActivity(), View.OnClickListener, EditTextWatcher {

    private lateinit var sv: ScrollView
    private lateinit var ivBack: ImageView
    private lateinit var ivSearch: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var mToolbarStream: ImageView
    private lateinit var mToolbarStreamVideo: ImageView
    private lateinit var mToolbarOption: ImageView
    private lateinit var viewBlur: View
    private lateinit var blurLayout: BlurView
    private lateinit var tvPlayNow: MaterialTextView
    private lateinit var etVideoLink: EditText
    private lateinit var ll_videolink: LinearLayout
    private var youtube_url: String = "https://www.youtube.com"
    private var youtu_be_url: String = "https://youtu.be"
    /**
     * Last text read from the field; onTextChanged stores it trimmed, but onClick overwrites it
     * with the raw text before deciding, so leading spaces reach the URL check.
     */
    private var videoLink: String = ""
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Restarts by finishing and relaunching the same intent with fade animations instead of the
     * platform's in-place recreate, so the screen is built again from onCreate.
     */
    override fun recreate() {
        finish()
        overridePendingTransition(R.anim.anime_fade_in, R.anim.anime_fade_out)
        startActivity(intent)
        overridePendingTransition(R.anim.anime_fade_in, R.anim.anime_fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stream_video)

        firebaseAnalytics = Firebase.analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "StreamVideoFragment")
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)


        // Keeps the keyboard closed when the screen opens, so the link field does not raise it on
        // entry.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        init()
    }

    private fun init() {
        ivBack = findViewById(R.id.iv_back_toolbar)
        val ivMenuToolbar: ImageView = findViewById(R.id.iv_menu_toolbar)
        ivSearch = findViewById(R.id.iv_search_toolbar)
        tvTitle = findViewById(R.id.tv_text_toolbar)
        mToolbarStream = findViewById(R.id.iv_stream_toolbar)
        mToolbarStreamVideo = findViewById(R.id.iv_stream_video_toolbar)
        mToolbarOption = findViewById(R.id.iv_option_toolbar)

        viewBlur = findViewById(R.id.viewBlur)
        blurLayout = findViewById(R.id.blurLayout)

        tvPlayNow = findViewById(R.id.tvPlayNow)
        etVideoLink = findViewById(R.id.etVideoLink)
        ll_videolink = findViewById(R.id.ll_videolink)
        val linMain: RelativeLayout = findViewById(R.id.linMain)
        sv = findViewById(R.id.sv)
        // Must run after every findViewById above, since setToolbar reads the toolbar views and
        // binds the watcher to etVideoLink.
        setToolbar()

        // set click listener here...
        tvPlayNow.setOnClickListener(this)

        // The focus listener below fires only when the field gains focus; this click listener
        // covers later taps on a field that already has focus. Both wait 200 ms so the keyboard
        // can appear, then scroll 60 px to keep the field in view.
        etVideoLink.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Handler(Looper.myLooper()!!).postDelayed(object : Runnable {
                    override fun run() {
                        sv.smoothScrollBy(0, 60)
                    }
                }, 200)
            }
        })

        etVideoLink.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    v!!.postDelayed(object : Runnable {
                        override fun run() {
                            sv.smoothScrollBy(0, 60)
                        }
                    }, 200)
                }
            }
        })
    }

    private fun setToolbar() {
        tvTitle.text = getString(R.string.menu_stream_video_player)
        ivSearch.visibility = View.GONE
        mToolbarOption.visibility = View.GONE

        mToolbarStream.visibility = View.VISIBLE
        mToolbarStreamVideo.visibility = View.GONE

        ivBack.visibility = View.VISIBLE

        mToolbarStream.setOnClickListener(this)
        // From here on every edit of etVideoLink reaches onTextChanged, including the setText("")
        // calls made after a player is launched.
        val binder = EditTextWatcherBinder()
        binder.bind(etVideoLink).watch(this)

        ivBack.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {

            R.id.iv_back_toolbar -> {
                onBackPressed()
            }

            R.id.iv_stream_toolbar -> {
                startActivity(Intent(this, StreamVideoListActivity::class.java))
                // Passing 0, 0 turns off the transition animation into the list screen.
                overridePendingTransition(0, 0)
            }

            R.id.tvPlayNow -> {
                videoLink = etVideoLink.text.toString()
                // Patterns.WEB_URL rejects blank input too, so isLinkValid() tells an empty field
                // ("enter_video") from text that is not a link ("valid_enter_video").
                if (Patterns.WEB_URL.matcher(videoLink).matches()) {
                    if (videoLink.startsWith(youtube_url) || videoLink.startsWith(youtu_be_url)) {
                        // Youtube Video Player...
                        Log.e("STREAM", "STREAM --- YOUTUBE")
                        if (isLinkValid()) {
                            saveVideoLink()
                            // saveVideoLink reads the field itself, so it has to run before
                            // setText("") clears it.
                            val intent = Intent(this, YoutubeVideoPlayerActivity::class.java)
                            intent.putExtra(PlaybackConstants.videoUrlKey, videoLink)
                            startActivity(intent)
                            // Clearing the field also triggers onTextChanged, which resets the box
                            // to its deselected background.
                            etVideoLink.setText("")
                        }
                    } else {
                        Log.e("STREAM", "STREAM --- EXO")
                        if (isLinkValid()) {
                            saveVideoLink()
                            val intent = Intent(this, VideoPlayerActivity::class.java)
                            // PlaybackConstants is shared playback state; it is reset to a one-item
                            // stream before launch so VideoPlayerActivity starts at index 0 of an
                            // empty playlist instead of resuming a previous local playlist.
                            PlaybackConstants.playlist = ArrayList()
                            PlaybackConstants.currentIndex = 0
                            // Reads the field rather than videoLink; it is the same untrimmed
                            // text, but this line must come before the setText("") below.
                            PlaybackConstants.videoUrl = etVideoLink.text.toString()
                            startActivity(intent)
                            etVideoLink.setText("")
                        }
                    }
                } else if (isLinkValid()) {
                    val mString = getString(R.string.valid_enter_video)
                    showErrorDialog(mString)
                }
            }
        }
    }

    /**
     * Checks only for an empty field; when it is empty this method shows the enter_video dialog
     * itself and returns false, so callers only need to skip their own action.
     */
    private fun isLinkValid(): Boolean {
        if (etVideoLink.text.toString().isEmpty()) {
            val mString = getString(R.string.enter_video)
            showErrorDialog(mString)
            return false
        }
        return true
    }

    private fun saveVideoLink() {
        val streamModel = StreamListModel()
        // A fresh model is built on every play, stamped with the current time formatted by
        // commonUtils, and holds the raw field text.
        streamModel.date = commonUtils.formatDateMillis(System.currentTimeMillis())
        streamModel.videoUri = etVideoLink.text.toString()
        streamModel.save()
    }

    private fun showBlur() {
        viewBlur.visibility = View.VISIBLE
        blurLayout.visibility = View.VISIBLE
        val radius = 5f
        // Blurs the activity's content root at radius 5, using the window background to clear each
        // frame; auto-update keeps the blur tracking changes beneath it while the dialog is open.
        val rootView: ViewGroup = window.decorView.findViewById(android.R.id.content)
        val drawable = window.decorView.background
        blurLayout.setupWith(rootView)
            .setFrameClearDrawable(drawable)
            .setBlurAlgorithm(RenderScriptBlur(this))
            .setBlurRadius(radius)
            .setBlurAutoUpdate(true)
            .setHasFixedTransformationMatrix(false)
        blurLayout.setBlurEnabled(true)
    }

    private fun showErrorDialog(mMsg: String) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_common_error)
        // The blur is switched on before the dialog shows and must be switched off on both exits
        // below.
        showBlur()
        // Cancel covers a back press or a tap outside; a plain dismiss() does not fire this
        // listener, which is why the OK button calls dismissBlur itself.
        dialog.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                dismissBlur()
            }
        })
        // The !! means dialog_common_error must contain both ids, or opening the dialog throws.
        val tvErrorMsgDialog = dialog.findViewById<MaterialTextView>((R.id.tv_error_msg_dialog))!!
        val tvBtnOkDialog = dialog.findViewById<MaterialTextView>((R.id.tv_btn_ok_dialog))
        tvBtnOkDialog!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismissBlur()
                dialog.dismiss()
            }
        })
        tvErrorMsgDialog.text = mMsg
        dialog.show()
    }

    private fun dismissBlur() {
        viewBlur.visibility = View.GONE
        blurLayout.visibility = View.GONE
        // Hiding the views alone would leave the auto-updating blur running, so it is also
        // disabled.
        blurLayout.setBlurEnabled(false)
    }

    override fun beforeTextChanged(editText: EditText?, s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(editText: EditText?, s: CharSequence?, start: Int, before: Int, count: Int) {
        // Compares the firing field against etVideoLink, and the when ignores any other field.
        when (editText!!) {
            etVideoLink -> {
                // Trimmed, so a field holding only spaces keeps the deselected background.
                videoLink = etVideoLink.text.toString().trim()
                if (videoLink.isNotEmpty()) {
                    ll_videolink.setBackgroundResource(R.drawable.ic_enter_your_text_box)
                } else {
                    ll_videolink.setBackgroundResource(R.drawable.ic_bg_deselected_textbox)
                }
            }
        }
    }

    override fun afterTextChanged(editText: EditText?, s: Editable?) {
    }
}
