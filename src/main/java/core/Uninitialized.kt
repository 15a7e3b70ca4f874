package core

/** Marks a lazy value that is not computed yet. */
internal object Uninitialized
