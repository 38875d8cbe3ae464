package app.rx

/**
 * Carries a value that may be null through an Rx stream, where null items are not allowed.
 */
class ResultWrapper<T>(val value: T?) {
    /** The value; null only where T allows it (e.g. no board for a section). */
    @Suppress("UNCHECKED_CAST")
    fun get(): T = value as T
}
