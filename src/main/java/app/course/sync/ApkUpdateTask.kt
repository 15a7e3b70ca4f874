/*
 * Runs one app update as a plain function, meant for a background thread. It downloads the apk
 * into the cache, checks that the archive is this same package with a higher versionCode, and then
 * hands it to the system installer. Any exception along the way clears
 * UpdateInstaller.updateInProgress, so a new request can start, and reports an error state as JSON
 * through progressCallback.
 */
package app.course.sync

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import java.io.File
import java.net.URL
import org.json.JSONObject

class ApkUpdateTask(
    val packageManager: PackageManager,
    val context: Context
) : () -> Unit {
    override fun invoke() {
        try {
            val apk = File(context.cacheDir, "update.apk")
            UpdateInstaller.downloadApk(URL(UpdateInstaller.APK_URL), apk)
            val incoming = packageManager.getPackageArchiveInfo(apk.path, 0)
                ?: throw IllegalStateException("The download is not an app.")
            // Only this same app can be laid over itself, and only a newer version is worth the trip.
            check(incoming.packageName == context.packageName) {
                "The download is a different app."
            }
            val inUse = packageManager.getPackageInfo(context.packageName, 0)
            // The versionCode must be strictly higher, so equal versions such as 18 against 18
            // fail the check and take the error path.
            check(incoming.versionCode > inUse.versionCode) {
                "You already have the newest version."
            }
            UpdateInstaller.installApk(context, apk)
            // Only the hand-off is reported here, and updateInProgress stays true; the install
            // result arrives later through the broadcast that installApk sets up.
            UpdateInstaller.progressCallback?.invoke(JSONObject().put("state", "installing").toString())
        } catch (error: Exception) {
            val message = error.message ?: error.toString()
            UpdateInstaller.updateInProgress = false
            Log.w("MateUpdater", message)
            UpdateInstaller.progressCallback?.invoke(
                JSONObject().put("state", "error").put("error", message).toString()
            )
        }
    }
}
