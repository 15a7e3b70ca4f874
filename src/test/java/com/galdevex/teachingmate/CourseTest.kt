/*
 * Robolectric tests of course syncing through the bridge against a LocalServer. serve publishes
 * course c1's manifest and files, and sync asks the bridge for a sync and waits for the page's
 * next onCourseSynced call. The tests check changed counts, file contents, deletions, the course
 * list, removal during a sync, and that failures keep the saved version.
 */
package com.galdevex.teachingmate

import app.course.sync.CourseManager
import java.io.File
import java.time.Duration
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class CourseTest {
    private val server = LocalServer()
    private lateinit var bridge: MateBridge
    private lateinit var dir: File

    @Before
    fun start() {
        resetApp()
        bridge = startApp().get().bridge()
        // The manager must point at the local server before any sync starts.
        CourseManager.apiBase = server.base
        dir = File(CourseManager.coursesDir, "c1")
    }

    @After
    fun stop() = server.close()

    /** Serves course c1 at [version] with [files], listing [hashes] where given instead of the real ones. */
    private fun serve(version: String, files: Map<String, String>, hashes: Map<String, String> = emptyMap()) {
        val listed = JSONObject()
        for ((path, text) in files) {
            // Produces the lowercase hex SHA-256 that CourseManager compares against.
            val hash = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
            // text.length equals the byte size only for ASCII text such as these strings.
            listed.put(path, JSONObject().put("size", text.length).put("hash", hashes[path] ?: hash))
            server.routes["/courses/c1/files/$path"] = text.toByteArray()
        }
        server.routes["/courses/c1/manifest.json"] = JSONObject().put("version", version).put("files", listed).toString().toByteArray()
    }

    private fun sync(id: String = "c1"): JSONObject {
        // Counts the earlier results first, so the wait ends only on a new one.
        val before = calls("onCourseSynced").size
        bridge.syncCourse(id)
        waitFor { calls("onCourseSynced").size > before }
        // Strips the script call around the argument, leaving the result's JSON.
        return JSONObject(calls("onCourseSynced").last().substringAfter("onCourseSynced(").removeSuffix(")"))
    }

    @Test
    fun syncsOnlyWhatChanged() {
        serve("1", mapOf("a.txt" to "alpha", "sub/b.txt" to "beta", "sub/deep/c.txt" to "gamma"))
        // Progress goes out at most every 300 ms of the device's clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        val first = sync()
        // All three files are new, so changed is 3.
        assertEquals("""{"courseId":"c1","ok":true,"changed":3,"version":"1"}""", first.toString())
        assertEquals("gamma", File(dir, "sub/deep/c.txt").readText())
        assertTrue(calls("onCourseProgress").first().contains(""""courseId":"c1""""))
        server.routes.clear()
        serve("2", mapOf("a.txt" to "alpha", "sub/b.txt" to "BETA!"))
        // a.txt is unchanged, b.txt is downloaded again and c.txt is deleted: 1 + 1 = 2.
        assertEquals(2, sync().getInt("changed"))
        assertEquals("BETA!", File(dir, "sub/b.txt").readText())
        assertFalse(File(dir, "sub/deep/c.txt").exists())
    }

    @Test
    fun listsCoursesWithVersionAndSize() {
        serve("7", mapOf("a.txt" to "alpha", "sub/b.txt" to "beta"))
        sync()
        val list = JSONArray(bridge.localCourses())
        assertEquals(1, list.length())
        val course = list.getJSONObject(0)
        assertEquals("c1 7", course.getString("id") + " " + course.getString("version"))
        // bytes counts every file in the folder, including the saved manifest.
        assertEquals(dir.walk().filter { it.isFile }.sumOf { it.length() }, course.getLong("bytes"))
        assertEquals("7", bridge.courseVersion("c1"))
        // An unknown course reports an empty version.
        assertEquals("", bridge.courseVersion("c2"))
    }

    @Test
    fun removesAtOnceOrWhenTheSyncEnds() {
        serve("1", mapOf("a.txt" to "alpha"))
        sync()
        bridge.removeCourse("c1")
        // The folder disappears as soon as removeCourse returns, before the background deletion
        // finishes.
        assertFalse(dir.exists())
        assertEquals("[]", bridge.localCourses())
        // Both calls are made while the test holds CourseManager's lock, the one that guards jobs.
        // The sync is then expected to end as Cancelled and the folder to be gone.
        synchronized(CourseManager) {
            bridge.syncCourse("c1")
            bridge.removeCourse("c1")
        }
        waitFor { calls("onCourseSynced").size == 2 }
        val result = calls("onCourseSynced").last()
        assertTrue(result, result.contains(""""ok":false""") && result.contains(""""error":"Cancelled""""))
        assertFalse(dir.exists())
    }

    @Test
    fun failuresKeepTheOldVersion() {
        // The invalid id fails with no version and no changes.
        assertTrue(sync("../x").toString().contains(""""ok":false,"changed":0,"version":"","error":"Invalid course id""""))
        serve("1", mapOf("a.txt" to "alpha"))
        sync()
        // The listed hash "00" can never match, so the download fails its check.
        serve("2", mapOf("a.txt" to "other"), mapOf("a.txt" to "00"))
        assertEquals("Wrong hash: a.txt", sync().getString("error"))
        server.routes.remove("/courses/c1/manifest.json")
        val failed = sync()
        assertEquals("The server answered 404.", failed.getString("error"))
        // After both failures the result and the saved manifest still report version 1.
        assertEquals("1", failed.getString("version"))
        assertEquals("1", bridge.courseVersion("c1"))
        // Two requests for the same course give only one more result, five in all.
        synchronized(CourseManager) {
            bridge.syncCourse("c1")
            bridge.syncCourse("c1")
        }
        waitFor { calls("onCourseSynced").size == 5 }
        // The sleep and the main-loop idle let any sixth result arrive before the count is
        // checked.
        Thread.sleep(200)
        idleMain()
        assertEquals(5, calls("onCourseSynced").size)
    }
}
