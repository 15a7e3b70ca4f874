package app.course.sync

import android.net.Uri
import java.io.File

// Mapping functions selected by kind: 0 tells whether a file is a regular file,
// otherwise the string is URL-encoded.
internal class PathFunction(private val kind: Int) : (Any?) -> Any {
    override fun invoke(value: Any?): Any {
        return when (kind) {
            // Returns false for directories and for paths that do not exist.
            0 -> (value as File).isFile
            else -> Uri.encode(value as String)
        }
    }

}
