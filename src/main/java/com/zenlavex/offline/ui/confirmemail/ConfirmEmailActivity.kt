/*
 * Collects an email address twice, checks it, saves it to shared preferences under
 * "prefemailvalue", and then opens the next screen chosen by the "fromprivate" intent extra.
 * onCreate binds the views, draws a masked PIN hint with a colour gradient, and attaches both
 * inputs to this activity's EditTextWatcher callbacks. Typing updates the email fields and the box
 * backgrounds, while the submit button re-reads both inputs before validating. Any failed check
 * shows a blurred bottom-sheet dialog, and success routes to MainActivityNew or AlbumActivity with
 * a "fromconfirmemail" extra.
 */
package com.zenlavex.offline.ui.confirmemail

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.zenlavex.offline.MainActivityNew
import com.zenlavex.offline.R
import com.zenlavex.offline.ui.album.AlbumActivity
import app.ui.BaseActivity
import app.options.EditTextWatcher
import app.options.EditTextWatcherBinder
import transition.ActivityTransition

class ConfirmEmailActivity : BaseActivity(), EditTextWatcher{

    /**
     * Holds the trimmed input text. onTextChanged refreshes it on every edit and readEmailInputs
     * refreshes it again on submit.
     */
    private var email:String = ""
    private var confirmEmail:String = ""
    /**
     * Stays empty unless the launching intent carries the extra, and then no navigation branch
     * matches.
     */
    private var fromSource:String = ""
    private var bucketId:String = ""
    /**
     * Every lateinit view is assigned in onCreate, so reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var backIcon: ImageView
    lateinit var toolbarTitle: MaterialTextView
    lateinit var emailLayout: LinearLayout
    lateinit var confirmEmailLayout: LinearLayout
    lateinit var emailInput: EditText
    lateinit var confirmEmailInput: EditText
    lateinit var submitButton: MaterialTextView
    lateinit var pinDataView: MaterialTextView
    private lateinit var analytics: FirebaseAnalytics

    /**
     * Getters return the cached strings, which the submit handler reads only after readEmailInputs
     * has refreshed them.
     */
    fun getEmail(): String {
        return email
    }
    fun getConfirmEmail(): String {
        return confirmEmail
    }
    fun getFromSource(): String {
        return fromSource
    }

    fun getBucketId(): String {
        return bucketId
    }

    /**
     * Builds a new dialog on each call, using a blurred capture of the current screen (radius 40)
     * as its window background. The capture must be non-null because of the !! on the next lines.
     */
    private fun showErrorDialog(errmsg: String) {
        val errorDialog = BottomSheetDialog(this, R.style.CommentDialogTheme)
        errorDialog.setContentView(R.layout.dialog_common_error)
        val currentScreenBitmap = commonUtils.captureScreen(this)
        val blurBitmap = commonUtils.fastBlur(currentScreenBitmap!!, 40)
        val bitmapDrawable = BitmapDrawable(resources, blurBitmap)
        errorDialog.window?.setBackgroundDrawable(bitmapDrawable)
        val errorMessageView: MaterialTextView = errorDialog.findViewById(R.id.tv_error_msg_dialog)!!
        val okButton: MaterialTextView = errorDialog.findViewById(R.id.tv_btn_ok_dialog)!!
        okButton.setOnClickListener(DismissClickListener(errorDialog))
        errorMessageView.text = errmsg
        errorDialog.show()
    }

    /**
     * Closes only the dialog it was built with, so each error dialog gets its own listener.
     */
    private class DismissClickListener(private val dialog: BottomSheetDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_email)
        analytics = Firebase.analytics
        val bundle = Bundle()
        bundle.putString("screen_class","ConfirmEmailActivity")
        analytics.logEvent("screen_view",bundle)
        // Both extras are optional. When one is present, the !! assumes it holds a non-null
        // string.
        if(intent.hasExtra("fromprivate")){
            fromSource = intent.getStringExtra("fromprivate")!!
        }
        if(intent.hasExtra("bucketId")){
            bucketId = intent.getStringExtra("bucketId")!!
        }
        backIcon = findViewById(R.id.iv_back_toolbar)
        toolbarTitle = findViewById(R.id.tv_text_toolbar)
        emailLayout = findViewById(R.id.ll_email_id)
        confirmEmailLayout = findViewById(R.id.ll_confirm_email_id)
        emailInput = findViewById(R.id.etEmail)
        confirmEmailInput = findViewById(R.id.etEmail_confirm)
        submitButton = findViewById(R.id.tv_submit_btn)
        pinDataView = findViewById(R.id.tv_pin_data)
        // The hint shows " **" followed by pin3 and pin4 in upper case. For example, pin3 "5" and
        // pin4 "ab" give " **5AB".
        val pin3: String = sharedPref.getString("pin3")
        val pin4: String = sharedPref.getString("pin4")
        val upperPin4: String =
            pin4.uppercase()
        pinDataView.text = " **" + pin3.toString() + upperPin4
        // Paint the PIN hint with a horizontal colour gradient
        val textPaint = pinDataView.paint
        val textWidth = textPaint.measureText(" **" + sharedPref.getString("pin3") + sharedPref.getString(
            "pin4"))
        val textHeight = pinDataView.textSize
        // The gradient runs diagonally from (0,0) to (textWidth, textHeight). The three colours
        // are spaced evenly because positions is null, and CLAMP repeats the edge colours past the
        // ends.
        val gradient = LinearGradient(
            0f,
            0f,
            textWidth,
            textHeight, intArrayOf(
                Color.parseColor("#0795FF"),
                Color.parseColor("#9D35FE"),
                Color.parseColor("#FB6965")
            ), null, Shader.TileMode.CLAMP
        )
        pinDataView.paint.shader = gradient
        backIcon.visibility = View.VISIBLE
        toolbarTitle.visibility = View.VISIBLE
        toolbarTitle.setText(R.string.private_files)
        backIcon.setOnClickListener {
            onBackPressed()
        }

        // Checks run in a fixed order and only the first failure is shown: email empty, email
        // invalid, confirm empty, confirm invalid, then mismatch. The email is stored only after
        // all five pass.
        submitButton.setOnClickListener {
            readEmailInputs()
            if (validation.isEmpty(getEmail()))
                showErrorDialog(resources.getString(R.string.emailempty))
            else if (!validation.isValidEmail(getEmail()))
                showErrorDialog(resources.getString(R.string.emailinvalid))
            else if (validation.isEmpty(getConfirmEmail()))
                showErrorDialog(resources.getString(R.string.confirmemailempty))
            else if (!validation.isValidEmail(getConfirmEmail()))
                showErrorDialog(resources.getString(R.string.confirmemailvalid))
            else if (getEmail() != getConfirmEmail())
                showErrorDialog(resources.getString(R.string.confirmemailneddstobesame))
            else
            {
                sharedPref.putString("prefemailvalue", getEmail())
                Log.e("PRIVATEFILE","PRIVATEFILE --- Submit click --- fromPrivate :-->> "+getFromSource())
                // The three source checks are separate ifs with distinct literals, so at most one
                // fires. Only the album branch calls finish(); the other two leave this activity
                // to the CLEAR_TOP flag.
                if(getFromSource() == "fromHomeFragment")
                {
                    val intent = Intent(this, MainActivityNew::class.java)
                    intent.putExtra("fromconfirmemail","openlock")
                    // NEW_TASK with CLEAR_TOP removes any activities above an existing
                    // MainActivityNew in its task before delivering the intent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    ActivityTransition.animate(this)
                }
                if(getFromSource() == "fromNavigation")
                {
                    val intent = Intent(this, MainActivityNew::class.java)
                    intent.putExtra("fromconfirmemail","openprivatelist")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    ActivityTransition.animate(this)
                }
                if(getFromSource() == "fromAlbum")
                {
                    val intent = Intent(this, AlbumActivity::class.java)
                    intent.putExtra("fromconfirmemail","openPrivateLock")
                    // Passes the bucketId received at launch back to AlbumActivity. It is empty if
                    // no bucketId extra was sent.
                    intent.putExtra("bucketId",getBucketId())
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    ActivityTransition.animate(this)
                    finish()
                }


            }

        }


        val mtextWatcherEmail: EditTextWatcherBinder =
            EditTextWatcherBinder()
        // Both binders report to this activity, so onTextChanged has to tell the two inputs apart
        // by comparing the EditText it receives.
        mtextWatcherEmail.bind(emailInput).watch(this)



        val mtextWatcherConfirmEmail: EditTextWatcherBinder =
            EditTextWatcherBinder()
        mtextWatcherConfirmEmail.bind(confirmEmailInput).watch(this)

    }

    /**
     * Must run before the validation reads the getters, so that the checks use the text exactly as
     * it is at the moment of the click.
     */
    fun readEmailInputs() {
        email = emailInput.text.toString().trim()
        confirmEmail = confirmEmailInput.text.toString().trim()

    }

    override fun beforeTextChanged(
        editText: EditText?,
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        editText: EditText?,
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
        // The !! requires the binder to pass a non-null EditText. Input that is only whitespace
        // trims to empty and gets the deselected background.
        if (editText!! == emailInput) {
            email = emailInput.text.toString().trim()
            if (email.isNotEmpty()) {

                emailLayout.setBackgroundResource(R.drawable.ic_enter_your_text_box)

            } else {

                emailLayout.setBackgroundResource(R.drawable.ic_bg_deselected_textbox)
            }
        } else if (editText == confirmEmailInput) {
            confirmEmail = confirmEmailInput.text.toString().trim()
            if (confirmEmail.isNotEmpty()) {

                confirmEmailLayout.setBackgroundResource(R.drawable.ic_enter_your_text_box)

            } else {
                confirmEmailLayout.setBackgroundResource(R.drawable.ic_bg_deselected_textbox)
            }
        }

    }

    override fun afterTextChanged(editText: EditText?, s: Editable?) {
    }



}
