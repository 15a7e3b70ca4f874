package collections

import core.KeyValuePair
import java.util.Collections

/**
 * Returns the appropriate initial capacity for the map based on the expected size.
 */
internal fun initialCapacity(expectedSize: Int) = if (expectedSize < 0) expectedSize else
    if (expectedSize < 3) expectedSize + 1
    else if (expectedSize < (1 shl 30)) (expectedSize / 0.75F + 1.0F).toInt()
    else Int.MAX_VALUE

/**
 * Returns a map having the pairs of this list as its entries.
 */
internal fun <K, V> ArrayList<KeyValuePair<K, V>>.pairsToMap(): Map<K, V> = when {
    isEmpty() -> mapOf<K, V>()
    // The single-entry map is immutable.
    size == 1 -> Collections.singletonMap(this[0].first, this[0].second)
    else -> {
        // Sized so the pairs stay below the 0.75 load factor, e.g. 10 pairs give a capacity of 14.
        val result = LinkedHashMap<K, V>(initialCapacity(size))
        // A repeated key keeps its first position but takes the last value.
        for (pair in this) result.put(pair.first, pair.second)
        result
    }
}

/** Puts every pair of [pairs] into [result]. */
internal fun <K, V> putAllPairs(pairs: Array<out KeyValuePair<K, V>>, result: LinkedHashMap<K, V>) {
    // As in pairsToMap, a repeated key ends up with the last value.
    for (pair in pairs) result.put(pair.first, pair.second)
}
