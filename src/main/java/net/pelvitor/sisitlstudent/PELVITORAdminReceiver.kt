/*
 * Device admin receiver with no overridden callbacks, whose companion builds the ComponentName
 * pointing at this receiver class.
 */
package net.pelvitor.sisitlstudent

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName

class PELVITORAdminReceiver : DeviceAdminReceiver() {
    companion object {
        fun getComponentName(mainActivity: MainActivity): ComponentName {
            return ComponentName(mainActivity, PELVITORAdminReceiver::class.java)
        }

    }
}
