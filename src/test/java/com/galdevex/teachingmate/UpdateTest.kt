/*
 * Robolectric tests of the in-app update started by the page's installUpdate call: an apk built by
 * aapt is served from a LocalServer that UpdateInstaller.APK_URL points at, and each test reads
 * the onUpdateStatus scripts the page received. They cover an accepted apk and the result
 * broadcast, the install-permission detour through system settings, a different package, an old
 * version and a server error. aapt and the framework-res.apk path must exist on the machine that
 * runs them.
 */
package com.galdevex.teachingmate

import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import app.course.sync.UpdateInstaller
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class UpdateTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, closed in stop.
     */
    private val server = LocalServer()
    private lateinit var bridge: MateBridge
    private val context = RuntimeEnvironment.getApplication()
    private val installer = context.packageManager.packageInstaller

    @Before
    fun start() {
        resetApp()
        // Install permission is granted by default; asksForThePermissionFirst takes it away again.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        UpdateInstaller.APK_URL = server.base + "update.apk"
        bridge = startApp().get().bridge()
    }

    @After
    fun stop() = server.close()

    /** An apk of [pkg] at [version], made by Debian's aapt. */
    private fun serveApk(pkg: String, version: Int) {
        val dir = Files.createTempDirectory("apk").toFile()
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg" android:versionCode="$version"/>""")
        val apk = File(dir, "update.apk")
        val aapt = ProcessBuilder("aapt", "package", "-M", manifest.path, "-I",
            "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path).inheritIO().start()
        // A non-zero exit from aapt fails the test before anything is served.
        assertEquals(0, aapt.waitFor())
        server.routes["/update.apk"] = apk.readBytes()
    }

    /** Installs through the page's call and returns the first state after the download that the page heard. */
    private fun install(): String {
        // Counting first lets install skip the statuses left by earlier installs in the same test.
        val before = calls("onUpdateStatus").size
        bridge.installUpdate()
        // "downloading" statuses are skipped; the first other one is the answer.
        waitFor { calls("onUpdateStatus").drop(before).any { !it.contains("downloading") } }
        // Strips the call down to its JSON argument.
        return calls("onUpdateStatus").drop(before).first { !it.contains("downloading") }
            .substringAfter("onUpdateStatus(").removeSuffix(")")
    }

    @Test
    fun installsANewerApkAndReportsTheResult() {
        // versionCode 19 is accepted, while 18 is refused as the newest version in
        // refusesOldApksAndServerErrors.
        serveApk("com.galdevex.teachingmate", 19)
        assertEquals("""{"state":"installing"}""", install())
        // Robolectric's session succeeds at commit and sends its result without a status, which
        // the receiver takes as a failure.
        waitFor { !UpdateInstaller.updateInProgress }
        assertEquals("""{"state":"error","error":"The update failed (1)."}""", calls("onUpdateStatus").last().substringAfter("(").removeSuffix(")"))
        // Once the failed attempt has cleared updateInProgress, a second install is allowed to
        // start.
        assertEquals("""{"state":"installing"}""", install())
        waitFor { !UpdateInstaller.updateInProgress }
        // With the flag set by hand, a success status sent straight to UpdateReceiver leaves it
        // set.
        UpdateInstaller.updateInProgress = true
        context.sendBroadcast(Intent(context, UpdateReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        idleMain()
        assertTrue(UpdateInstaller.updateInProgress)
    }

    @Test
    fun asksForThePermissionFirst() {
        serveApk("com.galdevex.teachingmate", 19)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        // The activity is started again so that it reads the permission as now withheld.
        val app = startApp()
        bridge = app.get().bridge()
        assertEquals("""{"state":"permission"}""", install())
        val screen = shadowOf(app.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, screen.action)
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.galdevex.teachingmate", screen.dataString)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // Resuming after the permission is granted carries on with the waiting install.
        app.pause().resume()
        waitFor { calls("onUpdateStatus").any { it.contains("installing") } }
        // A further resume must not start a second session.
        app.pause().resume()
        assertEquals(1, installer.allSessions.size)
    }

    // Robolectric keeps the first apk it parses at a path for the whole test, so each apk has a test of its own.
    @Test
    fun refusesOtherApps() {
        serveApk("com.example.other", 30)
        assertEquals("""{"state":"error","error":"The download is a different app."}""", install())
    }

    @Test
    fun refusesOldApksAndServerErrors() {
        serveApk("com.galdevex.teachingmate", 18)
        assertEquals("""{"state":"error","error":"You already have the newest version."}""", install())
        // With no routes the server answers 404, and that code reaches the page's error text.
        server.routes.clear()
        assertEquals("""{"state":"error","error":"The server answered 404."}""", install())
    }
}
