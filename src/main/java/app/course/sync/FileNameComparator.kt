/*
 * Sorts files by name alone, case-sensitively and character by character.
 */
package app.course.sync

import java.io.File

/** Orders files by name. */
class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = a.name.compareTo(b.name)
}
