/*
 * Checks that the about screen shows its title in the toolbar and that the back icon finishes the
 * activity.
 */
package com.zenlavex.offline.fragment.aboutus

import android.view.View
import android.widget.TextView
import com.zenlavex.offline.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutUsActivityTest {

    @Test
    fun opensAndGoesBack() {
        val activity = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.menu_about_us), activity.findViewById<TextView>(R.id.tv_text_toolbar).text.toString())

        activity.findViewById<View>(R.id.iv_back_toolbar).performClick()
        assertTrue(activity.isFinishing)
    }
}
