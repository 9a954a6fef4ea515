/*
 * Checks the help form's validation order and the mail it hands off. A fake mail app is registered
 * first so a mailto intent can resolve. Then the test submits three times: with nothing filled in,
 * with only a question, and with both fields filled. The error dialog names the first missing
 * field, and the last submit starts the mail app.
 */
package com.zenlavex.offline.fragment.helpandsupport

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zenlavex.offline.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HelpSupportActivityTest {

    private fun errorShown() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_error_msg_dialog).text.toString()

    @Test
    fun refusesAnEmptyQuestionThenAnEmptyMessageThenSendsTheMail() {
        // Registers an activity that accepts ACTION_SENDTO with the mailto scheme, so the package
        // manager has a component to resolve the send intent to.
        val mailApp = ComponentName("com.example.mail", "com.example.mail.Compose")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(mailApp)
            addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })
        }
        val activity = Robolectric.buildActivity(HelpSupportActivity::class.java).setup().get()
        val submit = activity.findViewById<View>(R.id.tvHelpSubmit)

        // With both fields empty, the question error is shown first.
        submit.performClick()
        assertEquals(activity.getString(R.string.question_is_mandatory), errorShown())
        activity.findViewById<EditText>(R.id.edHelpEnterQuestion).setText("Where are my videos?")
        submit.performClick()
        assertEquals(activity.getString(R.string.help_message_is_mandatory), errorShown())
        activity.findViewById<EditText>(R.id.edHelpMessage).setText("The list stays empty.")
        submit.performClick()

        // The mail intent names the resolved component directly. The question becomes the subject
        // and the message becomes the body.
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("com.example.mail.Compose", mail.component!!.className)
        assertArrayEquals(arrayOf("support@helpdesk.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Where are my videos?", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("The list stays empty.", mail.getStringExtra(Intent.EXTRA_TEXT))
    }
}
