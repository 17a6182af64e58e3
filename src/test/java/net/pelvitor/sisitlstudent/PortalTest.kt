/*
 * Checks the portal WebView and its bridge: the refresh button, the errorView pages after network
 * loss and load errors, refused SSL errors, the portal scripts and the bars in secure mode.
 * Scripts are seen as the last JavaScript evaluated on the portal. A marker evaluated first
 * therefore shows when a later call evaluated nothing.
 */
package net.pelvitor.sisitlstudent

import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.Button

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PortalTest {
    /**
     * Each test gets a new instance that starts its own activity with device admin active; both
     * WebViews are looked up once from it.
     */
    private val activity = startApp().get()
    private val webView = activity.webView()
    private val errorView = activity.errorView()

    private fun refresh() = activity.findViewById<Button>(R.id.btnRefresh)

    @Test
    fun refreshOutsideSessionLoadsLoginAndInsideAsksFirst() {
        webView.loadUrl("https://portal.school.example/home")
        // Outside a session the refresh loads the login page and disables the button; five seconds
        // on the main looper enable it again.
        refresh().performClick()
        idle()
        assertEquals(LOGIN_URL, shadowOf(webView).lastLoadedUrl)
        assertFalse(refresh().isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(refresh().isEnabled)

        // The session URL is loaded with a header, so a reload (without one) shows.
        webView.loadUrl(SESSION_URL, mapOf("marker" to "1"))
        refresh().performClick()
        val no = ShadowDialog.getLatestDialog()
        // No keeps the page, so the headers of the earlier load are still the last ones recorded.
        no.findViewById<Button>(R.id.btn_no).performClick()
        idle()
        assertFalse(no.isShowing)
        assertNotNull(shadowOf(webView).lastAdditionalHttpHeaders)

        refresh().performClick()
        val yes = ShadowDialog.getLatestDialog()
        // Yes reloads the session URL with a plain load, so no headers are recorded.
        yes.findViewById<Button>(R.id.btn_yes).performClick()
        idle()
        assertFalse(yes.isShowing)
        assertEquals(SESSION_URL, shadowOf(webView).lastLoadedUrl)
        assertNull(shadowOf(webView).lastAdditionalHttpHeaders)
    }

    @Test
    fun refreshKeepsTheLoginPicturePage() {
        val picture = "https://portal.school.example/login-picture"
        webView.loadUrl(picture, mapOf("marker" to "1"))
        // The login picture page is reloaded as it is, with no confirm step and no switch to the
        // login page.
        refresh().performClick()
        idle()
        assertEquals(picture, shadowOf(webView).lastLoadedUrl)
        assertNull(shadowOf(webView).lastAdditionalHttpHeaders)
    }

    @Test
    fun networkLostShowsErrorPageAndBackReloadsSession() {
        // single fails unless the activity registered exactly one network callback at start.
        val callback = shadowOf(connectivityManager).networkCallbacks.single()
        val network = connectivityManager.activeNetwork!!
        webView.loadUrl(SESSION_URL, mapOf("marker" to "1"))

        // Losing the network in a session puts the connection-lost page in errorView and hides the
        // portal.
        callback.onLost(network)
        idle()
        assertEquals(CONNECTION_LOST, shadowOf(errorView).lastLoadedUrl)
        assertEquals(View.VISIBLE, errorView.visibility)
        assertEquals(View.GONE, webView.visibility)

        // Getting the network back reloads the session URL without headers and swaps the views
        // back.
        callback.onAvailable(network)
        idle()
        assertEquals(SESSION_URL, shadowOf(webView).lastLoadedUrl)
        assertNull(shadowOf(webView).lastAdditionalHttpHeaders)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, errorView.visibility)

        activity.afterLoadSession()
        idle()
        assertEquals("window.uiConnection.zone.run(() => {return window.uiConnection.checkNotificationStatus();});", activity.lastScript())
        // The marker shows that a second afterLoadSession evaluates nothing, while the first one
        // after reconnecting asks for the notification status.
        webView.evaluateJavascript("marker", null)
        activity.afterLoadSession()
        idle()
        assertEquals("marker", activity.lastScript())
    }

    @Test
    fun networkBackOutsideSessionLoadsLoginAndRetryRegistersAgain() {
        val callback = shadowOf(connectivityManager).networkCallbacks.single()
        webView.loadUrl("https://portal.school.example/home")
        callback.onAvailable(connectivityManager.activeNetwork!!)
        idle()
        // Outside a session the reconnect loads the login page, and afterLoadSession then
        // evaluates nothing.
        assertEquals(LOGIN_URL, shadowOf(webView).lastLoadedUrl)
        activity.afterLoadSession()
        idle()
        assertNull(activity.lastScript())

        activity.retry()
        // retry puts a new callback in place of the old one, so there is still exactly one.
        assertNotSame(callback, shadowOf(connectivityManager).networkCallbacks.single())
    }

    /**
     * Feeds the client a main-frame load error for the login page with the given description, as
     * the WebView would report it.
     */
    private fun receiveError(description: String) {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(LOGIN_URL)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_UNKNOWN
            override fun getDescription() = description
        }
        shadowOf(webView).webViewClient.onReceivedError(webView, request, error)
        idle()
    }

    @Test
    fun disconnectedShowsConnectionLostOverThePortal() {
        receiveError("net::ERR_INTERNET_DISCONNECTED")
        assertEquals(CONNECTION_LOST, shadowOf(errorView).lastLoadedUrl)
        assertEquals(View.VISIBLE, errorView.visibility)
        // A disconnected error lays the connection-lost page over the portal and leaves the portal
        // visible.
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun otherErrorsShowServerNotRespondingInsteadOfThePortal() {
        for (description in listOf("net::ERR_NAME_NOT_RESOLVED", "net::ERR_TIMED_OUT")) {
            // Both views are reset on each round, so each description must bring the switch about
            // on its own.
            errorView.loadUrl("about:blank")
            webView.visibility = View.VISIBLE
            receiveError(description)
            assertEquals(SERVER_NOT_RESPONDING, shadowOf(errorView).lastLoadedUrl)
            assertEquals(View.VISIBLE, errorView.visibility)
            assertEquals(View.GONE, webView.visibility)
        }
    }

    @Test
    fun sslErrorIsRefusedAndLoggedWhenLoginPageFinishes() {
        var cancelled = false
        val handler = object : SslErrorHandler() {
            // Only cancel is recorded, so the client has to refuse the certificate rather than
            // proceed.
            override fun cancel() { cancelled = true }
        }
        val error = SslError(SslError.SSL_UNTRUSTED, SslCertificate("portal", "unknown CA", "", ""), LOGIN_URL)
        val client = shadowOf(webView).webViewClient
        client.onReceivedSslError(webView, handler, error)
        assertTrue(cancelled)

        // The error is held until the login page finishes; another page does not send it.
        client.onPageFinished(webView, "https://portal.school.example/home")
        assertNull(activity.lastScript())
        client.onPageFinished(webView, LOGIN_URL)
        val script = activity.lastScript()!!
        // 3 is the value of SslError.SSL_UNTRUSTED, and the error text stays on one line inside
        // the script string.
        assertTrue(script, script.startsWith("window.uiConnection.zone.run(() => {return window.uiConnection.logError(\"primary error: 3"))
        assertFalse(script.contains("\n"))
    }

    @Test
    fun pageBridgeAnswersThePortal() {
        activity.uIIsLoaded(true)
        // The version request arrives within 100 ms on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val askVersion = "window.uiConnection.zone.run(() => {return window.uiConnection.getApkVersionDetails();});"
        assertEquals(askVersion, activity.lastScript())
        webView.evaluateJavascript("marker", null)
        // Before any details arrive, a second call evaluates nothing; after setApkDetails, the
        // next call asks again.
        activity.uIIsLoaded(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("marker", activity.lastScript())
        activity.setApkDetails("""{"minVersion":1.0,"maxVersion":4.0,"apkPath":""}""")
        activity.uIIsLoaded(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(askVersion, activity.lastScript())

        assertFalse(activity.getIsLoaner())
        assertTrue(activity.IsUsingApk())
        assertEquals("4.0", activity.getApkVersion())

        refresh().isEnabled = false
        var failure: Throwable? = null
        // An exception in a background thread would not fail the test, so it is caught and
        // asserted null.
        Thread { try { activity.enableRefreshButton() } catch (e: Throwable) { failure = e } }.apply { start(); join() }
        idle()
        assertNull(failure)
        // Called off the main thread, the method enables the button once the main looper has run.
        assertTrue(refresh().isEnabled)
    }

    @Test
    fun sessionServiceHidesAndShowsBarsInSecureMode() {
        // Starting the session returns true and hides the status and navigation bars; stopping it
        // shows them and clears sessionStarted.
        assertTrue(activity.startSTMService())
        idle()
        assertTrue(activity.barsHidden())
        activity.stopSTMService()
        idle()
        assertFalse(activity.barsHidden())
        assertFalse(MainActivity.sessionStarted)
    }
}
