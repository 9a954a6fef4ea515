/*
 * Runs the help-and-support screen. It collects an email, a question and a message, and tints each
 * field's container as text is typed. On submit it checks that the question and message are filled
 * in, then hands them to a mail app. onCreate logs a screen view and calls initViews, which wires
 * the views, text watchers, scroll nudges and toolbar. A failed check shows a bottom-sheet error
 * over a blurred backdrop. A passing check goes through sendEmail, which picks the mail app, and
 * then sendEmailWithApp, which builds and launches the intent.
 */
package com.zenlavex.offline.fragment.helpandsupport

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.zenlavex.offline.R
import eightbitlab.com.blurview.BlurView
import app.ui.BaseActivity
import eightbitlab.com.blurview.RenderScriptBlur
import app.options.EditTextWatcher
import app.options.EditTextWatcherBinder

/**
 * Implements View.OnClickListener and EditTextWatcher itself, so one onClick handles both the
 * submit button and the toolbar back arrow, and one onTextChanged serves all three fields.
 */
class HelpSupportActivity : BaseActivity(), View.OnClickListener, EditTextWatcher {
    private lateinit var llEmailId: LinearLayout
    private lateinit var llQuestion: LinearLayout
    private lateinit var llHelpMessage: LinearLayout
    private lateinit var sv: ScrollView
    private lateinit var etHelpEmail: EditText
    private lateinit var edHelpEnterQuestion: EditText
    private lateinit var edHelpMessage: EditText
    private lateinit var tvHelpSubmit: MaterialTextView
    private lateinit var viewBlur: View
    private lateinit var blurLayout: BlurView

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Trimmed field contents. onTextChanged refreshes them on every edit, and onClick reads them
     * again on submit.
     */
    private var emailText = ""
    private var questionText = ""
    private var helpMessageText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_help)
        firebaseAnalytics = Firebase.analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "HelpSupportFragment")
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
        initViews()
    }

    /**
     * Replaces the default recreation with finish plus a fresh start of the same intent. The new
     * instance receives a null savedInstanceState. The transition is overridden after both calls
     * so that the exit and the entry each fade.
     */
    override fun recreate() {
        finish()
        overridePendingTransition(R.anim.anime_fade_in, R.anim.anime_fade_out)
        startActivity(intent)
        overridePendingTransition(R.anim.anime_fade_in, R.anim.anime_fade_out)
    }

    /**
     * Disabling the blur stops BlurView from re-rendering while it is hidden; showBlur turns it
     * back on.
     */
    private fun hideBlur() {
        viewBlur.visibility = View.GONE
        blurLayout.visibility = View.GONE
        blurLayout.setBlurEnabled(false)
    }

    /**
     * Blurs the activity's content view behind the overlay. The window background is used as the
     * frame-clear drawable, so transparent areas blur against it. Auto-update re-renders the blur
     * while the content changes, at a radius of 5.
     */
    private fun showBlur() {
        viewBlur.visibility = View.VISIBLE
        blurLayout.visibility = View.VISIBLE
        val window = window
        val decorView = window.decorView
        val rootView = decorView.findViewById<View>(android.R.id.content) as ViewGroup
        val windowBackground = decorView.background

        // setupWith runs again on each showing, so every error dialog rebinds the blur to the
        // current root view.
        blurLayout.setupWith(rootView)
            .setFrameClearDrawable(windowBackground)
            .setBlurAlgorithm(RenderScriptBlur(this))
            .setBlurRadius(1f * 5)
            .setBlurAutoUpdate(true)
            .setHasFixedTransformationMatrix(false)
        blurLayout.setBlurEnabled((true))
    }

    /**
     * The blur is shown before the dialog opens. It is removed in two places because cancelling
     * (back press or tapping outside) fires the cancel listener, while dismissing through OK does
     * not.
     */
    private fun showErrorDialog(message: String) {
        val dialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        dialog.setContentView(R.layout.dialog_common_error)
        showBlur()
        dialog.setOnCancelListener {
            hideBlur()
        }

        // The !! makes this throw if dialog_common_error lacks either id.
        val tvMessage = dialog.findViewById<MaterialTextView>(R.id.tv_error_msg_dialog)!!
        val btnOk = dialog.findViewById<MaterialTextView>(R.id.tv_btn_ok_dialog)!!
        btnOk.setOnClickListener {
            hideBlur()
            dialog.dismiss()
        }
        tvMessage.text = message

        dialog.show()
    }

    fun initViews() {

        llEmailId = findViewById(R.id.llEmailId)
        llQuestion = findViewById(R.id.llQuestion)
        llHelpMessage = findViewById(R.id.llHelpMessage)
        etHelpEmail = findViewById(R.id.edHelpEmail)
        edHelpEnterQuestion = findViewById(R.id.edHelpEnterQuestion)
        edHelpMessage = findViewById(R.id.edHelpMessage)
        tvHelpSubmit = findViewById(R.id.tvHelpSubmit)
        val mainLayout: LinearLayout = findViewById(R.id.linMain)
        sv = findViewById(R.id.sv)
        viewBlur = findViewById(R.id.viewBlur)
        blurLayout = findViewById(R.id.blurLayout)
        tvHelpSubmit.setOnClickListener(this)

        // Each field gets its own binder. The watcher callbacks receive the EditText, which lets
        // onTextChanged tell the fields apart.
        EditTextWatcherBinder().bind(etHelpEmail).watch(this)
        EditTextWatcherBinder().bind(edHelpEnterQuestion).watch(this)
        EditTextWatcherBinder().bind(edHelpMessage).watch(this)

        // Scrolls the form up 60 px, 200 ms after the field gains focus. The click listeners below
        // repeat this for taps on a field that is already focused, since those taps raise no focus
        // change.
        etHelpEmail.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.postDelayed({ sv.smoothScrollBy(0, 60) }, 200)
            }
        }
        edHelpEnterQuestion.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.postDelayed({ sv.smoothScrollBy(0, 60) }, 200)
            }
        }
        etHelpEmail.setOnClickListener {
            it.postDelayed({ sv.smoothScrollBy(0, 60) }, 200)
        }
        edHelpEnterQuestion.setOnClickListener {
            it.postDelayed({ sv.smoothScrollBy(0, 60) }, 200)
        }
        setupToolbar()
    }

    fun setupToolbar() {
        val tvToolbar = findViewById<View>(R.id.tv_text_toolbar) as MaterialTextView
        val ivBack = findViewById<View>(R.id.iv_back_toolbar) as ImageView
        val string = resources.getString(R.string.menu_help_support)
        tvToolbar.text = string

        ivBack.visibility = View.VISIBLE
        ivBack.setOnClickListener(this)
    }

    /**
     * The !! throws on a null view. Ids other than the two handled are ignored.
     */
    override fun onClick(v: View?) {
        val id = v!!.id
        if (id == R.id.tvHelpSubmit) {
            emailText = etHelpEmail.text.toString().trim()
            questionText = edHelpEnterQuestion.text.toString().trim()
            helpMessageText = edHelpMessage.text.toString().trim()

            // The question is checked before the message, so if both are empty only the question
            // error appears. Whitespace-only input is already trimmed to "" at this point.
            if (validation.isEmpty(questionText)) {
                val string = resources.getString(R.string.question_is_mandatory)
                showErrorDialog(string)
            } else if (validation.isEmpty(helpMessageText)) {
                val string = resources.getString(R.string.help_message_is_mandatory)
                showErrorDialog(string)
            } else {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SendSupportClick")
                firebaseAnalytics.logEvent("Click", bundle)
                // The question becomes the mail subject and the message becomes the body.
                sendEmail(this@HelpSupportActivity, "support@helpdesk.example", questionText, helpMessageText)
            }
        } else if (id == R.id.iv_back_toolbar) {
            onBackPressed()
        }
    }

    /**
     * Switches a field's container to the filled background once its trimmed text is non-empty.
     * For example, typing "  " trims to "" and keeps the deselected background.
     */
    override fun onTextChanged(view: EditText?, seq: CharSequence?, start: Int, before: Int, count: Int) {

        // The when matches the three fields by equality. Any other EditText falls through and
        // changes nothing.
        when (view!!) {
            etHelpEmail -> {
                emailText = etHelpEmail.text.toString().trim()
                if (emailText.isNotEmpty()) {
                    llEmailId.setBackgroundResource(R.drawable.ic_enter_your_text_box)
                } else {
                    llEmailId.setBackgroundResource(R.drawable.ic_bg_deselected_textbox)
                }
            }

            edHelpEnterQuestion -> {
                questionText = edHelpEnterQuestion.text.toString().trim()
                if (questionText.isNotEmpty()) {
                    llQuestion.setBackgroundResource(R.drawable.ic_enter_your_text_box)
                } else {
                    llQuestion.setBackgroundResource(R.drawable.ic_bg_deselected_textbox)
                }
            }

            edHelpMessage -> {
                helpMessageText = edHelpMessage.text.toString().trim()
                if (helpMessageText.isNotEmpty()) {
                    llHelpMessage.setBackgroundResource(R.drawable.ic_enter_your_text_box)
                } else {
                    llHelpMessage.setBackgroundResource(R.drawable.ic_bg_deselected_textbox)
                }
            }
        }

    }

    override fun beforeTextChanged(view: EditText?, seq: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(view: EditText?, editable: Editable?) {
    }

    /**
     * Finds mail-capable activities through a mailto: SENDTO query. If that finds none, it retries
     * with a message/rfc822 SEND_MULTIPLE query. The chosen or listed app is then passed to
     * sendEmailWithApp.
     */
    fun sendEmail(p_context: Context, emailId: String?, subject: String?, body: String?) {
        try {
            val pm = p_context.packageManager
            var info: ResolveInfo? = null
            val emailDummyIntent = Intent(Intent.ACTION_SENDTO)
            emailDummyIntent.data = Uri.parse("mailto:")
            var resInfo = pm.queryIntentActivities(emailDummyIntent, 0)
            if (resInfo.isEmpty()) {
                // Fall back to any app that handles RFC 822 messages
                val emailDummyIntentRFC822 = Intent(Intent.ACTION_SEND_MULTIPLE)
                emailDummyIntentRFC822.type = "message/rfc822"
                resInfo = pm.queryIntentActivities(emailDummyIntentRFC822, 0)
            }
            // With exactly one match that app is used directly; otherwise the match the user has
            // made the default mail app wins, and if there is none the user picks from a list.
            if (resInfo.size == 1) info = resInfo[0] else {
                // When no default is set, resolveActivity returns the system resolver activity,
                // whose name matches no entry in resInfo. In that case info stays null and the
                // list dialog is used.
                val defaultApp = pm.resolveActivity(emailDummyIntent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
                for (ri in resInfo) {
                    // Only activity class names are compared, not package names. If several
                    // entries match, the last one wins.
                    if (ri.activityInfo.name == defaultApp?.name) {
                        info = ri
                    }
                }
            }
            if (info != null) {
                sendEmailWithApp(p_context, emailId, subject, body, info)
            } else {
                // Entry i of items is the app label of resInfo[i], so the index the dialog reports
                // maps straight back to resInfo.
                val items = arrayOfNulls<String>(resInfo.size)
                for (i in resInfo.indices) {
                    items[i] = resInfo[i].activityInfo.applicationInfo.loadLabel(pm).toString()
                }
                val builder = AlertDialog.Builder(p_context)
                builder.setTitle("Share with")
                builder.setItems(items) { _: DialogInterface?, which: Int ->
                    sendEmailWithApp(p_context, emailId, subject, body, resInfo[which])
                }
                val alert = builder.create()
                alert.show()
            }
        } catch (ex: java.lang.Exception) {
            Log.e("ContentValues", "Can't send email", ex)
        }
    }

    /**
     * Builds the mail intent and launches the given activity directly by its component. With no
     * ResolveInfo, it falls back to the system chooser.
     */
    protected fun sendEmailWithApp(p_context: Context, emailId: String?, subject: String?, body: String?, info: ResolveInfo?) {
        try {
            // The mailto: SENDTO the mail apps were found with. The component is set explicitly
            // below, so an app found only by the message/rfc822 query gets this intent too.
            val emailApp = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            // EXTRA_EMAIL expects a String array. Wrapping emailId makes it the single "To"
            // recipient.
            emailApp.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailId))
            // Null subject or body are sent as empty strings rather than left out.
            emailApp.putExtra(Intent.EXTRA_SUBJECT, subject ?: "")
            emailApp.putExtra(Intent.EXTRA_TEXT, body ?: "")
            if (info != null) {
                val activity = info.activityInfo
                val name = ComponentName(activity.packageName, activity.name)
                emailApp.component = name
                // An explicit component skips intent resolution. If the target activity cannot be
                // started, the exception is caught below and logged.
                p_context.startActivity(emailApp)
            } else {
                p_context.startActivity(Intent.createChooser(emailApp, "Select Email app"))
            }
        } catch (ex: java.lang.Exception) {
            Log.e("ContentValues", "Error sending email", ex)
        }
    }
}
