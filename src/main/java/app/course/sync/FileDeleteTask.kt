/*
 * Runnable that hands its file to deleteRecursively when run; each kind value makes that same
 * call.
 */
package app.course.sync

import files.deleteRecursively
import java.io.File

// Deletes the given file.
internal class FileDeleteTask(private val file: File?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> deleteRecursively(file as File)
            else -> deleteRecursively(file as File)
        }
    }

}
