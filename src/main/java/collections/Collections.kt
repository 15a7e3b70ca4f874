package collections

/**
 * Appends the string from all the elements separated using [separator] and using the given [prefix] and [postfix] if
 * supplied.
 * If the collection could be huge, you can specify a non-negative value of [limit], in which case only [limit] first
 * elements will be appended,
 * followed by the [truncated] string. If limit is exceeded, the end result would be
 *  prefix + first 'limit' elements + truncated + postfix
 */
fun <T> Collection<T>.joinTo(
    buffer: StringBuilder, separator: CharSequence, prefix: CharSequence, postfix: CharSequence,
    limit: Int, truncated: CharSequence, transform: ((T) -> CharSequence)?
) {
    buffer.append(prefix)
    var count = 0
    for (element in this) {
        // The separator is added before the limit check, so a cut list ends with a separator
        // before truncated: [a, b, c] with limit 2 gives "a, b, ...".
        if (++count > 1) buffer.append(separator)
        // A negative limit means no limit.
        if (limit < 0 || count <= limit) {
            when {
                transform != null -> buffer.append(transform(element))
                // CharSequence and Char are appended directly, without toString().
                element is CharSequence -> buffer.append(element)
                element is Char -> buffer.append(element)
                else -> buffer.append(element.toString())
            }
        }
        else break
    }
    if (limit >= 0 && count > limit)
        buffer.append(truncated)
    buffer.append(postfix)
}


/**
 * Concatenates all collection elements into a single String, using given [separator] between elements and [transform]
 * function for each element, if supplied.
 */
fun <T> Collection<T>.joinToString(separator: String, prefix: String = "",         postfix: String = "",
    transform: ((T) -> CharSequence)? = null): String {
    val result = StringBuilder()
    // A limit of -1 means every element is written and "..." is never added.
    joinTo(result, separator, prefix, postfix, -1, "...", transform)
    return result.toString()
}


/** Returns a list which has the same elements as this list has */
fun <T> List<T>.copyToList(): List<T> = when {
    // Empty and single-element lists come back immutable; longer ones as a new ArrayList.
    isEmpty() -> emptyList<T>()
    size == 1 -> listOf(this[0])
    else -> ArrayList<T>(this)
}
