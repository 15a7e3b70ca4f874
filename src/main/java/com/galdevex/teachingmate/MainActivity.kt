/*
 * Runs one WebView screen and connects it to native speech, sign-in, course storage and updates.
 * The first creation in the process prepares the courses directory. Later creations skip that step
 * and go straight to building the WebView, the helpers and the bridge. Native results reach the
 * page only through evaluateJs, which posts scripts to the main thread and drops them after
 * destruction. Listeners are registered on the shared CourseManager and UpdateInstaller in
 * onCreate and cleared in onDestroy only while they are still this instance's, so a newer
 * activity's listeners are kept.
 */
package com.galdevex.teachingmate

import app.course.sync.AssetResponder
import app.course.sync.AssetWebViewClient
import app.course.sync.ConsoleChromeClient
import app.course.sync.CourseManager
import app.course.sync.FileDeleteTask
import app.course.sync.GoogleSignInHelper
import app.course.sync.MateSpeaker
import app.course.sync.NavigationBarHelper
import app.course.sync.ResultListener
import app.course.sync.SpeechDoneListener
import app.course.sync.StatusBarHelper
import app.course.sync.UpdateInstaller
import app.course.sync.WindowInsetsHandler

import courselistener.CourseSyncListener

import assetloader.ContentInterceptor
import assetmatch.HandlerMatcher
import assetpath.HandlerEntry

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import java.io.File

/** Hosts the web UI in a WebView and connects it to native speech, sign-in, course storage and updates. */
class MainActivity : Activity() {
    private lateinit var container: FrameLayout
    internal lateinit var webView: WebView
    internal lateinit var speaker: MateSpeaker
    internal lateinit var googleSignIn: GoogleSignInHelper
    /**
     * Bound to the main looper, so scripts and tasks posted from background threads run on the UI
     * thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Set first thing in onDestroy. Both evaluateJs and MateBridge.speak check it when their
     * posted task runs.
     */
    internal var destroyed = false
    /**
     * When true, onSaveInstanceState stores no WebView state, so the next creation loads the start
     * page.
     */
    internal var skipSaveState = false
    /** Pending WebView request for microphone access, answered in onRequestPermissionsResult. */
    internal var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Kept as a field so onDestroy can compare it by identity with the listener currently
     * registered.
     */
    private val courseSyncListener = CourseSyncListener(this)
    /**
     * The result text is pasted into the script unchanged, so it must already be a valid
     * JavaScript expression such as JSON text.
     */
    private val updateListener = ResultListener { result ->
        evaluateJs("window.Mate && window.Mate.onUpdateStatus && window.Mate.onUpdateStatus($result)")
    }

    /**
     * Can be called from any thread. The destroyed check runs when the posted task executes, not
     * at the call, so a script queued just before onDestroy is still dropped.
     */
    internal fun evaluateJs(script: String) {
        handler.post { if (!destroyed) webView.evaluateJavascript(script, null) }
    }

    /** Opens a system settings screen, such as the one that lets this app install updates. */
    internal fun openSystemScreen(action: String, uri: String) {
        startActivity(Intent(action, Uri.parse(uri)))
    }

    /**
     * Back steps through the page history first and leaves the activity only when there is no
     * earlier page.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the same lock as the course jobs map. The null check makes this setup run once per
        // process, even when the activity is recreated.
        synchronized(CourseManager) {
            if (CourseManager.coursesDir == null) {
                val files = applicationContext.filesDir
                // Deletes older top-level content entries from filesDir, including directories, if
                // they still exist.
                listOf("content", "content-manifest.json", "content-manifest.json.tmp", "content-base.txt").forEach {
                    val old = File(files, it)
                    if (old.exists()) {
                        Log.i("MateCourses", "Removing old content: $it")
                        old.deleteRecursively()
                    }
                }
                val root = File(files, "courses").apply { mkdirs() }
                CourseManager.coursesDir = root
                // Each leftover .trash- entry is deleted on its own course-trash thread, so
                // onCreate does not wait on disk work. A missing or unreadable directory makes
                // listFiles return null, and nothing is deleted.
                root.listFiles()?.filter { it.name.startsWith(".trash-") }?.forEach {
                    Thread(FileDeleteTask(it, 0), "course-trash").start()
                }
            }
        }
        WebView.setWebContentsDebuggingEnabled(false)
        speaker = MateSpeaker(this, SpeechDoneListener(this))
        googleSignIn = GoogleSignInHelper(this, ResultListener { result ->
            evaluateJs("window.Mate && window.Mate.onGoogleSignIn && window.Mate.onGoogleSignIn($result)")
        })

        container = FrameLayout(this).apply { setBackgroundColor(getColor(R.color.paper)) }
        webView = WebView(this).apply { setBackgroundColor(getColor(R.color.paper)) }
        container.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        setContentView(container)
        // From Android 11 on, draw behind the system bars and apply the insets to the container.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Both VERSION_CODES checks are inclusive. On Android 11 up to but not including
            // VANILLA_ICE_CREAM the status bar is also made transparent; from that level on only
            // the edge-to-edge call runs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) StatusBarHelper.setTransparent(window)
            NavigationBarHelper.setEdgeToEdge(window)
            container.setOnApplyWindowInsetsListener(WindowInsetsHandler())
            container.requestApplyInsets()
        }

        // Pages cannot read file or content URLs, and mixed content is refused. textZoom 100 keeps
        // the page text at its own size.
        webView.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
            // The page can start audio or video without a user tap.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            textZoom = 100
            setGeolocationEnabled(false)
        }
        // Requests for the app's pages are answered by the asset handler.
        val handlers = ArrayList<HandlerEntry>()
        handlers.add(HandlerEntry(AssetResponder(this)))
        val matchers = ArrayList<HandlerMatcher>()
        // One HandlerMatcher is made per entry. With the single AssetResponder entry, every
        // intercepted request is offered to that one handler.
        for (entry in handlers) matchers.add(HandlerMatcher(entry.handler))
        webView.webViewClient = AssetWebViewClient(ContentInterceptor(matchers), this)
        webView.webChromeClient = ConsoleChromeClient(this)
        // The page reaches the bridge as window.MateNative.
        webView.addJavascriptInterface(MateBridge(this), "MateNative")

        CourseManager.progressListener = courseSyncListener
        UpdateInstaller.progressCallback = updateListener

        // restoreState returns null when nothing can be restored. Both a fresh start and a failed
        // restore therefore load the start page.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null)
            webView.loadUrl("https://appassets.androidplatform.net/index.html")
    }

    override fun onDestroy() {
        destroyed = true
        // The listener is cleared only if it is still ours. A newer activity may already have
        // replaced it.
        if (CourseManager.progressListener === courseSyncListener) CourseManager.progressListener = null
        if (UpdateInstaller.progressCallback === updateListener) UpdateInstaller.progressCallback = null
        // Takes the same lock as MateBridge.speak, so a queued speech request cannot create or use
        // an engine while it is being shut down.
        synchronized(speaker) {
            speaker.pending = null
            speaker.currentUtterance = null
            speaker.tts?.shutdown()
            speaker.tts = null
            speaker.ready = false
        }
        // Cancels a sign-in that is still running, so its result is not delivered to this
        // destroyed instance.
        googleSignIn.cancellationSignal?.cancel()
        googleSignIn.cancellationSignal = null
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Speech stops on pause, but the engine is kept, so speaking again after resume needs no new
     * initialisation.
     */
    override fun onPause() {
        super.onPause()
        synchronized(speaker) {
            speaker.pending = null
            speaker.currentUtterance = null
            speaker.tts?.stop()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        // 41: the microphone request made for the page
        if (requestCode != 41) return
        // Only one pending request is held. It is cleared before it is answered, so a repeated
        // result cannot answer it twice.
        val request = pendingPermissionRequest ?: return
        pendingPermissionRequest = null
        // An empty results array, as after a cancelled dialog, counts as a denial.
        if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        else request.deny()
    }

    override fun onResume() {
        super.onResume()
        // Runs after the user returns from the settings screen with install permission granted.
        // The flag is cleared before the install restarts, so the install resumes only once.
        if (UpdateInstaller.permissionRequested && packageManager.canRequestPackageInstalls()) {
            UpdateInstaller.permissionRequested = false
            UpdateInstaller.requestInstall(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (!skipSaveState) webView.saveState(outState)
    }
}
