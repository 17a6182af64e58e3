/*
 * Mutable holder for update rules; UpdateManager reads minVersion and apkPath from it.
 */
package net.pelvitor.sisitlstudent

class ApkVersionDetails {
    var minVersion = 0.0
    var maxVersion = 0.0
    var note = ""
    var apkPath= ""
}
