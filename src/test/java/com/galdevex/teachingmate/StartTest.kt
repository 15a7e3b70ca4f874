package com.galdevex.teachingmate

import android.Manifest
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import app.course.sync.AssetWebViewClient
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartTest {
    @Before
    fun reset() = resetApp()

    @Test
    fun startsAndServesThePage() {
        val activity = startApp().get()
        val shadow = shadowOf(activity.webView)
        val url = shadow.lastLoadedUrl
        val page = shadow.webViewClient.shouldInterceptRequest(activity.webView, request(url))!!
        println("Loaded $url: ${page.statusCode} ${page.mimeType}")
        assertEquals("https://appassets.androidplatform.net/index.html", url)
        assertEquals(200, page.statusCode)
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.readBytes().decodeToString().contains("MateNative.syncCourse"))
        val bridge = activity.bridge()
        assertEquals("android 1.18 https://learning.example/", "${bridge.platform()} ${bridge.appVersion()} ${bridge.apiBase()}")
    }
}
