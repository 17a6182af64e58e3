/*
 * Shows a non-cancellable update dialog and, after the user taps install, downloads the APK
 * through DownloadManager into the public Downloads folder. Storage permissions are checked first,
 * but only below API 33. Before the download is enqueued, a broadcast receiver is registered. It
 * waits for the completion broadcast carrying the stored downloadId, checks the status, the file
 * and the package name, and then opens the system installer on a FileProvider URI.
 * showUpdateDialog must run first, because it initialises the binding and dialog that the download
 * path later updates.
 */
package net.pelvitor.sisitlstudent

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Dialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File

import net.pelvitor.sisitlstudent.databinding.DialogApkInstallationMessageBinding

/**
 * MainActivity hosts the receiver, the toasts, the permission requests and the error logging,
 * while context is used only to inflate and build the dialog.
 */
class UpdateManager(
    val mainActivity: MainActivity,
    val apkVersionDetails: ApkVersionDetails,
    val context: Context

) : AppCompatActivity() {
    private lateinit var installDialogbinding: DialogApkInstallationMessageBinding
    private lateinit var installationDialog: Dialog
    /**
     * Request code that lets onRequestPermissionsResult ignore results from other permission
     * requests.
     */
    private val multiplePermissionId = 14
    /**
     * Stays -1 until enqueue returns an id, and the completion receiver ignores every broadcast
     * while it is -1.
     */
    private var downloadId = -1L
    private val multiplePermissionNameList:ArrayList<String>
    init {
        // From API 33 the list is empty, so ensureMultiplePermissions finds nothing missing and
        // lets the download start at once.
        multiplePermissionNameList = if (Build.VERSION.SDK_INT >= 33){
            arrayListOf()
        } else{
            arrayListOf(
                READ_EXTERNAL_STORAGE,
                WRITE_EXTERNAL_STORAGE
            )
        }
    }
    /**
     * Inflates and shows the dialog, hides Skip when the update is mandatory, and wires the
     * buttons. It returns the same dialog it stores in installationDialog.
     */
    fun showUpdateDialog(): Dialog {
        installDialogbinding =
            DialogApkInstallationMessageBinding.inflate(LayoutInflater.from(context))
        val dialog = Dialog(context)
        dialog.setContentView(installDialogbinding.root)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setBackgroundDrawableResource(
            android.R.color.transparent
        )
        installationDialog = dialog
        dialog.show()

        if (BuildConfig.VERSION_NAME.toDouble() < apkVersionDetails.minVersion) {
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            installDialogbinding.btnSkip.visibility = View.INVISIBLE
        }


        installDialogbinding.btnSkip.setOnClickListener {
            installationDialog.dismiss()
        }
        installDialogbinding.btnInstall.setOnClickListener {

            // When a permission is missing, a request is sent and this returns false, so the
            // download waits for the permission result instead.
            if (ensureMultiplePermissions()){
                startDownloadAPK()
            }
        }
        return installationDialog
    }

    /**
     * Downloads only when isConnected(mainActivity) returns true. Any exception is shown in a
     * toast and, when it has a message, passed to dbErrorLog.
     */
    private fun startDownloadAPK() {
        try {
            if (isConnected(mainActivity)) {
                val apkURL = apkVersionDetails.apkPath.trim()
                download(apkURL)
            }
        } catch (e: Exception) {
            Toast.makeText(mainActivity, "Error Message: ${e.message}", Toast.LENGTH_LONG).show()
            e.message?.let { mainActivity.dbErrorLog(it) }
        }
    }

    private fun download(apkURL: String) {
        // Target directory for APK download
        val destinationDirectory = "${Environment.getExternalStorageDirectory()}/Download"
        // Takes the last path segment, for example ".../app-release.apk" gives "app-release.apk".
        val filename = apkURL.split("/").last()

        // Generate a unique filename using current timestamp
        val timestamp = System.currentTimeMillis()
        // With timestamp 123, "app-release.apk" becomes "app-release_123.apk". A name without a
        // dot yields the whole name on both sides, so "app" becomes "app_123.app".
        val uniqueFilename =
            filename.substringBeforeLast(".") + "_" + timestamp + "." + filename.substringAfterLast(
                "."
            )

        // Built to point at the same file that setDestinationInExternalPublicDir writes, because
        // the receiver checks and installs this path.
        val destinationFile = File("$destinationDirectory/$uniqueFilename")
        Log.d("UpdateManager", "Downloading to: ${destinationFile.absolutePath}")
        try {
            // The receiver is registered before enqueue so the completion broadcast cannot arrive
            // unheard. If registration fails, the page is refreshed and nothing is downloaded.
            registerInstallationService(
                destinationFile
            )
        }catch (e: Exception){
            Toast.makeText(mainActivity, "Error Message: ${e.message}", Toast.LENGTH_LONG).show()
            e.message?.let { mainActivity.dbErrorLog(it) }
            mainActivity.refreshPage()
            return
        }
            // Disabling the button stops further taps from enqueuing extra downloads.
            installDialogbinding.btnInstall.text = "Downloading ..."
            installDialogbinding.btnInstall.isEnabled = false


            Toast.makeText(mainActivity, "Download Started", Toast.LENGTH_SHORT).show()

            val downloadManager =
                mainActivity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val uri = Uri.parse(apkURL)
            val request = DownloadManager.Request(uri).apply {
                setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                setTitle(uniqueFilename)
                setMimeType("application/octet-stream")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, "/$uniqueFilename"
                )

            }
            // The returned id is what the receiver compares each completion broadcast against.
            downloadId = downloadManager.enqueue(request)

    }


    /**
     * Called when a downloaded APK belongs to another package. A false result from delete is only
     * logged, while a thrown exception goes to dbErrorLog.
     */
    private fun deleteAPKFile(updatedAPK: File) {
        if (updatedAPK.exists()) {
            try {
                val deleted = updatedAPK.delete()
                if (deleted) {
                    Log.d("APK_INSTALL", "APK file deleted successfully")
                } else {
                    Log.e("APK_INSTALL", "Failed to delete APK file")
                }
            } catch (e: Exception) {
                mainActivity.dbErrorLog(e.toString())
            }
        }
    }

    /**
     * Returns true only when a row exists for the id and its status column equals
     * STATUS_SUCCESSFUL. A null cursor, no row or a missing column all give false, and use closes
     * the cursor.
     */
    private fun isDownloadSuccessful(context: Context, id: Long): Boolean {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
            if (!cursor.moveToFirst()) return false
            val index = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            return index >= 0 && cursor.getInt(index) == DownloadManager.STATUS_SUCCESSFUL
        }
        return false
    }

    private fun registerInstallationService(updatedAPKFile: File) {
        // Anonymous receiver that captures the target file, so each download gets its own
        // receiver.
        val onComplete = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                    // Skips broadcasts for other apps' or earlier downloads, and any that arrive
                    // before enqueue sets downloadId.
                    if (downloadId == -1L || completedId != downloadId) {
                        return
                    }
                    // Unregisters as soon as the matching id arrives, before the checks, so the
                    // receiver handles at most one completion even when the download failed.
                    mainActivity.unregisterReceiver(this)
                    if (!isDownloadSuccessful(context, completedId)) {
                        Log.e("UpdateManager", "Download did not complete successfully")
                        return
                    }
                    if (!updatedAPKFile.exists()) {
                        Log.e(
                            "UpdateManager",
                            "APK file not found: ${updatedAPKFile.absolutePath}",
                        )
                        return
                    }

                    // Parses the APK's manifest without installing it. The result is null when the
                    // file cannot be parsed.
                    val archiveInfo = context.packageManager.getPackageArchiveInfo(
                        updatedAPKFile.absolutePath,
                        0,
                    )
                    // Only an archive declaring this app's own package name goes on to install,
                    // and any other file is deleted.
                    if (archiveInfo == null || archiveInfo.packageName != context.packageName) {
                        Log.e(
                            "UpdateManager",
                            "APK package does not match: ${updatedAPKFile.absolutePath}",
                        )
                        deleteAPKFile(updatedAPKFile)
                        return
                    }

                    // The authority string must match the FileProvider configured for the app, or
                    // getUriForFile throws and the catch below shows the failure toast.
                    val updatedAPKUri = FileProvider.getUriForFile(
                        context,
                        "net.pelvitor.sisitlstudent.provider",
                        updatedAPKFile,
                    )

                    val installIntent = Intent(Intent.ACTION_VIEW)
                    installIntent.setDataAndType(
                        updatedAPKUri,
                        "application/vnd.android.package-archive",
                    )
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Lets the installer read the content URI without storage permission.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    // The activity is used while it is alive. Otherwise the receiver's context
                    // starts the installer, which is why FLAG_ACTIVITY_NEW_TASK is set.
                    if (!mainActivity.isDestroyed && !mainActivity.isFinishing) mainActivity.startActivity(
                        installIntent,
                    )
                    else context.startActivity(installIntent)


                } catch (e: Exception) {
                    mainActivity.dbErrorLog(e.toString())
                    Log.e("UpdateManager", "Error during installation", e)
                    Toast.makeText(context, "Installation failed. Please try again.", Toast.LENGTH_LONG).show()
                }
            }
        }

        // From TIRAMISU an export flag is passed, and it is exported so the completion broadcast
        // sent by the system's download service reaches this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mainActivity.registerReceiver(
                onComplete,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                RECEIVER_EXPORTED
            )
        } else {
            mainActivity.registerReceiver(
                onComplete,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            )
        }

    }


    /**
     * Collects the listed permissions not yet granted. When none are missing, which always holds
     * on API 33 and up, it toasts and returns true. Otherwise it requests the missing ones and
     * returns false.
     */
    private fun ensureMultiplePermissions(): Boolean {
        val permissionNeeded = arrayListOf<String>()
        //first iteration we add all the permission one by one which is dangerous
        for (permission in multiplePermissionNameList) {
            val result = ContextCompat.checkSelfPermission(mainActivity, permission)
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(permission)

            }

        }
        //then request the missing permissions
        if (permissionNeeded.isNotEmpty()) {//permission required
            ActivityCompat.requestPermissions(
                mainActivity,
                permissionNeeded.toTypedArray(),
                multiplePermissionId
            )
            return false


        } else {//permission granted

            Toast.makeText(
                mainActivity,
                "All Permission Granted Successfully!",
                Toast.LENGTH_LONG
            ).show()
            return true
        }
    }

    /**
     * Reacts only to the request code used in ensureMultiplePermissions, and starts the download
     * when every result is granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == multiplePermissionId) {
            if (grantResults.isNotEmpty()) {
                var isGrant = true
                // For example, results [GRANTED, DENIED] leave isGrant false.
                for (result in grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        //at least one permission denied than isGrant value will false
                        isGrant = false
                    }
                }
                if (isGrant) {//if every permission is granted

                    startDownloadAPK()

                } else { //at least one permission is not granted
                    //either select Never ask again or deny same time
                    var otherPermission = ""
                    // A permission that is still denied but has no rationale to show is treated as
                    // "never ask again". Only whether one was found matters, not which one.
                    for (permission in permissions) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                mainActivity,
                                permission
                            )
                        ) {
                            if (ActivityCompat.checkSelfPermission(
                                    mainActivity,
                                    permission,

                                    ) == PackageManager.PERMISSION_DENIED
                            ) {
                                otherPermission = permission


                            }
                        }

                    }
                    // Permanently denied permissions send the user to app settings, while the
                    // others get a warning whose Ok button requests again.
                    if (otherPermission != "") {
                        appSettingOpen(mainActivity)
                    } else {
                        warningPermissionDialog(
                            mainActivity,
                            DialogInterface.OnClickListener { _, which ->
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ensureMultiplePermissions()

                                }
                            })
                    }

                }

            }
        }
    }
    /**
     * Opens this app's details page in system settings through a "package:" URI, where permissions
     * can be granted by hand.
     */
    fun appSettingOpen(context: Context){
        Toast.makeText(context,"Go to Setting and Enable All Permission", Toast.LENGTH_LONG).show()
        val intent = Intent (Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri: Uri = Uri.parse("package:" + context.packageName)
        intent.data = uri
        context.startActivity(intent)
    }

    /**
     * The dialog is non-cancellable, so it closes only through the Ok button and its listener.
     */
    fun warningPermissionDialog(context: Context, listener: DialogInterface.OnClickListener){
        //listener is for what happen when user click ok button
        //context is use for activity

        MaterialAlertDialogBuilder(context)
            .setMessage("All Permission are Required for this app")
            .setCancelable(false)
            .setPositiveButton("Ok",listener)
            .create()
            .show()
    }
}
