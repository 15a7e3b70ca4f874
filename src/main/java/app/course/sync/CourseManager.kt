/*
 * Keeps course folders in step with the course server's manifests. syncCourse fetches a manifest
 * and downloads, at most four at a time, only the files whose size or SHA-256 differ. It then
 * deletes files the manifest no longer lists and saves the manifest last, so the recorded version
 * moves only after full success. downloadFile writes each file beside its target and puts it in
 * place only after it is checked. The shared jobs map is read under this object's lock.
 */
package app.course.sync

import courselistener.CourseSyncListener
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Keeps the downloaded courses, one folder each under [coursesDir], in step with the course server.
 * Callers lock on this object around [jobs] and [removeCourse].
 */
object CourseManager {
    /** The course server: the same base that MateBridge.apiBase() gives. */
    @Volatile
    var apiBase = "https://learning.example/"

    /** Set by MainActivity on its first creation in the process. */
    @Volatile
    var coursesDir: File? = null

    @Volatile
    var progressListener: CourseSyncListener? = null

    /** Course id to its queued or running job. */
    val jobs = HashMap<String, DownloadJob>()

    /** Runs the course syncs. */
    val downloadPool = Executors.newCachedThreadPool()

    /** Downloads the files of a sync in parallel. */
    private val filePool = Executors.newFixedThreadPool(4)

    /** The manifest a course was last synced to, kept in its folder. */
    private const val MANIFEST = ".course-manifest.json"

    /**
     * The first character cannot be a dot, so ids such as "../x", the manifest's own name and the
     * ".trash-" folders never pass. Dots are allowed after the first character.
     */
    private val courseIdPattern = Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*")

    fun isValidCourseId(courseId: String?): Boolean = courseId != null && courseIdPattern.matches(courseId)

    fun isRunning(courseId: String): Boolean = synchronized(this) { jobs.containsKey(courseId) }

    /** The version the course was last synced to, or "" when it has none. */
    fun getCourseVersion(courseId: String?): String {
        if (!isValidCourseId(courseId)) return ""
        val saved = File(File(coursesDir, courseId!!), MANIFEST)
        return if (saved.isFile) JSONObject(saved.readText()).optString("version") else ""
    }

    /**
     * Expects an id that isValidCourseId accepts and does not check it. Any failure is thrown to
     * the caller and leaves the saved manifest as it was.
     */
    fun syncCourse(courseId: String, job: DownloadJob): SyncResult {
        val dir = File(coursesDir, courseId)
        // The manifest must hold "version" and a "files" object that maps each relative path to
        // its "size" and "hash". If a key is missing, the JSON getters throw.
        val manifest = JSONObject(open("courses/${PathFunction(1)(courseId)}/manifest.json").use { it.readBytes() }.decodeToString())
        val listed = manifest.getJSONObject("files")
        val wanted = HashMap<String, Entry>()
        for (path in listed.keys()) {
            val file = listed.getJSONObject(path)
            wanted[path] = Entry(file.getLong("size"), file.getString("hash"))
        }
        // Only files that are missing or differ in size or hash are downloaded.
        val stale = wanted.filter { (path, entry) ->
            val file = File(dir, path)
            // Because || stops early, a file is hashed only when it exists with the listed size.
            // The hash comparison ignores case.
            !file.isFile || file.length() != entry.size || !sha256(file.inputStream()).equals(entry.hash, true)
        }
        val completed = AtomicInteger()
        val lock = Any()
        val lastReport = AtomicLong()
        val downloads = stale.map { (path, entry) ->
            filePool.submit(SyncCallable(courseId, dir, path, entry, job, completed, lock, lastReport, stale.size))
        }
        try {
            // Waits in list order. The first failure found in that order cancels the other
            // downloads, interrupting them, and its cause is rethrown, so a message such as "Wrong
            // hash: a.txt" becomes the sync's error.
            for (download in downloads) download.get()
        } catch (e: ExecutionException) {
            downloads.forEach { it.cancel(true) }
            throw e.cause ?: e
        }
        // A job cancelled while its downloads still succeeded stops here, before anything is
        // deleted or the manifest changes.
        if (job.cancelled) throw CancellationException("Cancelled")
        // Files that the manifest no longer lists are deleted.
        var deleted = 0
        for (file in dir.walk().filter { PathFunction(0)(it) as Boolean }) {
            // Separators become '/', so a file at "sub/deep/c.txt" matches that manifest key.
            val path = file.relativeTo(dir).invariantSeparatorsPath
            if (path != MANIFEST && path !in wanted && file.delete()) deleted++
        }
        // The saved manifest is replaced last and whole, so a failed sync keeps the old version.
        dir.mkdirs()
        val temp = File(dir, "$MANIFEST.tmp")
        temp.writeText(manifest.toString())
        if (!temp.renameTo(File(dir, MANIFEST))) throw IOException("Could not save the manifest of $courseId.")
        // The count adds downloads and deletions. Going from a, b, c to a plus a changed b gives 1
        // download + 1 deletion = 2.
        return SyncResult(courseId, true, stale.size + deleted, manifest.getString("version"), null)
    }

    /** Moves the course aside and deletes it on its own thread. */
    fun removeCourse(courseId: String) {
        val dir = File(coursesDir, courseId)
        if (!dir.exists()) return
        val trash = File(coursesDir, ".trash-$courseId-${System.nanoTime()}")
        // The trash name starts with a dot, so it can never be a course id, and nanoTime keeps
        // repeated removals apart. If the rename fails, the folder is deleted where it is.
        Thread(FileDeleteTask(if (dir.renameTo(trash)) trash else dir, 0), "course-trash").start()
    }

    /** Downloads one file of the course to [path] under [dir], checked for size and hash before it replaces the old one. */
    fun downloadFile(courseId: String, dir: File, path: String, entry: Entry, job: DownloadJob) {
        // Checked before connecting and again after copying, so a cancelled job neither starts a
        // file nor keeps one.
        if (job.cancelled) throw CancellationException("Cancelled")
        val target = File(dir, path)
        target.parentFile!!.mkdirs()
        val part = File(target.parentFile, target.name + ".part")
        try {
            // Each path segment goes through PathFunction(1) on its own, and the slashes between
            // segments are kept.
            val encoded = path.split('/').joinToString("/") { PathFunction(1)(it) as String }
            open("courses/${PathFunction(1)(courseId)}/files/$encoded").use { from ->
                part.outputStream().use { to -> from.copyTo(to) }
            }
            if (job.cancelled) throw CancellationException("Cancelled")
            if (part.length() != entry.size) throw IOException("Wrong size: $path")
            if (!sha256(part.inputStream()).equals(entry.hash, true)) throw IOException("Wrong hash: $path")
            if (!part.renameTo(target)) throw IOException("Could not write $path")
        } finally {
            // Runs on every outcome. After a successful rename the part file no longer exists, so
            // this does nothing.
            part.delete()
        }
    }

    /** Opens [path] on the course server; any answer but 200 is an error. */
    private fun open(path: String): InputStream {
        // apiBase must end with '/', because the paths given here do not start with one.
        // Connecting waits up to 15 s and each read up to 30 s.
        val http = URL(apiBase + path).openConnection() as HttpURLConnection
        http.connectTimeout = 15000
        http.readTimeout = 30000
        val code = http.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            http.disconnect()
            throw IOException("The server answered $code.")
        }
        return http.inputStream
    }

    private fun sha256(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        input.use {
            val piece = ByteArray(64 * 1024)
            while (true) {
                val read = it.read(piece)
                if (read < 0) break
                digest.update(piece, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 digits in all, which is the form the
        // manifest's hashes are compared against.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
