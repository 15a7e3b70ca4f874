package core

import java.io.Serializable

/**
 * A pair of two values, used among others as map entries.
 */
data class KeyValuePair<out A, out B>(val first: A, val second: B) : Serializable {
    /**
     * Prints as "(a, 1)"; a null value prints as "null".
     */
    override fun toString(): String = "($first, $second)"
}
