/*
 * Gives the tests one way to start the app and to see what it did. startApp resets static state
 * and launches MainActivity, idle and waitUntil drive the main looper, and small accessors read
 * views, scripts, dialogs and services.
 */
package net.pelvitor.sisitlstudent

import android.app.ActivityManager
import android.app.Application
import android.app.Dialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

// What the tests play of the device: its id, the device-admin and home-app answers, and the start.

const val ANDROID_ID = "5a1e0c3b9d2f4e61"
/**
 * The activity reads the id that startApp stores, so the expected login URL carries it too.
 */
const val LOGIN_URL = "https://portal.school.example/login?deviceId=$ANDROID_ID"
const val SESSION_URL = "https://portal.school.example/sessions/12"
const val CONNECTION_LOST = "file:///android_asset/connection_is_lost.html"
const val SERVER_NOT_RESPONDING = "file:///android_asset/server_not_responding.html"

/**
 * These are getters, not values, so each access follows the application of the running test.
 */
val context: Application get() = RuntimeEnvironment.getApplication()
val devicePolicyManager get() = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
val connectivityManager get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
val adminComponent get() = ComponentName(context, PELVITORAdminReceiver::class.java)
val homeIntent: Intent get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

/** Starts the app as Android does, from the manifest's launcher entry. */
fun startApp(adminActive: Boolean = true): ActivityController<MainActivity> {
    // The flag is static, so it is cleared to keep one test's session out of the next.
    MainActivity.sessionStarted = false
    // The id is stored before the activity is built, so it is there when the activity starts.
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
    // With the admin already active, a secure start skips the device-admin prompt.
    if (adminActive) shadowOf(devicePolicyManager).setActiveAdmin(adminComponent)
    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    // setup takes the activity through create, start and resume; idle then runs what those steps
    // posted.
    return Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup().also { idle() }
}

/**
 * Runs main-looper tasks that are due now; delayed tasks wait for idleFor.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Polls for up to 10 000 ms of wall time, idling the looper between 20 ms sleeps, so about 500
 * rounds at most; check then throws IllegalStateException.
 */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(20)
    }
}

/** Another app is the home app: the system answers the home intent with its resolver. */
fun setAnotherHomeApp() {
    val resolver = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = "android"; name = "ResolverActivity" }
    }
    // The home intent then resolves to the resolver in package android rather than to this app.
    shadowOf(context.packageManager).addResolveInfoForIntent(homeIntent, resolver)
}

fun MainActivity.webView(): WebView = findViewById(R.id.webView)
fun MainActivity.errorView(): WebView = findViewById(R.id.errorView)
fun MainActivity.lastScript(): String? = shadowOf(webView()).lastEvaluatedJavascript
/**
 * True when neither status bars nor navigation bars are among the requested visible types.
 */
fun MainActivity.barsHidden() =
    window.insetsController!!.requestedVisibleTypes and
        (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()) == 0
/**
 * The exact script the activity evaluates for a disconnection id, for example 3 for AppFocusOut.
 */
fun connectionStatusScript(type: Int) =
    "window.uiConnection.zone.run(() => {return window.uiConnection.sendStudentConnectionStatus($type);});"

/** A build of the app with enable_security false, without changing the shipped resources. */
@Implements(Resources::class)
class ShadowPlainModeResources : ShadowResources() {
    @RealObject
    private lateinit var resources: Resources

    /**
     * Only enable_security reads as false; other ids go through the Direct reflector, which calls
     * the real method rather than this shadow again.
     */
    @Implementation
    protected fun getText(id: Int): CharSequence =
        if (id == R.string.enable_security) "false"
        else reflector(ResourcesReflector::class.java, resources).getText(id)

    @ForType(Resources::class)
    interface ResourcesReflector {
        @Direct
        fun getText(id: Int): CharSequence
    }
}

val activityManager get() = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

/** Taps the thumbnail, and returns the dialog that shows then, if any. */
fun tapThumbnail(activity: MainActivity, times: Int): Dialog? {
    // Clicks, then idles once; returns null when no dialog was shown or the latest one is closed.
    repeat(times) { activity.findViewById<View>(R.id.thumbnail).performClick() }
    idle()
    return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
}

fun enterAdminCredentials(dialog: Dialog?, username: String, password: String) {
    // Throws NullPointerException when no dialog opened.
    dialog!!.findViewById<EditText>(R.id.txt_username).setText(username)
    dialog.findViewById<EditText>(R.id.txt_password).setText(password)
    dialog.findViewById<Button>(R.id.btn_ok).performClick()
    idle()
}
