/*
 * Callable that downloads one indexed file for a course sync through CourseManager. Every finished
 * download, even a failed one, bumps the shared completed counter. Progress goes to the listener
 * only when at least 300 ms have passed since the last report.
 */
package app.course.sync

import android.os.SystemClock
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

// Per-file download task that bumps the shared download counter and reports
// progress at most every 300 ms.
internal class SyncCallable(private val courseId: String, private val dir: File, private val path: String, private val entry: Entry, private val job: DownloadJob, private val completed: AtomicInteger, private val lock: Any, private val lastReport: AtomicLong, private val total: Int) : Callable<Any> {
    override fun call(): Any {
        try {
            CourseManager.downloadFile(courseId, dir, path, entry, job)
        } finally {
            // Counting happens in finally so a failed download still advances done toward total.
            val done = completed.incrementAndGet()
            synchronized(lock) {
                val now = SystemClock.elapsedRealtime()
                // With the last report at 1000 ms, a finish at 1250 is skipped and one at 1300 is
                // reported, so the final count can go unreported.
                if (now - lastReport.get() >= 300L) {
                    lastReport.set(now)
                    CourseManager.progressListener?.onDownloadProgress(done, total, courseId)
                }
            }
        }
        return Unit
    }
}
