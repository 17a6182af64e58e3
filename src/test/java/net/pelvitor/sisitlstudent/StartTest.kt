/*
 * Checks startup in two modes. In plain mode, ShadowPlainModeResources makes enable_security read
 * as false. In secure mode, an inactive device admin is asked for before the portal loads.
 */
package net.pelvitor.sisitlstudent

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.os.Environment
import android.view.View
import android.view.WindowManager
import android.widget.Button

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    @Config(shadows = [ShadowPlainModeResources::class])
    fun plainStartShowsThePortal() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        downloads.mkdirs()
        // A file named sisitl_ plus a number plus .apk is removed at start; other names in
        // Downloads stay.
        val oldApk = File(downloads, "sisitl_1700000000.apk").apply { writeText("old") }
        val kept = listOf(File(downloads, "other.apk"), File(downloads, "itl.txt")).onEach { it.writeText("kept") }

        val activity = startApp(adminActive = false).get()

        // In plain mode an inactive admin brings no prompt, yet FLAG_SECURE is still set.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        for (view in listOf(activity.webView(), activity.errorView())) {
            assertTrue(view.settings.javaScriptEnabled)
            // Both views expose the activity to page scripts as studentApp.
            assertSame(activity, shadowOf(view).getJavascriptInterface("studentApp"))
        }
        // errorView is preloaded with the connection-lost page while the portal shows the login
        // page.
        assertEquals(CONNECTION_LOST, shadowOf(activity.errorView()).lastLoadedUrl)
        assertEquals(LOGIN_URL, shadowOf(activity.webView()).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.webView().visibility)
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btnRefresh).visibility)
        assertEquals(1, shadowOf(connectivityManager).networkCallbacks.size)
        // The removal is polled for, as it need not be done when setup returns.
        waitUntil { !oldApk.exists() }
        assertTrue(kept.all { it.exists() })
    }

    @Test
    @Config(shadows = [ShadowPlainModeResources::class])
    fun plainModeIgnoresSessionAndSecurityCalls() {
        val activity = startApp(adminActive = false).get()

        // startSTMService still answers true, but the session, the bars, the scripts and the
        // five-tap dialog stay untouched.
        assertTrue(activity.startSTMService())
        activity.proceedCheckDisconnection()
        idle()
        assertFalse(activity.barsHidden())
        assertFalse(MainActivity.sessionStarted)
        assertNull(activity.lastScript())
        assertNull(tapThumbnail(activity, 5))
        assertFalse(activity.getIsLoaner())
    }

    @Test
    fun secureStartAsksForDeviceAdminThenShowsThePortal() {
        val activity = startApp(adminActive = false).get()

        val prompt = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.action)
        // The prompt names the app's admin receiver and explains itself with grant_admin.
        assertEquals(adminComponent, prompt.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        assertEquals(activity.getString(R.string.grant_admin), prompt.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION))
        // Nothing loads until the prompt is answered.
        assertNull(shadowOf(activity.webView()).lastLoadedUrl)

        // Robolectric does not act on the prompt, so the test activates the admin itself before
        // returning RESULT_OK.
        shadowOf(devicePolicyManager).setActiveAdmin(adminComponent)
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null)
        idle()
        assertEquals(LOGIN_URL, shadowOf(activity.webView()).lastLoadedUrl)
    }

    @Test
    fun cancelledAdminPromptTellsWhyAndAsksAgain() {
        val activity = startApp(adminActive = false).get()
        val prompt = shadowOf(activity).nextStartedActivityForResult.intent

        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null)
        idle()

        // A cancelled prompt shows approve_admin, asks again and still loads nothing.
        assertEquals(activity.getString(R.string.approve_admin), ShadowToast.getTextOfLatestToast())
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertNull(shadowOf(activity.webView()).lastLoadedUrl)
    }
}
