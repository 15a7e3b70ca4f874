package app.course.sync

// File size and hash of one indexed file.
data class Entry(val size: Long, val hash: String)
