/*
 * Runnable whose kind picks the work: 0 syncs one course and posts the result to the page, 1 runs
 * a script in the activity's WebView, 2 answers the page's microphone request, 3 forwards a string
 * to googleSignInAction, and any other value hands a typeface to its callback. The course sync
 * reads and updates shared CourseManager state (jobs map, progressListener) under the
 * CourseManager lock.
 */
package app.course.sync

import android.content.pm.PackageManager
import android.graphics.Typeface
import android.util.Log
import android.webkit.PermissionRequest
import com.galdevex.teachingmate.MainActivity
import com.galdevex.teachingmate.MateBridge
import fonts.TypefaceCallback
import java.io.IOException
import org.json.JSONObject

// Posted task selected by kind: course sync, script evaluation, microphone
// permission request, bridge call or typeface delivery.
internal class BridgeTask(private val payload: Any?, private val target: Any?, private val kind: Int) : Runnable {
    /**
     * Takes target first and payload second, then swaps them into the primary constructor's order.
     */
    constructor(target: Any?, payload: String, kind: Int) : this(payload as Any?, target, kind)

    override fun run() {
        when (kind) {
            0 -> {
                val courseId = payload as String
                val job = target as DownloadJob
                var result: SyncResult
                try {
                    // A job cancelled before it starts does no download: the result has ok false,
                    // changed 0, the course's current version and error "Cancelled".
                    result = if (job.cancelled) SyncResult(courseId, false, 0, CourseManager.getCourseVersion(courseId), "Cancelled") else CourseManager.syncCourse(courseId, job)
                } catch (e: Throwable) {
                    // IOExceptions are logged by message only; any other Throwable is logged with
                    // its stack trace.
                    if (e is IOException) Log.w("MateCourses", "Sync of " + courseId + " failed: " + e) else Log.w("MateCourses", "Sync of " + courseId + " failed", e)
                    // When the exception has no message, its class's simple name becomes the error
                    // text.
                    result = SyncResult(courseId, false, 0, CourseManager.getCourseVersion(courseId), e.message ?: e::class.java.simpleName)
                }
                // Course removal and dropping the job happen under the CourseManager lock, so
                // other code holding that lock sees both changes together.
                synchronized(CourseManager) {
                    if (job.removeRequested) CourseManager.removeCourse(courseId)
                    CourseManager.jobs.remove(courseId)
                }
                // A requested removal overrides the outcome: ok false, version empty, error
                // "Cancelled", while the changed count is kept.
                if (job.removeRequested) result = SyncResult(result.courseId, false, result.changed, "", "Cancelled")
                Log.i("MateCourses", "Sync: " + result)
                val listener = CourseManager.progressListener
                if (listener != null) {
                    val data = JSONObject()
                    data.put("courseId", result.courseId)
                    data.put("ok", result.ok)
                    data.put("changed", result.changed)
                    data.put("version", result.version)
                    if (result.error != null) data.put("error", result.error)
                    // The guard chain makes this a no-op when the page has no Mate.onCourseSynced
                    // handler.
                    listener.activity.evaluateJs("window.Mate && window.Mate.onCourseSynced && window.Mate.onCourseSynced(" + data.toString() + ")")
                }
            }
            1 -> {
                val activity = target as MainActivity
                // A destroyed activity skips the script, and the null callback discards its return
                // value.
                if (!activity.destroyed) activity.webView.evaluateJavascript(payload as String, null)
            }
            2 -> {
                val request = payload as PermissionRequest

                val resources = request.resources
                var audioIndex = -1
                // Finds the index of the first audio-capture entry in the requested resources, or
                // leaves -1.
                run {
                    var i = 0
                    val len = resources.size
                    while (true) {
                        if (i >= len) break
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE == resources[i]) {
                            audioIndex = i
                            break
                        }
                        i++
                    }
                }
                // Requests without audio capture are denied outright.
                if (audioIndex < 0) {
                    request.deny()
                    return
                }

                val activity = target as MainActivity
                if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    // Only audio capture is granted, even if the page asked for other resources as
                    // well.
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                } else {
                    // Only one request waits at a time; the previous one is denied so it is not
                    // left unanswered.
                    activity.pendingPermissionRequest?.deny()
                    activity.pendingPermissionRequest = request
                    // Android delivers the user's choice to the activity's permission-result
                    // callback with request code 41.
                    activity.requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 41)
                }
            }
            3 -> {
                MateBridge.googleSignInAction(target as MateBridge, payload as String)
            }
            else -> {
                // Hand the loaded typeface to its callback.
                (payload as TypefaceCallback).onTypefaceLoaded(target as Typeface)
            }
        }
    }

    /**
     * Factory for kind 2, taking the request as payload and the activity as target.
     */
    companion object {
        /** The page's microphone request, answered on the main thread. */
        fun GrantPermission(request: PermissionRequest, activity: MainActivity) = BridgeTask(request, activity, 2)
    }
}

/** Syncs one course on the download pool and reports the result to the page. */
internal fun CourseSyncTask(courseId: String, job: DownloadJob) = BridgeTask(courseId, job, 0)
