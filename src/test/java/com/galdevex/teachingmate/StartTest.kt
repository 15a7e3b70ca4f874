/*
 * Robolectric tests that start MainActivity and check its WebView from outside: which page it
 * loads, how its WebViewClient serves bundled assets and routes links, how its WebChromeClient
 * answers the page's permission requests, and what the first start deletes under filesDir. Each
 * test calls the client callbacks directly with fake requests from TestSupport, as the WebView
 * would, and then reads the results through Robolectric shadows.
 */
package com.galdevex.teachingmate

import android.Manifest
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * RecordingWebView replaces the default WebView shadow, so shadowOf(activity.webView) returns it
 * and the shared scripts list fills.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartTest {
    /**
     * The CourseManager and UpdateInstaller fields live outside the activity, so they are reset
     * before every test, ahead of startApp.
     */
    @Before
    fun reset() = resetApp()

    @Test
    fun startsAndServesThePage() {
        val activity = startApp().get()
        val shadow = shadowOf(activity.webView)
        val url = shadow.lastLoadedUrl
        // The !! asserts that the client answers the page's own URL itself; a null here would mean
        // the WebView fetches it from the network.
        val page = shadow.webViewClient.shouldInterceptRequest(activity.webView, request(url))!!
        println("Loaded $url: ${page.statusCode} ${page.mimeType}")
        assertEquals("https://appassets.androidplatform.net/index.html", url)
        assertEquals(200, page.statusCode)
        assertEquals("text/html", page.mimeType)
        // The served index must call through MateNative, the name under which the bridge is
        // registered (see bridge() in TestSupport).
        assertTrue(page.data.readBytes().decodeToString().contains("MateNative.syncCourse"))
        val bridge = activity.bridge()
        // apiBase must echo the value resetApp put into CourseManager.apiBase.
        assertEquals("android 1.18 https://learning.example/", "${bridge.platform()} ${bridge.appVersion()} ${bridge.apiBase()}")
    }

    @Test
    fun servesAssetsByTypeWithoutCache() {
        val activity = startApp().get()
        val client = shadowOf(activity.webView).webViewClient
        // A missing file under the app's own host still gets an answer: 404 with a plain "Not
        // found" body, and the same no-cache header as real pages.
        val missing = client.shouldInterceptRequest(activity.webView, request("https://appassets.androidplatform.net/none.css"))!!
        assertEquals(404, missing.statusCode)
        assertEquals("Not found", missing.data.readBytes().decodeToString())
        assertEquals("no-cache", missing.responseHeaders["Cache-Control"])
        val index = client.shouldInterceptRequest(activity.webView, request("https://appassets.androidplatform.net/index.html"))!!
        assertEquals("text/html", index.mimeType)
        assertEquals("no-cache", index.responseHeaders["Cache-Control"])
        // Any other host gives null, which leaves the load to the WebView.
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://other.example/index.html")))
    }

    @Test
    fun keepsOwnPagesAndHandsLinksOn() {
        val activity = startApp().get()
        val client = shadowOf(activity.webView).webViewClient
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // false keeps navigation to the app's own host inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://appassets.androidplatform.net/a.html")))
        // A mailto link is consumed and passed to another app as an intent carrying the same URI.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:a@b.example")))
        assertEquals("mailto:a@b.example", app.nextStartedActivity.dataString)
        // A javascript: URL is consumed too, but no activity is started for it.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("javascript:alert(1)")))
        assertNull(app.nextStartedActivity)
        // From here Robolectric's startActivity throws when no activity resolves the intent, so
        // the https link has nowhere to go and the app must show the toast instead.
        app.checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/")))
        assertEquals(activity.getString(R.string.toast_no_app_for_link), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun answersThePagesMicrophoneRequests() {
        val activity = startApp().get()
        val chrome = shadowOf(activity.webView).webChromeClient
        // Video capture is denied outright; only microphone requests go on to the runtime
        // permission.
        val video = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(video)
        val asked = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(asked)
        // Runs the work the client posted to the main looper before the answers are read.
        idleMain()
        assertEquals("denied", video.answer)
        // The audio request asks for RECORD_AUDIO under request code 41 and stays unanswered until
        // the result arrives.
        assertEquals(41, shadowOf(activity).lastRequestedPermission.requestCode)
        assertNull(asked.answer)
        // Delivering a grant for code 41 answers the request that was waiting.
        activity.onRequestPermissionsResult(41, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("granted", asked.answer)
        // Once RECORD_AUDIO is held, a new request is granted without asking the user again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val held = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(held)
        idleMain()
        assertEquals("granted", held.answer)
    }

    @Test
    fun firstStartClearsOldContentAndTrash() {
        val files = RuntimeEnvironment.getApplication().filesDir
        val old = File(files, "content/a.html").apply { parentFile!!.mkdirs(); writeText("old") }
        val trash = File(files, "courses/.trash-x/b.txt").apply { parentFile!!.mkdirs(); writeText("old") }
        val kept = File(files, "courses/c1/c.txt").apply { parentFile!!.mkdirs(); writeText("kept") }
        startApp()
        // The trash folder is removed on another thread, so the test polls; content/ is already
        // gone by then, while a course folder such as courses/c1 survives.
        waitFor { !trash.parentFile!!.exists() }
        assertFalse(old.parentFile!!.exists())
        assertTrue(kept.exists())
    }

    /**
     * A PermissionRequest fake that records whether grant or deny was called and stays null until
     * one of them is.
     */
    class PageRequest(private val resource: String) : PermissionRequest() {
        var answer: String? = null
        /**
         * The origin is the app's own asset host, as for a request from the bundled page.
         */
        override fun getOrigin() = request("https://appassets.androidplatform.net/").url
        override fun getResources() = arrayOf(resource)
        override fun grant(resources: Array<String>) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }
}
