/*
 * Shared Robolectric helpers for the app tests: a WebView shadow that keeps every evaluated
 * script, a local HTTP server, a reset of process-wide state, activity start and bridge lookup,
 * main-looper idling and polling, and a fixed WebResourceRequest. Tests call resetApp, then
 * startApp, then drive the bridge and use waitFor with calls to see which scripts reached the
 * page.
 */
package com.galdevex.teachingmate

import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.course.sync.CourseManager
import app.course.sync.UpdateInstaller
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Records every script the app hands the page, not only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        // Delegating afterwards keeps the base shadow's own behaviour, such as its last-script
        // record and the callback.
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Other threads may append while a test filters the list; a CopyOnWriteArrayList lets both
         * happen without a ConcurrentModificationException.
         */
        val scripts = CopyOnWriteArrayList<String>()
    }
}

/** A server on this machine: answers each path in [routes] with 200, anything else with 404. */
class LocalServer : AutoCloseable {
    val routes = ConcurrentHashMap<String, ByteArray>()
    /**
     * Port 0 lets the system pick a free port, which base then reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = routes[exchange.requestURI.path]
            // A length of -1 tells HttpExchange that no body follows, so a 404 has an empty body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)
}

/** Process-wide state that a new app process would start without. */
fun resetApp() {
    CourseManager.coursesDir = null
    CourseManager.apiBase = "https://learning.example/"
    UpdateInstaller.updateInProgress = false
    UpdateInstaller.permissionRequested = false
    RecordingWebView.scripts.clear()
}

/**
 * setup() takes the activity through create, start and resume, so the WebView and its clients
 * exist when it returns.
 */
fun startApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

fun MainActivity.bridge() = shadowOf(webView).getJavascriptInterface("MateNative") as MateBridge

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done] holds, for work that other threads post to it. */
fun waitFor(done: () -> Boolean) {
    // Gives up after 10 seconds and fails with every recorded script in the message.
    val end = System.currentTimeMillis() + 10000
    while (true) {
        idleMain()
        if (done()) return
        assertTrue("timed out: ${RecordingWebView.scripts}", System.currentTimeMillis() < end)
        // The pause gives background threads time to post their work before the next idle.
        Thread.sleep(20)
    }
}

/** The scripts that called window.Mate.[callback]. */
fun calls(callback: String) = RecordingWebView.scripts.filter { it.contains("window.Mate.$callback(") }

/**
 * A plain GET for the main frame with a user gesture and no headers.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
