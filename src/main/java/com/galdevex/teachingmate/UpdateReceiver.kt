/*
 * Turns a PackageInstaller status broadcast into either a confirmation screen or an error for the
 * page. A pending user action starts the system's confirmation intent, and success needs no action
 * here. Every other status, and a pending action without a confirmation intent, clears
 * updateInProgress and sends a JSON error state through progressCallback, if one is registered.
 */
package com.galdevex.teachingmate

import app.course.sync.UpdateInstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

import org.json.JSONObject

/** Receives the result of the installation entrusted to PackageInstaller: success,
 *  proposal to the user to confirm, or error message. */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra is treated as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirmation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            else @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // NEW_TASK is required because a receiver's context is not an activity.
            if (confirmation != null) context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            else {
                UpdateInstaller.updateInProgress = false
                val error = "Android did not ask to confirm the update."
                Log.w("MateUpdater", error)
                UpdateInstaller.progressCallback?.invoke(JSONObject().put("state", "error").put("error", error).toString())
            }
            return
        }
        // Success leaves updateInProgress as it is.
        if (status == PackageInstaller.STATUS_SUCCESS) return
        UpdateInstaller.updateInProgress = false
        // An aborted install gets a fixed cancelled message. Other failures use the system's
        // message or fall back to the code, so status 4 with no message gives "The update failed
        // (4).".
        val message: String = if (status != PackageInstaller.STATUS_FAILURE_ABORTED)
            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "The update failed ($status)."
        else "The update was cancelled."
        Log.w("MateUpdater", message)
        UpdateInstaller.progressCallback?.invoke(JSONObject().put("state", "error").put("error", message).toString())
    }
}
