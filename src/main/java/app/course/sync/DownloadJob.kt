/*
 * Holds two flags that other threads set on one sync while it runs.
 */
package app.course.sync

/** One queued or running course sync; flags are set from other threads. */
class DownloadJob {
    @Volatile
    var cancelled = false

    /** The course is removed once the job ends. */
    @Volatile
    var removeRequested = false
}
