/*
 * Shows a screen asking the user to grant all-files storage access and records the outcome in the
 * inherited sharedPref. The OK button opens the system settings page for this package, or the
 * general all-files access list if that first launch throws. The settings result comes back to
 * onActivityResult, which on Android 11 and later checks Environment.isExternalStorageManager,
 * writes the answer under "accessper" and closes the screen only when access was granted. The
 * checkbox writes its own state under a separate key, "accesspermission". Cancel opens a
 * non-cancelable dialog whose OK leads to MainActivityNew.
 */
package com.zenlavex.offline.ui.fileaccesspermission

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.widget.CompoundButton
import app.ui.BaseActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.zenlavex.offline.MainActivityNew
import com.zenlavex.offline.R

class FileAccessPermissionActivity : BaseActivity(),
    CompoundButton.OnCheckedChangeListener {
    /**
     * Bound in initViews; reading one before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var checkboxPermission: MaterialCheckBox
    lateinit var okButton: MaterialButton
    lateinit var cancelButton: MaterialButton

    private val tag = "PermissionActivity"

    private lateinit var analytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_access_permission)

        analytics = Firebase.analytics
        val bundle = Bundle()
        // The screen class is passed as a fixed string, so analytics records this literal text
        // rather than a name taken from the class.
        bundle.putString(
            FirebaseAnalytics.Param.SCREEN_CLASS,
            "FileAcessPermissionActivity"
        )

        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)

        // Must follow setContentView, because findViewById searches the layout it inflated.
        initViews()
    }

    private fun initViews() {
        checkboxPermission = findViewById(R.id.checkbox_permission)
        okButton = findViewById(R.id.btn_ok_permission)
        cancelButton = findViewById(R.id.btn_cancel_permission)
        // The activity is its own listener, so every toggle of the checkbox reaches
        // onCheckedChanged.
        checkboxPermission.setOnCheckedChangeListener(this)
        okButton.setOnClickListener {
            setRequestingPermission(true)
            // 2296 is the request code for the all-files access settings screen
            try {
                Log.e("PERMISSION", "PERMISSION --- In requestPermission --- IF in try")
                // InlinedApi is suppressed because this settings action constant belongs to a
                // newer API level than the lint check expects.
                @SuppressLint("InlinedApi") val intent =
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                // A "package:" URI with this app's own name opens the access toggle for this app
                // alone rather than the full list.
                intent.data = Uri.parse(
                    String.format(
                        "package:%s",
                        applicationContext.packageName
                    )
                )
                // The result returns to onActivityResult under the same request code.
                startActivityForResult(intent, 2296)
            } catch (e: Exception) {
                Log.e("PERMISSION", "PERMISSION --- In requestPermission --- IF catch")
                @SuppressLint("InlinedApi") val intent = Intent()
                // Fallback when the per-app launch throws, for example when no activity handles
                // it: this opens the list of all apps, where the user picks this one.
                intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                startActivityForResult(intent, 2296)
            }
        }

        cancelButton.setOnClickListener {
            showFunctionalityDialog()
        }

    }


    /**
     * isExternalStorageManager exists only from API 30, and the SDK_INT check below keeps it from
     * running on older versions.
     */
    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes, and any result on versions before Android 11, fall through and
        // write nothing.
        if (requestCode == 2296 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                sharedPref.putBoolean("accessper", true)
                finish()
            } else {
                // On denial the screen stays open, so the user can tap OK again.
                sharedPref.putBoolean("accessper", false)
            }
        }


    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Reads the checkbox directly rather than the isChecked argument; both agree because this
        // listener is attached only to checkboxPermission.
        if (checkboxPermission.isChecked) {
            Log.e(tag, "onCheckedChanged:----")
            sharedPref.putBoolean("accesspermission", true)
        } else {
            Log.e(tag, "onCheckedChanged:===")
            sharedPref.putBoolean("accesspermission", false)
        }
    }

    public fun setRequestingPermission(value: Boolean) {
    }

    private fun showFunctionalityDialog() {
        val builder = AlertDialog.Builder(this)
        // With cancel disabled, back and outside taps do not close the dialog, so the user must
        // pick a button.
        builder.setCancelable(false)
        builder.setMessage(R.string.functionality_not_working)
        builder.setPositiveButton(R.string.ok) { dialog, which ->
            val homeIntent =
                Intent(
                    this@FileAccessPermissionActivity,
                    MainActivityNew::class.java
                )
            startActivity(homeIntent)
            // Finishing here takes this screen off the back stack, so pressing back in the main
            // screen does not return to it.
            this.finish()
            dialog.dismiss()
        }
        // Only closes the dialog and leaves the user on the permission screen.
        builder.setNegativeButton(R.string.cancel) { dialog, _ ->
            dialog.dismiss()
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }


}
