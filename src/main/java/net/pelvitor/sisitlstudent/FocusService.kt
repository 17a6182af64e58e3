/*
 * WorkManager worker that brings MainActivity to the front in a new task each time it runs, then
 * reports success.
 */
package net.pelvitor.sisitlstudent

import android.content.Context
import android.content.Intent

import androidx.work.Worker
import androidx.work.WorkerParameters

class FocusService(context: Context, params: WorkerParameters) : Worker(context, params) {
    private val _context = context

    override fun doWork(): Result {
        val intent = Intent(_context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        _context.startActivity(intent)
        return Result.success()
    }
}
