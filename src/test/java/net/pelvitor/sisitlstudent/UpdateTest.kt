/*
 * Robolectric tests of the in-app update flow, from the update dialog built from APK details with
 * version bounds, through a DownloadManager download, to the package installer. The helpers are
 * meant to run in order: offerUpdate shows the dialog, install clicks install and finds the
 * download's id and file, downloaded fakes a finished file, and complete broadcasts the
 * completion. All of them share the activity, the download manager and the network set up in init.
 */
package net.pelvitor.sisitlstudent

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.Button

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities

import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val activity = startApp().get()
    private val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    init {
        // As on a device, the public Download folder lies in external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        // Gives the active network the internet capability before any test runs.
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, internet)
    }

    /**
     * The defaults, 1.0 to 4.1, produce a dialog whose skip button is visible.
     */
    private fun offerUpdate(minVersion: Double = 1.0, maxVersion: Double = 4.1): Dialog? {
        activity.setApkDetails("""{"minVersion":$minVersion,"maxVersion":$maxVersion,"apkPath":" https://portal.school.example/apk/sisitl.apk "}""")
        idle()
        // An earlier dismissed dialog can still be the latest one, so only a showing dialog
        // counts, and null means none was offered.
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    }

    /** Installs from the update dialog, and returns the download's id and the file it fills. */
    private fun install(dialog: Dialog): Pair<Long, File> {
        dialog.findViewById<Button>(R.id.btn_install).performClick()
        idle()
        // Keeps the id from the cursor's last row, or -1 if the query returns no rows.
        var id = -1L
        downloadManager.query(DownloadManager.Query()).use { cursor ->
            while (cursor.moveToNext()) id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
        }
        // The shadow of the request holds the destination URI that the app chose.
        val request = shadowOf(shadowOf(downloadManager).getRequest(id))
        return id to File(request.destination.path!!)
    }

    /** The download manager has written the file: an APK of packageName, or unreadable with null. */
    private fun downloaded(id: Long, file: File, packageName: String?) {
        // The Download folder may not exist yet, and writeText needs the parent directory.
        file.parentFile!!.mkdirs()
        file.writeText("apk")
        if (packageName != null) {
            // Registers archive info for this path, so the package manager reports packageName for
            // the file; with null, nothing is registered.
            shadowOf(context.packageManager).setPackageArchiveInfo(file.path, PackageInfo().also { it.packageName = packageName })
        }
        // Marks the request as successful, so a status query on it reports success.
        shadowOf(shadowOf(downloadManager).getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
    }

    private fun complete(id: Long) {
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
    }

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        val dialog = offerUpdate()!!
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btn_skip).visibility)

        // The file should be named sisitl_ followed by digits and .apk, inside the public Download
        // folder.
        val (id, file) = install(dialog)
        assertTrue(file.name, file.name.matches(Regex("sisitl_\\d+\\.apk")))
        assertEquals("Download", file.parentFile!!.name)
        assertFalse(dialog.findViewById<Button>(R.id.btn_install).isEnabled)

        downloaded(id, file, context.packageName)
        complete(id)
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://net.pelvitor.sisitlstudent.provider/downloads/${file.name}", installer.data.toString())
        // Infix and binds tighter than !=, so this tests (flags and
        // FLAG_GRANT_READ_URI_PERMISSION) != 0.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun updateDialogFollowsTheVersions() {
        // A maxVersion of 4.0 offers no dialog, while the default 4.1 does.
        assertNull(offerUpdate(maxVersion = 4.0))
        val required = offerUpdate(minVersion = 4.1, maxVersion = 4.2)!!
        // With minVersion at 4.1 the skip button is invisible, yet a performed click still
        // dismisses the dialog.
        assertEquals(View.INVISIBLE, required.findViewById<View>(R.id.btn_skip).visibility)
        required.findViewById<Button>(R.id.btn_skip).performClick()
        assertFalse(required.isShowing)
    }

    @Test
    fun onlyThisDownloadOfThisPackageIsInstalled() {
        // Covers an APK of another package and an unreadable APK. A completion for a different id
        // (id + 1) leaves the file in place, while this id's completion deletes it and starts no
        // installer.
        for (packageName in listOf("com.example.other", null)) {
            val (id, file) = install(offerUpdate()!!)
            downloaded(id, file, packageName)
            complete(id + 1)
            assertTrue(file.exists())
            complete(id)
            assertFalse(file.exists())
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun permissionResultsReachTheUpdate() {
        offerUpdate()
        val request = 14
        activity.onRequestPermissionsResult(request, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        // A granted result leads to exactly one download request.
        assertEquals(1, shadowOf(downloadManager).requestCount)

        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)
        activity.onRequestPermissionsResult(request, arrayOf(WRITE_EXTERNAL_STORAGE), denied)
        // A denial without a rationale opens the app's settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        // With a rationale to show, a denial shows a dialog instead of starting an activity.
        activity.onRequestPermissionsResult(request, arrayOf(WRITE_EXTERNAL_STORAGE), denied)
        idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
