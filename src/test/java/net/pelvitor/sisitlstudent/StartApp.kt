package net.pelvitor.sisitlstudent

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.view.View
import android.view.ViewGroup

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import kotlin.system.exitProcess

/**
 * The app's start on this machine: `mvn -q test-compile exec:exec`. Robolectric, the host here as
 * Android is on a device, creates MainActivity from the manifest's launcher entry. This class plays
 * the device's part that no user code can, accepting the device-admin prompt as a user tapping
 * Activate would, and prints what the app then shows. Surefire does not pick it up (no Test in
 * its name).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // startApp (TestDevice.kt) gives the device its id, which Robolectric's has none of.
        val activity = startApp(adminActive = false).get()

        val prompt = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).nextStartedActivity // the same start, in the list of all starts
        if (prompt?.intent?.action == DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN) {
            println("Device-admin prompt: " + prompt.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION))
            shadowOf(devicePolicyManager).setActiveAdmin(adminComponent)
            shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null)
            println("Device-admin prompt answered: Activate")
            idle()
        }

        println("Portal URL: " + shadowOf(activity.webView()).lastLoadedUrl)
        println("Visible views: " + visibleViews(activity.findViewById(android.R.id.content)).joinToString())
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("Dialog: $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        shadowOf(activity).nextStartedActivity?.let { println("Started activity: $it") }
    }

    private fun visibleViews(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val name = if (view.id != View.NO_ID) listOf(view.resources.getResourceEntryName(view.id)) else emptyList()
        val children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { visibleViews(group.getChildAt(it)) } }
        return name + (children ?: emptyList())
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
