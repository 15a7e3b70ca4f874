package files

import java.io.File

/** Deletes [file] with everything below it; true when nothing is left. */
fun deleteRecursively(file: File): Boolean = file.deleteRecursively()
