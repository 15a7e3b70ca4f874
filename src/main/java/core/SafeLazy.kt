/*
 * Computes a value at most once on first read: a volatile check skips the lock once the value is
 * set, and a second check under the lock keeps concurrent first readers from running the
 * initializer twice.
 */
package core

import java.io.Serializable

/**
 * Thread-safe lazily computed value; a computed null is kept like any other value.
 */
class SafeLazy<out T>(initializer: () -> T) : Lazy<T>, Serializable {
    private var initializer: (() -> T)? = initializer
    @Volatile private var cached: Any? = Uninitialized
    private val lock = this

    override val value: T
        get() {
            val c = cached
            if (c !== Uninitialized) {
                @Suppress("UNCHECKED_CAST")
                return c as T
            }
            return synchronized(lock) {
                // Another thread may have stored the value between the first check and taking the
                // lock.
                val c2 = cached
                if (c2 !== Uninitialized) {
                    @Suppress("UNCHECKED_CAST")
                    c2 as T
                } else {
                    val initialized = initializer!!()
                    cached = initialized
                    // Dropping the initializer releases whatever it captured.
                    initializer = null
                    initialized
                }
            }
        }

    override fun isInitialized(): Boolean = cached !== Uninitialized

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."
}
