package collections

/** Copies [source] from [startIndex] until [endIndex] into [destination], starting at [destinationOffset]. */
fun copyIntRange(destinationOffset: Int, startIndex: Int, endIndex: Int, source: IntArray, destination: IntArray) {
    // endIndex is exclusive, so 2 and 5 copy three elements; out-of-range indices throw
    // IndexOutOfBoundsException.
    System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex)
}

/** Copies [source] from [startIndex] until [endIndex] into [destination], starting at [destinationOffset]. */
fun <T> copyObjectRange(destinationOffset: Int, startIndex: Int, endIndex: Int, source: Array<T>, destination: Array<T>) {
    // Same range rule as copyIntRange: endIndex is exclusive.
    System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex)
}
