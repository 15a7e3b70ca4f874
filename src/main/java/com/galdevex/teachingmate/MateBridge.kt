/*
 * Gives the page synchronous getters and fire-and-forget commands for speech, sign-in, updates and
 * course storage. JavascriptInterface methods run on a WebView background thread. Speech and
 * sign-in work is therefore posted to the main handler, while course calls coordinate with sync
 * workers through the CourseManager lock and its jobs map. Sync and sign-in outcomes come back
 * later through listeners that call evaluateJs, not as return values.
 */
package com.galdevex.teachingmate

import signin.option.ServerClientIdOption

import app.course.sync.BridgeTask
import app.course.sync.CourseManager
import app.course.sync.CourseSyncTask
import app.course.sync.DownloadJob
import app.course.sync.FileNameComparator
import app.course.sync.GoogleSignInHelper
import app.course.sync.SignInResultCallback
import app.course.sync.TtsInitListener
import app.course.sync.UpdateInstaller

import core.SpeechParams

import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import android.webkit.JavascriptInterface

import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest

import org.json.JSONArray
import org.json.JSONObject

/** JavaScript interface registered on the WebView as `MateNative`. */
class MateBridge(private val activity: MainActivity) {
    private val main = Handler(Looper.getMainLooper())

    // Properties

    @JavascriptInterface
    fun platform(): String = "android"

    @JavascriptInterface
    fun appVersion(): String = "1.18"

    @JavascriptInterface
    fun apiBase(): String = "https://learning.example/"

    // TTS

    @JavascriptInterface
    fun speak(text: String?, voice: String?, rate: Float) {
        if (text == null) return
        // With no engine yet, one is created and the request is queued. During init, a newer
        // request replaces the queued one. Once ready, speech starts at once. After onDestroy the
        // request is dropped, so no engine is made for the destroyed activity.
        main.post {
            if (activity.destroyed) return@post
            val speaker = activity.speaker
            val voiceName = voice ?: ""
            synchronized(speaker) {
                // After a failed initialisation, every call reports through onInitFailed and never
                // creates another engine.
                if (speaker.initFailed) {
                    speaker.onInitFailed.invoke()
                } else {
                    val tts = speaker.tts
                    if (tts == null) {
                        // Only the latest request is kept. Creating the engine starts asynchronous
                        // initialisation, and TtsInitListener is told when it completes.
                        speaker.pending = SpeechParams(voiceName, text, rate)
                        speaker.tts = TextToSpeech(speaker.context, TtsInitListener(speaker))
                    } else if (!speaker.ready) {
                        speaker.pending = SpeechParams(voiceName, text, rate)
                    } else {
                        speaker.speakNow(tts, text, voiceName, rate)
                    }
                }
            }
        }
    }

    @JavascriptInterface
    fun stopSpeaking() {
        // Clears any queued request and stops speech if an engine exists. It never creates an
        // engine, so after onDestroy, when tts is null, it does nothing.
        main.post {
            val speaker = activity.speaker
            synchronized(speaker) {
                speaker.pending = null
                speaker.currentUtterance = null
                speaker.tts?.stop()
            }
        }
    }

    // Google Sign-In

    @JavascriptInterface
    fun googleSignIn(serverClientId: String?) {
        // A null id becomes empty. A blank id is reported as an error by googleSignInAction
        // instead of starting a sign-in.
        val id = (serverClientId ?: "").trim()
        main.post(BridgeTask(id, this, 3))
    }

    // Updates

    @JavascriptInterface
    fun installUpdate() {
        // Runs directly on the bridge thread, not through the main handler.
        UpdateInstaller.requestInstall(activity)
    }

    // Courses

    @JavascriptInterface
    fun localCourses(): String {
        // Returns a JSON array of courses sorted by FileNameComparator. It skips non-directories,
        // invalid ids and courses with a running sync. bytes is the sum of every file beneath the
        // directory, so two files of 100 and 250 bytes give 350. If the directory cannot be
        // listed, the result is "[]".
        val result = JSONArray()
        val roots = CourseManager.coursesDir!!.listFiles().orEmpty()
        java.util.Arrays.sort(roots, FileNameComparator())
        for (root in roots) {
            if (!root.isDirectory || !CourseManager.isValidCourseId(root.name) ||
                CourseManager.isRunning(root.name)) continue
            var size = 0L
            for (file in root.walk().filter { it.isFile }) size += file.length()
            result.put(JSONObject().put("id", root.name).put("version", CourseManager.getCourseVersion(root.name)).put("bytes", size))
        }
        return result.toString()
    }

    @JavascriptInterface
    fun courseVersion(courseId: String?): String = CourseManager.getCourseVersion(courseId)

    @JavascriptInterface
    fun syncCourse(courseId: String?) {
        // An invalid id is reported as a failed sync with ok false. If no listener is registered,
        // the report is dropped.
        if (!CourseManager.isValidCourseId(courseId)) {
            val listener = CourseManager.progressListener
            if (listener != null) {
                val json = JSONObject().put("courseId", courseId ?: "").put("ok", false)
                    .put("changed", 0).put("version", "").put("error", "Invalid course id").toString()
                listener.activity.evaluateJs("window.Mate && window.Mate.onCourseSynced && window.Mate.onCourseSynced($json)")
            }
            return
        }
        val id = courseId!!
        val job = DownloadJob()
        // The check and the insert happen under one lock, so two concurrent calls for the same id
        // start only one task. The second call is logged and ignored. Because the job is
        // registered before it is submitted, removeCourse can already find it.
        synchronized(CourseManager) {
            if (CourseManager.jobs.containsKey(id)) {
                Log.i("MateCourses", "Sync of $id already queued or running: ignored")
                return
            }
            CourseManager.jobs[id] = job
        }
        CourseManager.downloadPool.execute(CourseSyncTask(id, job))
    }

    @JavascriptInterface
    fun removeCourse(courseId: String?) {
        if (!CourseManager.isValidCourseId(courseId)) return
        // While a job is queued or running, it is only flagged to cancel and then remove. Without
        // a job, the course is removed at once. Holding the lock keeps this choice consistent with
        // syncCourse's insert.
        synchronized(CourseManager) {
            val job = CourseManager.jobs[courseId!!]
            if (job != null) {
                job.cancelled = true
                job.removeRequested = true
            } else CourseManager.removeCourse(courseId)
        }
    }

    companion object {
        /** The sign-in that googleSignIn posts to the main thread. */
        fun googleSignInAction(bridge: MateBridge, id: String) {
            val helper = bridge.activity.googleSignIn
            val signInActivity = helper.activity
            // A non-null signal marks a sign-in in progress, so only one runs at a time. The
            // helper clears the signal when a sign-in finishes.
            if (helper.cancellationSignal != null) {
                Log.i("MateGoogle", "Google sign-in already in progress: ignoring the second call")
            } else if (id.isBlank()) {
                helper.onResult.invoke(GoogleSignInHelper.resultJson("No server client ID", false))
            } else {
                val signal = CancellationSignal()
                // The signal is stored before the request starts. SignInResultCallback receives
                // the same signal, and the result is delivered on the main executor.
                helper.cancellationSignal = signal
                val request = GetCredentialRequest(listOf(ServerClientIdOption(id)))
                try {
                    CredentialManager.create(signInActivity).getCredentialAsync(signInActivity, request, signal,
                        signInActivity.mainExecutor, SignInResultCallback(helper, signal))
                } catch (e: Exception) {
                    Log.w("MateGoogle", "Google sign-in could not start", e)
                    // If the request cannot even start, the error is passed to finish together
                    // with the stored signal.
                    helper.finish(signal, GoogleSignInHelper.resultJson(e.message ?: e.javaClass.simpleName, false))
                }
            }
        }
    }
}
