/*
 * Hosts a web exam client in a WebView. When the enable_security resource is true, it also locks
 * the device into the app by requiring device admin, making this app the home launcher and hiding
 * the system bars while a session runs. Start-up goes through startApp, which sets up the two
 * WebViews and loads the login page with the device ID. A WiFi network callback then switches
 * between the web view and bundled error pages. The page calls into the activity through the
 * "studentApp" JavaScript interface, and the activity calls back into window.uiConnection to
 * report disconnections, log errors and fetch APK version details. Focus loss, pause, back and
 * destroy during a session are reported as disconnection types, and _ignoreWindowFocusChanged
 * suppresses the focus-loss report for actions the app itself starts.
 */
package net.pelvitor.sisitlstudent

import android.app.ActivityManager
import android.app.Dialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.http.SslError
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest

import com.google.gson.Gson

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.pelvitor.sisitlstudent.databinding.DialogMessageLayoutBinding
import net.pelvitor.sisitlstudent.databinding.DialogRefreshLayoutBinding
import net.pelvitor.webitlstudent.AdminCredentialValidator
import net.pelvitor.webitlstudent.AppMenu
import net.pelvitor.webitlstudent.DisconnectionType

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Set only when enableSecurity is true, so admin and launcher code paths must not run in the
     * other mode.
     */
    private lateinit var _adminCredentialValidator: AdminCredentialValidator
    private lateinit var _devicePolicyManager: DevicePolicyManager
    private lateinit var _adminComponentName: ComponentName
    /**
     * Taps on the thumbnail view counted within the current five-second window of
     * detectResetSecurityRequest.
     */
    internal var _clickCount: Int = 0 // Click counter
    internal var _timer: CountDownTimer? = null // Timer to reset the count
    lateinit var SharedPref : SharedPreferences;
    /**
     * Companion fields are shared by every instance in the process. sessionStarted is toggled by
     * startSTMService/stopSTMService and read in onDestroy, and enableSecurity is reloaded from
     * resources in each onCreate.
     */
    companion object {
        var sessionStarted: Boolean = false
        var enableSecurity: Boolean = false
    }

    /**
     * Initialized only by startFullScreenMode, which runs only in security mode;
     * manageSystemBarsVisibility depends on it.
     */
    private lateinit var windowInsetsController: WindowInsetsControllerCompat

    /**
     * Called from the connection-lost page; re-registering the network callback makes an available
     * WiFi network trigger returnToSession again.
     */
    @JavascriptInterface
    fun retry() {
        detectNetworkChanges()
    }

    /**
     * JavaScript interface methods run on a WebView background thread, which is why launching
     * settings goes through runOnUiThread. It returns true on both paths, including when security
     * is off.
     */
    @JavascriptInterface
    fun startSTMService(): Boolean {
        if (!enableSecurity) return true
        sessionStarted = true
        // If this app is not yet the home launcher, opens home settings; the defaultLauncher
        // result then either prompts again or hides the bars.
        if (!isMyLauncherDefault()) runOnUiThread { defaultLauncher.launch(defaultIntent) }
        else manageSystemBarsVisibility(false)
        return true
    }

    /**
     * One-shot: the flag is set by returnToSession when the network comes back while a session
     * page was open, and is cleared here on the first page report after loading.
     */
    @JavascriptInterface
    fun afterLoadSession() {
        if (_notifyAboutDisconnection) {
            _notifyAboutDisconnection = false
            ensureSessionNotificationIsActive()
        }
    }

    /**
     * Shows the system bars again and marks the session ended; does nothing when security is off.
     */
    @JavascriptInterface
    fun stopSTMService() {
        if (!enableSecurity) return
        runOnUiThread {
            manageSystemBarsVisibility(true)
        }
        sessionStarted = false
    }

    /**
     * Lets the page re-enable the refresh button before its five-second timeout in
     * initializeRefreshButton ends.
     */
    @JavascriptInterface
    fun enableRefreshButton() {
        runOnUiThread { _refreshButton.isEnabled = true }
    }

    /**
     * Filled by assignDeviceId and appended as the deviceId query parameter of the login URL.
     */
    private var _deviceId: String = ""
    /**
     * Text of the last SSL error, written by onReceivedSslError and sent through dbErrorLog when
     * the login page finishes loading.
     */
    private var _sslError: String = ""
    /**
     * Extra keys put on the home settings intent by hideDefaultLauncher.
     */
    private val REQUEST_KEY = "com.android.updaterservice.REQUEST_KEY"
    private val PREFERRED_ACTIVITY_KEY = "com.android.updaterservice.PREFERRED_ACTIVITY_KEY"
    private val PREFERRED_PACKAGE_KEY = "com.android.updaterservice.PREFERRED_PACKAGE_KEY"
    private lateinit var defaultLauncher: ActivityResultLauncher<Intent>
    /**
     * Main-thread handler used to re-enable the refresh button after its delay.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Value placed under REQUEST_KEY in hideDefaultLauncher.
     */
    private val SET_PREFERRED_LAUNCHER = 3
    private lateinit var disableDefaultLauncher: ActivityResultLauncher<Intent>

    private lateinit var _webView: WebView
    private lateinit var _errorView: WebView
    private lateinit var errorDialog: Dialog
    private lateinit var errorDialogbinding: DialogMessageLayoutBinding
    private lateinit var refreshDialog: Dialog
    private lateinit var refreshDialogbinding: DialogRefreshLayoutBinding
    private lateinit var _refreshButton: Button
    private lateinit var _appMenu: AppMenu
    /**
     * Set true just before actions the app itself causes, such as back, refresh, pause, credential
     * and update dialogs. The next onWindowFocusChanged always resets it to false, so it
     * suppresses only one focus-loss report.
     */
    var _ignoreWindowFocusChanged: Boolean = false
    /**
     * True while a three-second focus-loss check is pending, so repeated focus losses start only
     * one check.
     */
    private var _isFocusOutInProgress: Boolean = false
    private var _notifyAboutDisconnection: Boolean = false
    /**
     * Blocks getApkDetails from asking the page again until setApkDetails clears it.
     */
    private var _isApkDetailsTriggered: Boolean = false
    private var _apkVersionDetails: ApkVersionDetails? = null
    /**
     * Kept so onRequestPermissionsResult can forward permission results to the dialog that asked
     * for them.
     */
    private var _updateManager: UpdateManager? = null

    private var notificationWorkRequest: WorkRequest? = null
    /**
     * True when no logError call is pending; dbErrorLog drops errors while one is in flight.
     */
    private var isLogErrorSaved = true
    /**
     * Kept so the callback can be unregistered before a new one is registered, and in onDestroy.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null


    /**
     * Set in onConfigurationChanged and consumed by the next focus loss, so a rotation is not
     * reported as leaving the app.
     */
    private var isRotationInProgress: Boolean = false // Flag to track rotation state
    /**
     * An instance field that starts at 0, so each activity instance reaches 1 in onCreate; it is
     * used only in log messages.
     */
    private var webViewInstanceCount: Int = 0 // Counter to track WebView instances


    private lateinit var adminLauncher: ActivityResultLauncher<Intent>

    private lateinit var defaultIntent: Intent
    /**
     * registerForActivityResult must be called before the activity is started, which registering
     * during construction satisfies. The callbacks later use fields assigned in onCreate.
     */
    init {
        // Admin permission result
        adminLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_CANCELED && !_devicePolicyManager.isAdminActive(_adminComponentName)) {
                // The user cancelled and admin is still inactive: warn, then ask again, which
                // repeats until admin is granted.
                Toast.makeText(
                    applicationContext,
                    R.string.approve_admin,
                    Toast.LENGTH_LONG
                ).show()
                validateAndShowAdminSettings()
            } else {
                // Any other result, including a cancel after admin became active, continues
                // start-up.
                startApp()
            }
        }
        // Default app permission result
        defaultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_CANCELED && !isMyLauncherDefault()) {
                // Cancelled while another launcher is still the default: warn and reopen home
                // settings, repeating until this app is chosen.
                Toast.makeText(
                    applicationContext,
                    R.string.approve_homeui,
                    Toast.LENGTH_LONG
                ).show()
                reShowLauncher()
            } else {
                // This app is now the home launcher, so the session can hide the system bars.
                manageSystemBarsVisibility(false)
            }
        }

        // Disable default app result
        disableDefaultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (isMyLauncherDefault()) {
                // Still the default launcher after the settings screen: run the removal again;
                // otherwise the session is marked over.
                hideDefaultLauncher()
            } else {
                sessionStarted = false
            }
        }
    }

    /**
     * In security mode, start-up is deferred until admin is granted (through
     * validateAndShowAdminSettings and adminLauncher). Without security, startApp runs at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i("onCreate", "onCreate Called")
        super.onCreate(savedInstanceState);

        // Disable edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // Clean up APK files from previous updates
        Thread {
            // Runs on its own thread so the Downloads directory scan does not block creation of
            // the UI.
            cleanupRelatedApkFiles()
        }.start()

        // Increment and log WebView instance count
        webViewInstanceCount++
        Log.d("CustomLog", "Creating WebView instance #$webViewInstanceCount")


        setContentView(R.layout.activity_main);
        _appMenu = AppMenu(this);
        _adminCredentialValidator = AdminCredentialValidator(this)

        // toBoolean gives true only for "true" in any letter case; any other resource text turns
        // security off.
        enableSecurity = getString(R.string.enable_security).toBoolean()
        // getIsLoaner reads SharedPref in both modes.
        this.SharedPref= applicationContext.getSharedPreferences("sabititl_preferences", MODE_PRIVATE);
        if (enableSecurity) {
            _devicePolicyManager = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager;
            _adminComponentName = PELVITORAdminReceiver.getComponentName(this);
            // Home settings intent reused by startSTMService and reShowLauncher.
            defaultIntent = Intent(Settings.ACTION_HOME_SETTINGS)
            startFullScreenMode();
            validateAndShowAdminSettings();
            _appMenu.initializeMenu();
        } else
            startApp();

        // The reset gesture is registered in both modes, but resetExamSecurity returns at once
        // when security is off.
        detectResetSecurityRequest();

        // Outside a session, the callback disables itself and re-dispatches so the default back
        // handling runs. Inside a session, back is consumed and reported as a disconnection.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // String templating turns a null URL into "null", which matches no session path,
                // so back is handled normally before any page has loaded.
                val hasActiveSession = isStudentInSession("${_webView.url}")
                if (!hasActiveSession) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                } else {
                    Log.d("CustomLog", "onBackPressed() - sessionStarted$hasActiveSession")
                    notifySupervisorDisconnection(DisconnectionType.BackButton.type)
                }
                // Set in both branches so the focus change caused by the back press is not
                // reported again as a focus-out.
                _ignoreWindowFocusChanged = true

            }
        })

    }


    /**
     * Forwards results to the update dialog when one was created; otherwise only the base class
     * handles them.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        _updateManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The focus loss that follows a configuration change is skipped once by
        // onWindowFocusChanged.
        isRotationInProgress = true
    }

    /**
     * Example: when the user pulls down the notification shade, focus is lost. If the window still
     * lacks focus three seconds later, AppFocusOut is reported; if focus returns within three
     * seconds, nothing is sent.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (!hasFocus) { // Only check if focus is lost
            if (isRotationInProgress) {
                // Rotation happened, no need to wait and no need to notify supervisors
                isRotationInProgress = false
                return
            }

            // Start timer only if focus loss is not ignored and no check is pending
            if (!_ignoreWindowFocusChanged && !_isFocusOutInProgress) {
                // Start a new timer for 3 seconds
                _isFocusOutInProgress = true
                // hasWindowFocus is read when the delay ends, not when focus was lost.
                delayMethodExecution(3000L) {
                    // Notify the supervisors after delay, unless the focus has come back
                    if (!hasWindowFocus())
                        notifySupervisorDisconnection(DisconnectionType.AppFocusOut.type)
                    _isFocusOutInProgress = false
                }
            }
        }

        // Reset the ignore flag after the check
        _ignoreWindowFocusChanged = false
    }



    /**
     * GlobalScope.launch uses the default dispatcher, so onTimerDone runs on a background thread
     * after the delay. It is not tied to the activity lifecycle and still runs after the activity
     * is destroyed.
     */
    fun delayMethodExecution(duration: Long, onTimerDone: () -> Unit) {
        GlobalScope.launch {
            delay(duration)
            onTimerDone()
        }
    }



    /**
     * Deletes the cache directory, stops network callbacks and, if a session was started, reports
     * it as a back-button disconnection.
     */
    override fun onDestroy() {
        Log.i("onDestroy", "Application is closing")
        super.onDestroy();
        _ignoreWindowFocusChanged = true;
        try {
            val baseCacheDirectory = this.baseContext.cacheDir;
            baseCacheDirectory.deleteRecursively();
        } catch (e: Exception) {
            Log.i("onDestroy", "Cache clear error");
        }
        networkCallback?.let {
            (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
        }
        if (sessionStarted) {
            Log.d("CustomLog", "onDestroy() - sessionStarted$sessionStarted")
            notifySupervisorDisconnection(DisconnectionType.BackButton.type)
        }
    }

    /**
     * In a session, queues a one-time FocusService work request and reports a home-button
     * disconnection. The check is skipped when the WebView was never created, for example while
     * admin approval is pending.
     */
    override fun onPause() {
        if (this::_webView.isInitialized) {

            val hasActiveSession = isStudentInSession("${_webView.url}")

            if (hasActiveSession) {
                notificationWorkRequest = OneTimeWorkRequest.from(FocusService::class.java)
                if (notificationWorkRequest != null) {
                    WorkManager.getInstance(this).enqueue(notificationWorkRequest!!)
                }
                Log.d("CustomLog", "onPause() - sessionStarted$hasActiveSession")
                notifySupervisorDisconnection(DisconnectionType.HomeButton.type)
            }
        }
        // Pausing is reported here, so the focus loss that follows must not also start a focus-out
        // check.
        _ignoreWindowFocusChanged = true;
        super.onPause()
    }
    /**
     * The first tap starts a five-second window. Reaching minGestureClicks taps before it ends
     * opens the reset flow. The window counts from the first tap, so if minGestureClicks were 5,
     * five taps must fall within five seconds of the first one.
     */
    fun detectResetSecurityRequest() {
        findViewById<RelativeLayout>(R.id.thumbnail).setOnClickListener {
            _clickCount++
            if (_clickCount >= getString(R.string.minGestureClicks).toInt()) {
                _clickCount = 0 // Reset counter
                _timer?.cancel() // Cancel the timer
                _timer = null
                // Counter and timer are cleared before the reset so the next gesture starts fresh.
                resetExamSecurity()
            } else if (_timer == null) {
                // Start a timer that will reset the click count after the specified time
                _timer = object : CountDownTimer(5000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                    }

                    override fun onFinish() {
                        _timer = null // Reset the timer
                        _clickCount = 0 // Reset the click count
                    }
                }.start()
            }
        }
    }

    /**
     * After valid admin credentials, this removes this app as the home launcher, shows the system
     * bars, clears app data, removes device admin if it is active, and kills background processes.
     */
    fun resetExamSecurity() {
        if (!enableSecurity) return;
        // Keeps the focus loss caused by the credential popup from being reported.
        _ignoreWindowFocusChanged = true;
        _adminCredentialValidator.showAdminPopupCredential { isCredentialValid ->
            if (isCredentialValid) {
                if (isMyLauncherDefault()) hideDefaultLauncher()
                manageSystemBarsVisibility(true);
                val manager = applicationContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager
                if (_devicePolicyManager.isAdminActive(_adminComponentName)) {
                    manager.clearApplicationUserData()
                    _devicePolicyManager.removeActiveAdmin(_adminComponentName)
                }
                manager.killBackgroundProcesses(packageName)
            }
        }
    }


    //region ADMIN VALIDATIONS

    private fun validateAndShowAdminSettings() {
        // The ADD_DEVICE_ADMIN result arrives in adminLauncher, which either prompts again or
        // calls startApp.
        if (!_devicePolicyManager.isAdminActive(_adminComponentName)) {
            // The admin is not active, so add a grant permissions.
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
                putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, _adminComponentName)
                putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    getString(R.string.grant_admin)
                )
            }
            adminLauncher.launch(intent) // Launch the activity to have the user enable our admin.
        } else {
            startApp()
        }
    }

    //endregion

    //region DEFAULT APP VALIDATION

    private fun isMyLauncherDefault(): Boolean {
        // resolveActivity returns the activity that would handle the home intent. When no default
        // is set, the system returns its chooser instead, whose package differs, so this is true
        // only when this app is the chosen launcher.
        val launcherIntent = Intent(Intent.ACTION_MAIN)
        launcherIntent.addCategory(Intent.CATEGORY_HOME)
        val resolveInfo = packageManager.resolveActivity(launcherIntent, 0)
        return resolveInfo != null && resolveInfo.activityInfo != null && packageName == resolveInfo.activityInfo.packageName
    }

    private fun reShowLauncher() {
        defaultLauncher.launch(defaultIntent);
    }

    /**
     * Opens home settings with the extras below; its result goes to disableDefaultLauncher. The
     * calling thread then blocks, checking every two seconds, until this app is no longer the
     * default, and finally clears app data and kills background processes.
     */
    private fun hideDefaultLauncher() {
        val intent = Intent(Settings.ACTION_HOME_SETTINGS).apply {
            putExtra(REQUEST_KEY, SET_PREFERRED_LAUNCHER)
            putExtra(PREFERRED_ACTIVITY_KEY, "android")
            putExtra(PREFERRED_PACKAGE_KEY, "android")
        }
        disableDefaultLauncher.launch(intent)
        while (isMyLauncherDefault())
            Thread.sleep(2000)
        sessionStarted = false
        val manager = applicationContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        manager.clearApplicationUserData()
        manager.killBackgroundProcesses(packageName)
    }
    //endregion
    //region initialization

    private fun startApp() {
        // The order matters: the device ID must be set before configureWebViews builds the login
        // URL, and _webView must exist before the refresh button and network callbacks use it.
        setScreenshotState()
        assignDeviceId()
        configureWebViews();
        initializeRefreshButton()
        detectNetworkChanges()
        Log.i("initializeRefreshButton", "Initialize refresh button is done")
    }

    private fun initializeWebViewSettings() {
        // Both views start hidden; tryLoadSessionView shows the web view once loading is posted.
        _errorView.visibility = View.GONE;
        _webView.visibility = View.GONE;

        // Enable JavaScript for the WebView
        _webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        _errorView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        // The connection-lost page is preloaded so the error view has content before any failure.
        _errorView.loadUrl("file:///android_asset/connection_is_lost.html")
        // Both views get the interface, so the error page's retry button and the web app can both
        // call the activity's annotated methods.
        _webView.addJavascriptInterface(this, "studentApp")
        _errorView.addJavascriptInterface(this, "studentApp")

        // Transparent error view, white background for the web app UI
        _errorView.setBackgroundColor(Color.TRANSPARENT)
        _webView.setBackgroundColor(Color.WHITE)
        // Remote debugging of WebView contents follows the enable_debugging resource, which is
        // parsed the same way as enable_security.
        WebView.setWebContentsDebuggingEnabled(
            getString(R.string.enable_debugging).toBoolean()
        )
        Log.i("initializeWebViewSettings", "Webview settings are done")
        tryLoadSessionView();
    }
    private fun configureWebViews(): Unit {
        _webView = findViewById(R.id.webView)
        _errorView = findViewById(R.id.errorView)

        // Implement a custom WebViewClient to handle URL loading

        _webView.setWebViewClient(object : WebViewClient() {
            // Shows the web view on every finished load. Only the exact login URL for this device
            // sends a recorded SSL error to the page, because that page provides
            // window.uiConnection.
            override fun onPageFinished(view: WebView, url: String) {
                Log.d("CustomLog", "onPageFinished called on instance #$webViewInstanceCount for $url")
                _webView.visibility = View.VISIBLE // Show the WebView when the page finishes loading
                if (url == "https://portal.school.example/login?deviceId=$_deviceId") {
                    Log.i("MainActivity", "loading application url is done")

                    if (_sslError != "") {
                        dbErrorLog(_sslError)
                    }
                }
            }

            override fun onLoadResource(view: WebView, url: String){
                Log.d("CustomLog", "onLoadResource: " + url);
            }

            // Only main-frame errors are handled; failed sub-resources such as images are only
            // logged. Loss of connectivity shows the connection-lost page and leaves the web
            // view's visibility unchanged. Any other description shows the server-not-responding
            // page and hides the web view.
            override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
                Log.i("MainActivity", "Error occurred while loading session webview")
                // Handle the error here (e.g., display a custom error message)
                if (error != null && request?.isForMainFrame == true) {
                    Log.i("MainActivity", "Error occurred while loading application");
                    Log.i("MainActivity", "Error is: " + error.description);
                    Log.i("MainActivity", "Error is: " + error.errorCode);
                    val isServerUnreachable =
                        error.description == "net::ERR_ADDRESS_UNREACHABLE";
                    val isConnectionAborted =
                        error.description == "net::ERR_CONNECTION_ABORTED";
                    val isConnectionDisconnected =
                        error.description == "net::ERR_INTERNET_DISCONNECTED";

                    if (isServerUnreachable || isConnectionAborted || isConnectionDisconnected) {
                        _errorView.loadUrl("file:///android_asset/connection_is_lost.html");
                        _errorView.visibility = View.VISIBLE;
                        _errorView.setBackgroundColor(Color.GRAY);
                        Log.i("MainActivity", "Error page is shown to retry once issue fixed")
                    } else {
                        val isUnsecured =
                            error.description == "net::ERR_CLEARTEXT_NOT_PERMITTED"
                        val isDNSFailure =
                            error.description == "net::ERR_NAME_NOT_RESOLVED"
                        if (isUnsecured || isDNSFailure) {
                            _errorView.post {
                                _errorView.loadUrl("file:///android_asset/server_not_responding.html")
                                _webView.visibility = View.GONE
                                _errorView.visibility = View.VISIBLE
                                _errorView.setBackgroundColor(Color.GRAY)
                            }
                        } else {
                            _errorView.post {
                                _errorView.loadUrl("file:///android_asset/server_not_responding.html")
                                _webView.visibility = View.GONE
                                _errorView.visibility = View.VISIBLE
                                _errorView.setBackgroundColor(Color.GRAY)
                            }
                        }
                    }
                }
            }

            // Cancelling makes the load fail, so a certificate problem is recorded and then
            // surfaces through onReceivedError or a blank page rather than loading.
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                _sslError = "$error" // Handle the SSL error here
                    .replace("\n", " ") // Avoid SSL error message mess up the query
                handler?.cancel()
            }
        }
        )
        Log.i("configureWebViews", "Webviews configured");
        initializeWebViewSettings();

    }

    /**
     * Posting to the view's queue runs the load on the UI thread after pending layout work.
     */
    private fun tryLoadSessionView(): Unit {
        _webView.post {
            _webView.loadUrl("https://portal.school.example/login?deviceId=$_deviceId")
            _webView.visibility = View.VISIBLE
        }
    }


    /**
     * onAvailable is called for a matching network, including one already connected when the
     * request is registered. Registering therefore also triggers returnToSession right away. Both
     * callbacks run off the UI thread, which is why the methods they call post to the views.
     */
    private fun detectNetworkChanges(): Unit {
        val connectivityManager = applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only WiFi networks are requested. Each call replaces the previous callback with a new
        // one. retry() from the error page calls this again.
        val networkRequest = NetworkRequest
            .Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        // Unregistering the stored callback first keeps only one callback active after repeated
        // retries.
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Passing true lets returnToSession flag a disconnection if a session page was
                // open.
                returnToSession(true)
                super.onAvailable(network);
            }

            override fun onLost(network: Network) {
                // Swaps to the connection-lost page until a WiFi network becomes available again.
                disableSession()
                super.onLost(network);
            }
        }
        connectivityManager.requestNetwork(networkRequest, networkCallback!!)
    }
    /**
     * On session or checkpoint pages, the current URL is reloaded; anything else, including a null
     * URL seen as "null", goes back to the login page. For example, a URL containing "/sessions/"
     * reloads in place. If isAfterDisconnection is true, afterLoadSession is also told to check
     * notifications.
     */
    private fun returnToSession(isAfterDisconnection: Boolean): Unit {
        _webView.post {
            Log.d("MYLOG", "-returnToSession()- Current URL: ${_webView.url}")
            val shouldTriggerReload = shouldReload("${_webView.url}")
            val urlToUse = if (shouldTriggerReload) "${_webView.url}" else "https://portal.school.example/login?deviceId=${_deviceId}"
            val isInSession = isStudentInSession("${_webView.url}")
            if (isAfterDisconnection && isInSession)
                _notifyAboutDisconnection = true;
            _webView.loadUrl(urlToUse)
            _webView.visibility = View.VISIBLE
            _errorView.visibility = View.GONE
        }
    }

    /**
     * True for any URL that should be reloaded in place instead of sending the student back to
     * login.
     */
    private fun shouldReload(url: String): Boolean {
        return isStudentInSession(url) || isSamePageAfterRefresh(url)
    }

    /**
     * Path fragments that mark an active session; they decide reporting on back and pause, the
     * refresh confirmation and reconnection handling.
     */
    private fun isStudentInSession(url: String): Boolean {
        return url.contains("/sessions/") ||
                url.contains("/transition-screen") ||
                url.contains("/objections")
    }

    /**
     * Pages that are not a session but should survive a refresh or reconnect in place.
     */
    private fun isSamePageAfterRefresh(url: String): Boolean {
        return url.contains("/login-picture") ||
                url.contains("/session-checkpoint")
    }


    /**
     * Posted because onLost runs on a connectivity thread, not the UI thread.
     */
    private fun disableSession() {
        _errorView.post {
            _errorView.loadUrl("file:///android_asset/connection_is_lost.html");
            _errorView.visibility = View.VISIBLE
            _webView.visibility = View.GONE
        }
    }

    private fun setScreenshotState() {
        Log.i("setScreenshotState", "Set taking screenshot state")
        // FLAG_SECURE blocks screenshots and screen recording of this window; it is applied only
        // when the disable_screenshot resource parses to true.
        if (getString(R.string.disable_screenshot).toBoolean()) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
            Log.i("setScreenshotState", "Screenshot disabling done")
        }
    }


    private fun assignDeviceId() {
        // On Android 8 and later, ANDROID_ID differs per app signing key and user, so the value
        // identifies this app on this device.
        _deviceId = Settings.Secure.getString(
            this.contentResolver, Settings.Secure.ANDROID_ID
        )
        Log.i("getDeviceId", "Device Id is: $_deviceId")
    }

    /**
     * Each tap disables the button for five seconds, so repeated taps cannot queue reloads. The
     * page can re-enable it sooner through enableRefreshButton.
     */
    private fun initializeRefreshButton() {
        _refreshButton = findViewById(R.id.btnRefresh)
        _refreshButton.visibility = View.VISIBLE;
        _refreshButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                _refreshButton.isEnabled = false
                refreshPage()
                handler.postDelayed({
                    _refreshButton.isEnabled = true
                }, 5000) // 5 seconds delay
                _ignoreWindowFocusChanged = true
            }
        });
        Log.i("initializeRefreshButton", "Initialize refresh button is done")
    }



    /**
     * During a session, the user must confirm before the page reloads; elsewhere
     * returnToSession(false) reloads without flagging a disconnection.
     */
    fun refreshPage() {
        val currentUrl = "${_webView.url}"
        Log.i("MainActivity", "URL: $currentUrl")
        if (isStudentInSession(currentUrl)) {
            // Show the alert
            showRefreshAlert()
        } else {
            returnToSession(false)
        }
        Log.i("MainActivity", "Refresh page is done")
    }

    /**
     * The URL is read before posting, so the reload targets the page that was open when the user
     * confirmed.
     */
    fun reloadWebView() {
        val currentUrl = "${_webView.url}"
        _webView.post {
            _webView.loadUrl(currentUrl);
            _webView.visibility = View.VISIBLE
            _errorView.visibility = View.GONE
        }
        Log.i("MainActivity", "Page is reloaded")
    }


    /**
     * A new binding and dialog are created on each call, replacing the previous ones in the
     * fields.
     */
    private fun showRefreshAlert() {
        refreshDialogbinding = DialogRefreshLayoutBinding.inflate(LayoutInflater.from(this))
        refreshDialog = Dialog(this).apply {
            setContentView(refreshDialogbinding.root)
            window?.setBackgroundDrawableResource(android.R.color.transparent) // Transparent background
        }
        refreshDialog.show()

        refreshDialogbinding.btnYes.setOnClickListener {
            refreshDialog.dismiss()
            reloadWebView()
        }

        refreshDialogbinding.btnNo.setOnClickListener {
            refreshDialog.dismiss()
        }
    }


    /**
     * Same dialog pattern as showRefreshAlert, with the message placed in txtConfirm and a single
     * dismiss button.
     */
    private fun showErrorMessage(message: String) {
        errorDialogbinding = DialogMessageLayoutBinding.inflate(LayoutInflater.from(this))

        errorDialog = Dialog(this).apply {
            setContentView(errorDialogbinding.root)
            window?.setBackgroundDrawableResource(android.R.color.transparent) // Transparent background
        }
        errorDialog.show()
        errorDialogbinding.txtConfirm.text = message

        errorDialogbinding.btnYes.setOnClickListener {
            errorDialog.dismiss()
        }
    }


    private fun startFullScreenMode() {
        windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // With this behavior, a swipe shows the hidden bars only temporarily, after which they
        // hide again.
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
    }

    /**
     * Hiding installs an insets listener that hides the bars again on every insets change, keeping
     * them hidden. Showing removes that listener first, as the existing note says.
     */
    private fun manageSystemBarsVisibility(showSystemBar: Boolean) {
        if (showSystemBar) {
            // Without this, the listener set below would hide the bars again at once.
            window.decorView.setOnApplyWindowInsetsListener(null)
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        } else {
            window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
                v.onApplyWindowInsets(insets)
            }
            // Posted because this can be reached from the JavaScript thread through
            // startSTMService.
            runOnUiThread {
                windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    /**
     * evaluateJavascript must run on the UI thread, hence runOnUiThread. Before startApp has
     * created the WebView, the report is dropped, and the result of the JavaScript call is
     * ignored.
     */
    private fun notifySupervisorDisconnection(disconnectionTypeId: Int) {
        Log.d("CustomLog", "notifySupervisorDisconnection() " + disconnectionTypeId);

        runOnUiThread {
            // Display the status of the web view if it's initialized
            Log.i("WebView", "WebView Initialized = ${this::_webView.isInitialized}")

            if (this::_webView.isInitialized) {
                Log.i(
                    "SecurityBreach",
                    "Security Breach method invoked with Disconnection Type Id = $disconnectionTypeId"
                )
                _webView.evaluateJavascript(
                    "window.uiConnection.zone.run(() => {return window.uiConnection.sendStudentConnectionStatus(" + disconnectionTypeId + ");});",
                    null
                )

            }

        }
    }

    /**
     * Asks the page to check its notification status after a reconnect during a session; called
     * only through afterLoadSession.
     */
    private fun ensureSessionNotificationIsActive() {
        runOnUiThread {
            if (this::_webView.isInitialized) {
                _webView.evaluateJavascript(
                    "window.uiConnection.zone.run(() => {return window.uiConnection.checkNotificationStatus();});",
                    null
                );
            }
        }
    }

    /**
     * Called by the page; the report is sent only in security mode.
     */
    @JavascriptInterface
    fun proceedCheckDisconnection() {
        if (!enableSecurity) return
        notifySupervisorDisconnection(DisconnectionType.NetworkClosed.type);
    }

    /**
     * Only one logError call is in flight at a time: the evaluateJavascript callback sets the flag
     * back to true, and errors arriving before then are dropped.
     */
    fun dbErrorLog(error: String) {
        if (this::_webView.isInitialized && this.isLogErrorSaved) {
            this.isLogErrorSaved = false;
            // Quote the message as a JavaScript string literal
            _webView.evaluateJavascript(
                "window.uiConnection.zone.run(() => {return window.uiConnection.logError(" + JSONObject.quote(error) +
                        ");});",
                { this.isLogErrorSaved = true })
        }
    }

    /**
     * Runs on the JavaScript thread, so the request is posted to the main looper, where
     * evaluateJavascript may be called.
     */
    @JavascriptInterface
    fun uIIsLoaded(isUiLoaded: Boolean) {
        // Update Apk Checks
        if (isUiLoaded) {
            Handler(Looper.getMainLooper()).postDelayed({ getApkDetails() }, 100)
        }
    }

    /**
     * The page answers asynchronously by calling setApkDetails, which clears the guard.
     */
    fun getApkDetails() {
        if (!_isApkDetailsTriggered) {
            _isApkDetailsTriggered = true;
            if (this::_webView.isInitialized) {
                _webView.evaluateJavascript(
                    "window.uiConnection.zone.run(() => {return window.uiConnection.getApkVersionDetails();});",
                    null
                )
            }
        }
    }

    @JavascriptInterface
    fun setApkDetails(apkDetails: String) {
        _apkVersionDetails = Gson().fromJson(apkDetails, ApkVersionDetails::class.java);

        // Update APK button state
        runOnUiThread {
            updateApkButtonState()
        }

        // Only a maxVersion above this app's version shows the dialog.
        if (BuildConfig.VERSION_NAME.toDouble() < _apkVersionDetails!!.maxVersion) {
            runOnUiThread {
                _ignoreWindowFocusChanged = true; // Set this to true to avoid notifying supervisor
                _updateManager =
                    UpdateManager(this, _apkVersionDetails!!, this);
                _updateManager!!.showUpdateDialog();
            }
        }
        // Cleared at once, so the next uIIsLoaded call fetches the details again.
        _isApkDetailsTriggered = false;
    }

    @JavascriptInterface
    fun getIsLoaner(): Boolean {
        // Only a stored "true" (any letter case) gives true; a missing key falls back to "" and
        // gives false.
        return SharedPref.getString("isLoanerTablet", "").toBoolean();
    }

    @JavascriptInterface
    fun IsUsingApk(): Boolean {
        // Lets the page tell that it is running inside this app rather than in a browser.
        return true;
    }

    @JavascriptInterface
    fun getApkVersion(): String {
        return BuildConfig.VERSION_NAME;
    }

    // Function to check if APK update is available
    fun isApkUpdateAvailable(): Boolean {
        // False until setApkDetails has stored details; after that, the same decimal comparison as
        // in setApkDetails.
        return if (_apkVersionDetails == null) {
            false
        } else {
            BuildConfig.VERSION_NAME.toDouble() < _apkVersionDetails!!.maxVersion
        }
    }

    // Function to update APK button state
    fun updateApkButtonState() {
        // findViewById returns null when the current layout has no such button, and the null check
        // then skips the update.
        val updateApkButton = findViewById<Button>(R.id.btn_update_apk)

        if (updateApkButton != null) {
            // Check if APK update is available
            val isApkUpdateAvailable = isApkUpdateAvailable()

            // Enable button if APK update is available for this device
            updateApkButton.isEnabled = isApkUpdateAvailable
        }
    }

    // Function to trigger manual APK update
    fun triggerManualApkUpdate() {
        // Requires setApkDetails to have run first, since _apkVersionDetails is dereferenced with
        // !!.
        runOnUiThread {
            _ignoreWindowFocusChanged = true // Set this to true to avoid notifying supervisor
            _updateManager =
                UpdateManager(this, _apkVersionDetails!!, this)
            _updateManager!!.showUpdateDialog()
        }
    }

    /**
     * Clean up APK files from previous updates
     * Called on app startup to remove old APK files from Downloads directory
     */
    private fun cleanupRelatedApkFiles() {
        try {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            )
            
            // A missing Downloads directory, or a file at that path, ends cleanup with nothing
            // deleted.
            if (!downloadsDir.exists() || !downloadsDir.isDirectory) {
                return
            }
            
            // Find all APK files whose name contains "itl"
            val apkFiles = downloadsDir.listFiles { file ->
                file.isFile && file.name.endsWith(".apk", ignoreCase = true) &&
                        file.name.contains("itl", ignoreCase = true)
            } ?: emptyArray()
            
            var deletedCount = 0
            for (apkFile in apkFiles) {
                // Each deletion has its own try, so one failure is logged and the loop moves on to
                // the next file.
                try {
                    if (apkFile.delete()) {
                        deletedCount++
                        Log.d("MainActivity", "Deleted APK file: ${apkFile.name}")
                    } else {
                        Log.e("MainActivity", "Failed to delete APK file: ${apkFile.name}")
                    }
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error deleting APK file ${apkFile.name}: ${e.message}")
                }
            }
            
            if (deletedCount > 0) {
                Log.d("MainActivity", "Cleanup completed: $deletedCount APK file(s) deleted")
            }
        } catch (e: Exception) {
            // The outer catch keeps any error on this background thread from crashing the app.
            Log.e("MainActivity", "Error cleaning up APK files: ${e.message}")
        }
    }
}
