/*
 * Passes each JSON string unchanged to the wrapped function.
 */
package app.course.sync

/** Receives a result as JSON; a class, so listeners can be compared by identity. */
class ResultListener(private val onResult: (String) -> Unit) : (String) -> Unit {
    override fun invoke(json: String) = onResult(json)
}
