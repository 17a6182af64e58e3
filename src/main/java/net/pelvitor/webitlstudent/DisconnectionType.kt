package net.pelvitor.webitlstudent

/**
 * Why the student left the exam, as the id that the portal's sendStudentConnectionStatus takes.
 */
enum class DisconnectionType(val type: Int) {
    BackButton(1),
    HomeButton(2),
    AppFocusOut(3),
    NetworkClosed(4)
}
