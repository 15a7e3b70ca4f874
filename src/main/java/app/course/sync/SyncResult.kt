package app.course.sync

// Result of one course sync.
data class SyncResult(val courseId: String, val ok: Boolean, val changed: Int, val version: String, val error: String?)
