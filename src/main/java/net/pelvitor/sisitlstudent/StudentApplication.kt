package net.pelvitor.sisitlstudent

import android.app.Application

import androidx.work.Configuration

/**
 * Lets WorkManager initialise itself on demand, with the default configuration, the first time
 * MainActivity enqueues FocusService.
 */
class StudentApplication : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
