/*
 * Drives the all-files-access screen: tapping OK must start the system page for this package's
 * all-files permission for a result. The result handler must then read the app-op itself rather
 * than trust the result code. The same request is answered twice with RESULT_OK, first with the op
 * errored and then allowed. Only the second answer may set the accessper preference and finish the
 * screen.
 */
package com.zenlavex.offline.ui.fileaccesspermission

import android.app.Activity
import android.app.AppOpsManager
import android.provider.Settings
import android.view.View
import app.options.PrefsHelper
import com.zenlavex.offline.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class FileAccessPermissionActivityTest {

    @Test
    fun okOpensAllFilesAccessSettingsAndAGrantSetsAccessper() {
        val activity = Robolectric.buildActivity(FileAccessPermissionActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btn_ok_permission).performClick()

        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.action)
        assertEquals("package:com.zenlavex.offline", request.intent.dataString)

        // Registered before either answer, so both answers meet the same storage state and differ
        // only in the app-op mode set inside answer.
        ShadowEnvironment.addExternalDir("emulated") // the device's shared storage
        val appOps = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        fun answer(mode: Int) {
            appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.applicationInfo.uid, activity.packageName, mode)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
        answer(AppOpsManager.MODE_ERRORED)
        assertFalse(PrefsHelper(activity).getBoolean("accessper"))
        assertFalse(activity.isFinishing)
        answer(AppOpsManager.MODE_ALLOWED)
        assertTrue(PrefsHelper(activity).getBoolean("accessper"))
        assertTrue(activity.isFinishing)
    }
}
