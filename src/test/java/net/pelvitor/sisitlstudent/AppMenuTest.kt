/*
 * Walks the side menu in one pass: opening and closing it, and toggling the settings details. It
 * checks the version and flavor texts and the loaner checkbox stored back to shared preferences.
 * It ends with the update button, which apk details enable and which opens an install dialog.
 */
package net.pelvitor.sisitlstudent

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppMenuTest {
    @Test
    fun sideMenuShowsSettingsStoresTheLoanerFlagAndStartsTheUpdate() {
        // The flag is committed before start, so the activity finds it already stored in the file
        // and key that getIsLoaner reads.
        context.getSharedPreferences("sabititl_preferences", Context.MODE_PRIVATE).edit()
            .putString("isLoanerTablet", "true").commit()
        val activity = startApp().get()
        val menu = activity.findViewById<View>(R.id.menu)
        val details = activity.findViewById<View>(R.id.settings_details_section)
        assertEquals(View.GONE, menu.visibility)

        activity.findViewById<View>(R.id.icon_menu).performClick()
        assertEquals(View.VISIBLE, menu.visibility)
        activity.findViewById<View>(R.id.settings_layout).performClick()
        assertEquals(View.VISIBLE, details.visibility)
        assertEquals("4.0", activity.findViewById<TextView>(R.id.txt_app_version).text.toString())
        assertEquals("prod", activity.findViewById<TextView>(R.id.txt_app_environment).text.toString())

        val loaner = activity.findViewById<CheckBox>(R.id.cbx_is_loaner)
        assertTrue(loaner.isChecked)
        // Each click flips the box, and the listener stores the new state as the string that
        // getIsLoaner reads back.
        loaner.performClick()
        assertFalse(activity.getIsLoaner())
        loaner.performClick()
        assertTrue(activity.getIsLoaner())

        val update = activity.findViewById<Button>(R.id.btn_update_apk)
        assertFalse(update.isEnabled)
        // Details whose maxVersion 4.1 lies above the app's 4.0 enable the button.
        activity.setApkDetails("""{"minVersion":1.0,"maxVersion":4.1,"apkPath":"https://portal.school.example/sisitl.apk"}""")
        idle()
        assertTrue(update.isEnabled)
        // The latest dialog so far is kept and dismissed, so assertNotSame shows that the click
        // opened a new one.
        val shown = ShadowDialog.getLatestDialog().apply { dismiss() }
        update.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertNotSame(shown, dialog)
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<View>(R.id.btn_install) != null)

        activity.findViewById<View>(R.id.settings_layout).performClick()
        assertEquals(View.GONE, details.visibility)
        activity.findViewById<View>(R.id.icon_menu_close).performClick()
        assertEquals(View.GONE, menu.visibility)
    }
}
