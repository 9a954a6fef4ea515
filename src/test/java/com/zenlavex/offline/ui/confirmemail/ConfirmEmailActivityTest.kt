/*
 * Drives ConfirmEmailActivity's submit button through each rejected input in turn and then a valid
 * pair. submit() fills both fields, clicks, idles, and returns the error text of a newly shown
 * dialog, or null when the latest dialog is the same object as before the click. A valid pair is
 * saved to preferences and opens MainActivityNew.
 */
package com.zenlavex.offline.ui.confirmemail

import android.content.Intent
import android.os.Looper.getMainLooper
import android.widget.EditText
import android.widget.TextView
import app.options.PrefsHelper
import com.zenlavex.offline.MainActivityNew
import com.zenlavex.offline.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConfirmEmailActivityTest {

    @Test
    fun submitRefusesBadInputThenSavesTheEmailAndGoesOnAsTheExtraSays() {
        // The same fromprivate extra the search screen's lock flow sends.
        val intent = Intent(Intent.ACTION_MAIN).putExtra("fromprivate", "fromHomeFragment")
            .setClassName("com.zenlavex.offline", ConfirmEmailActivity::class.java.name)
        val activity = Robolectric.buildActivity(ConfirmEmailActivity::class.java, intent).setup().get()

        fun submit(email: String, confirm: String): String? {
            activity.findViewById<EditText>(R.id.etEmail).setText(email)
            activity.findViewById<EditText>(R.id.etEmail_confirm).setText(confirm)
            val before = ShadowDialog.getLatestDialog()
            activity.findViewById<TextView>(R.id.tv_submit_btn).performClick()
            shadowOf(getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog()
            // Identity against the dialog seen before the click tells a new error dialog from an
            // old one.
            return if (dialog === before) null else dialog.findViewById<TextView>(R.id.tv_error_msg_dialog).text.toString()
        }

        // Checks run in this order: email empty, email format, confirmation empty, confirmation
        // format, then a mismatch.
        assertEquals(activity.getString(R.string.emailempty), submit("", ""))
        assertEquals(activity.getString(R.string.emailinvalid), submit("me@", ""))
        assertEquals(activity.getString(R.string.confirmemailempty), submit("me@example.com", ""))
        assertEquals(activity.getString(R.string.confirmemailvalid), submit("me@example.com", "me@"))
        assertEquals(activity.getString(R.string.confirmemailneddstobesame), submit("me@example.com", "you@example.com"))
        // A matching valid pair shows no error dialog.
        assertEquals(null, submit("me@example.com", "me@example.com"))

        // Saved under the key the lock flow in SearchActivityTest reads.
        assertEquals("me@example.com", PrefsHelper(activity).getString("prefemailvalue"))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivityNew::class.java.name, next.component!!.className)
        // The next screen gets fromconfirmemail set to "openlock".
        assertEquals("openlock", next.getStringExtra("fromconfirmemail"))
    }
}
