/*
 * Checks the hidden admin reset. Five thumbnail taps within five seconds open the credential
 * dialog. The right user name and password then show the bars, clear the app's user data, drop
 * device admin and kill the package's background processes. Most tests call setAnotherHomeApp
 * first, so another app already holds the home role when the reset runs.
 */
package net.pelvitor.sisitlstudent

import android.os.Looper
import android.view.View
import android.widget.Button

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdminResetTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own activity with device
     * admin active.
     */
    private val activity = startApp().get()
    private val username = activity.getString(R.string.admin_username)
    private val password = activity.getString(R.string.admin_password)

    @Test
    fun fiveTapsAndRightCredentialsResetTheExamSecurity() {
        // A running session hides the bars, which the reset must show again.
        activity.startSTMService()
        idle()
        setAnotherHomeApp()
        val dialog = tapThumbnail(activity, 5)

        enterAdminCredentials(dialog, username, password)

        assertFalse(dialog!!.isShowing)
        assertFalse(activity.barsHidden())
        assertTrue(shadowOf(activityManager).isApplicationUserDataCleared)
        assertFalse(devicePolicyManager.isAdminActive(adminComponent))
        assertEquals(context.packageName, shadowOf(activityManager).backgroundPackage)
    }

    @Test
    fun tapsCountOnlyWithinFiveSeconds() {
        assertNull(tapThumbnail(activity, 4))
        // Moving the main looper on five seconds drops the first four taps, so one more tap is not
        // the fifth; four taps after it make five.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(tapThumbnail(activity, 1))
        assertNotNull(tapThumbnail(activity, 4))
    }

    @Test
    fun wrongOrEmptyCredentialsKeepTheDialogAndCancelClosesIt() {
        setAnotherHomeApp()
        val dialog = tapThumbnail(activity, 5)!!
        val invalid = dialog.findViewById<View>(R.id.txt_invalid)
        assertEquals(View.GONE, invalid.visibility)

        for ((user, pass) in listOf("" to "", username to "wrong")) {
            enterAdminCredentials(dialog, user, pass)
            assertTrue(dialog.isShowing)
            assertEquals(View.VISIBLE, invalid.visibility)
        }
        dialog.findViewById<Button>(R.id.btn_cancel).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // Cancelling leaves user data and device admin as they were.
        assertFalse(shadowOf(activityManager).isApplicationUserDataCleared)
        assertTrue(devicePolicyManager.isAdminActive(adminComponent))
    }

    @Test
    fun resetWithInactiveAdminOnlyKillsTheProcesses() {
        setAnotherHomeApp()
        devicePolicyManager.removeActiveAdmin(adminComponent)
        enterAdminCredentials(tapThumbnail(activity, 5), username, password)

        // With the admin already gone, the reset clears no user data but still kills the
        // background processes.
        assertFalse(shadowOf(activityManager).isApplicationUserDataCleared)
        assertEquals(context.packageName, shadowOf(activityManager).backgroundPackage)
    }
}
