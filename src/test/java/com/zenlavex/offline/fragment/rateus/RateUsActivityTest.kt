/*
 * Checks the rate screen: the chosen rating shows as a toast, the feedback box background follows
 * whether text was entered, and the store button opens the app's store page.
 */
package com.zenlavex.offline.fragment.rateus

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.willy.ratingbar.ScaleRatingBar
import com.zenlavex.offline.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RateUsActivityTest {

    @Test
    fun reportsTheRatingHighlightsTheFeedbackBoxAndOpensTheStorePage() {
        val activity = Robolectric.buildActivity(RateUsActivity::class.java).setup().get()

        // Setting 4 stars shows the float as text, "4.0".
        activity.findViewById<ScaleRatingBar>(R.id.rb_simpleratingbar).rating = 4f
        assertEquals("4.0", ShadowToast.getTextOfLatestToast())

        val box = activity.findViewById<View>(R.id.llFeedback)
        // getDrawable returns a new instance on each call, so backgrounds are compared by their
        // shared constant state.
        fun drawn(id: Int) = ContextCompat.getDrawable(activity, id)!!.constantState
        val feedback = activity.findViewById<EditText>(R.id.edFeedback)
        feedback.setText("Plays everything")
        assertSame(drawn(R.drawable.ic_enter_your_text_box), box.background.constantState)
        // Text of only spaces counts as empty and brings back the deselected background.
        feedback.setText("  ")
        assertSame(drawn(R.drawable.ic_bg_deselected_textbox), box.background.constantState)

        activity.findViewById<View>(R.id.tv_btn_googleplay).performClick()
        // The store page is opened as a plain ACTION_VIEW of a web link.
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.zenlavex.offline", store.dataString)
    }
}
