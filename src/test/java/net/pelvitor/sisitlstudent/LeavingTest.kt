/*
 * Checks how the activity reports a student leaving. Each case evaluates the portal's
 * sendStudentConnectionStatus script with a DisconnectionType id, and a pause also starts
 * MainActivity again. The last two tests cover the session asking to become the home app and the
 * admin reset handing the home role back.
 */
package net.pelvitor.sisitlstudent

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.provider.Settings

import net.pelvitor.webitlstudent.DisconnectionType

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LeavingTest {
    @Test
    fun leavingDuringSessionTellsSupervisorsAndBringsTheAppBack() {
        val controller = startApp()
        val activity = controller.get()
        // Back reports and keeps the activity only with the session page loaded;
        // backOutsideSessionClosesTheApp shows the other case.
        activity.webView().loadUrl(SESSION_URL)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(connectionStatusScript(DisconnectionType.BackButton.type), activity.lastScript())
        assertFalse(activity.isFinishing)

        controller.pause()
        assertEquals(connectionStatusScript(DisconnectionType.HomeButton.type), activity.lastScript())
        // The new start of MainActivity is polled for, as one idle of the main looper need not
        // bring it.
        waitUntil { shadowOf(context).peekNextStartedActivity() != null }
        val comeBack = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, comeBack.component!!.className)
        // The intent is started outside an activity, so it needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(comeBack.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun backOutsideSessionClosesTheApp() {
        val activity = startApp().get()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertNull(activity.lastScript())
    }

    @Test
    fun focusLossIsReportedAfterThreeSecondsUnlessRotatingIgnoredOrRegained() {
        val controller = startApp()
        val activity = controller.get()
        // A configuration change, the ignore flag and a loss regained within the delay must each
        // leave no report.
        activity.onConfigurationChanged(Configuration(activity.resources.configuration))
        activity.onWindowFocusChanged(false)
        activity._ignoreWindowFocusChanged = true
        activity.onWindowFocusChanged(false)
        controller.windowFocusChanged(false)
        controller.windowFocusChanged(true)
        // 3.3 s of wall time passes the three-second delay, so any pending report would have run
        // by now.
        Thread.sleep(3300)
        idle()
        assertNull(activity.lastScript())

        controller.windowFocusChanged(false)
        idle()
        // The report waits for the delay, so right after the loss nothing has been evaluated yet.
        assertNull(activity.lastScript())
        waitUntil { activity.lastScript() == connectionStatusScript(DisconnectionType.AppFocusOut.type) }
    }

    @Test
    fun closedNetworkAndClosedAppAreReported() {
        val controller = startApp()
        val activity = controller.get()
        // The closed-network check reports type 4 without any network event.
        activity.proceedCheckDisconnection()
        idle()
        assertEquals(connectionStatusScript(DisconnectionType.NetworkClosed.type), activity.lastScript())

        activity.startSTMService()
        idle()
        // Destroying the activity during a session reports type 1 and leaves no network callback
        // registered.
        controller.pause().stop().destroy()
        assertEquals(connectionStatusScript(DisconnectionType.BackButton.type), activity.lastScript())
        assertTrue(shadowOf(connectivityManager).networkCallbacks.isEmpty())
    }

    @Test
    fun sessionAsksToBeTheHomeAppUntilAccepted() {
        setAnotherHomeApp()
        val activity = startApp().get()
        assertTrue(activity.startSTMService())
        idle()
        // With another app as home, starting the session opens home settings instead of hiding the
        // bars.
        val prompt = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_HOME_SETTINGS, prompt.action)
        assertFalse(activity.barsHidden())

        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(activity.getString(R.string.approve_homeui), ShadowToast.getTextOfLatestToast())
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_HOME_SETTINGS, again.action)

        // The other home app's entry is dropped before RESULT_OK, which lets the session go on and
        // hide the bars.
        shadowOf(context.packageManager).removeResolveInfosForIntent(homeIntent, "android")
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, null)
        idle()
        assertTrue(activity.barsHidden())
    }

    @Test
    fun adminResetHandsTheHomeRoleBack() {
        val activity = startApp().get()
        activity.startSTMService()
        idle()
        val dialog = tapThumbnail(activity, 5)
        // The student picks another home app in the settings that the reset opens.
        Thread { Thread.sleep(300); setAnotherHomeApp() }.start()
        enterAdminCredentials(dialog, activity.getString(R.string.admin_username), activity.getString(R.string.admin_password))

        val handBack = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_HOME_SETTINGS, handBack.action)
        // The hand-back prompt names the other home app's package through the preferred-package
        // extra.
        assertEquals("android", handBack.getStringExtra("com.android.updaterservice.PREFERRED_PACKAGE_KEY"))
        // The reset also ends the session and clears user data.
        assertFalse(MainActivity.sessionStarted)
        assertTrue(shadowOf(activityManager).isApplicationUserDataCleared)
    }
}
