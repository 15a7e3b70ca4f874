package app.course.sync

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.provider.Settings
import com.galdevex.teachingmate.MainActivity
import com.galdevex.teachingmate.UpdateReceiver
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Downloads the newest version of the app and installs it over this one.
 */
object UpdateInstaller {
    /** Where the newest apk is downloaded from; a setting, so a test can serve it from this machine. */
    @Volatile
    var APK_URL = "https://updates.example/download/teaching-mate.apk"

    /** A download or an install is already running (no second one). */
    @Volatile
    var updateInProgress = false

    /** The user was sent to the install permission screen. */
    @Volatile
    var permissionRequested = false

    /** Receives the progress as JSON. */
    @Volatile
    var progressCallback: ((String) -> Unit)? = null

    /** Downloads the apk to [target] and reports the progress. */
    fun downloadApk(url: URL, target: File) {
        // The connection is closed in finally, even when the status check or the copy fails.
        val http = url.openConnection() as HttpURLConnection
        try {
            http.connectTimeout = 15000
            http.readTimeout = 30000
            http.setRequestProperty("User-Agent", "TeachingMate-Android/1.18")
            // Any status other than 200 aborts before the target file is opened.
            check(http.responseCode == HttpURLConnection.HTTP_OK) { "The server answered " + http.responseCode + "." }
            // This is -1 when the server sends no length. In that case no percent is reported and
            // the length check is skipped.
            val total = http.contentLengthLong
            var loaded = 0L
            var lastPulse = 0L
            http.inputStream.use { from ->
                target.outputStream().use { to ->
                    val piece = ByteArray(64 * 1024)
                    while (true) {
                        val read = from.read(piece)
                        if (read < 0) break
                        to.write(piece, 0, read)
                        loaded += read
                        // Three times a second is enough for a progress.
                        val now = System.currentTimeMillis()
                        // The percent uses Long math: 3 MB loaded of 12 MB gives 25.
                        if (total > 0 && now - lastPulse > 300) {
                            lastPulse = now
                            progressCallback?.invoke(
                                JSONObject()
                                    .put("state", "downloading")
                                    .put("percent", (loaded * 100 / total).toInt())
                                    .toString()
                            )
                        }
                    }
                }
            }
            // A download shorter than announced is an error.
            if (total > 0) check(loaded == total) { "The download was cut off." }
        } finally {
            http.disconnect()
        }
    }

    /** Hands the apk to the system installer; the result comes back to [UpdateReceiver]. */
    fun installApk(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        // MODE_FULL_INSTALL replaces the whole app. The package name makes the system refuse an
        // apk that belongs to another app.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        // use closes the session even when writing fails, and a failed session is never committed.
        session.use {
            apk.inputStream().use { from ->
                it.openWrite("teaching-mate.apk", 0, apk.length()).use { to ->
                    from.copyTo(to)
                    // Flushes the written bytes to storage before the session is committed.
                    it.fsync(to)
                }
            }
            // From Android 12 a mutability flag must be given; older versions get only
            // FLAG_UPDATE_CURRENT.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // FLAG_MUTABLE lets the system fill in the install status.
            it.commit(
                PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    Intent(context, UpdateReceiver::class.java)
                        .setAction("com.example.teachingmate.UPDATE_STATUS"),
                    flags
                ).intentSender
            )
        }
    }

    /** Starts the update, or first sends the user to the install permission screen. */
    fun requestInstall(activity: MainActivity) {
        // A second call while an update is running does nothing.
        if (updateInProgress) return
        val packageManager = activity.packageManager
        // Without the install permission the update does not start. Calling this again after the
        // user grants it starts the update.
        if (!packageManager.canRequestPackageInstalls()) {
            permissionRequested = true
            progressCallback?.invoke(JSONObject().put("state", "permission").toString())
            // The settings screen must be opened on the UI thread.
            activity.runOnUiThread {
                activity.openSystemScreen(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    "package:" + activity.packageName
                )
            }
            return
        }
        // Set before the thread starts, so a quick second call returns at once.
        updateInProgress = true
        // The background thread holds the application context, not the activity.
        val context = activity.applicationContext
        Thread(
            ApkUpdateTask(packageManager, context)
        ).apply { setName("mate-update") }.start()
    }
}
