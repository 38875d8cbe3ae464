package app.rx

/**
 * Carries a value that may be null through an Rx stream, where null items are not allowed.
 */
class ResultWrapper<T>(val value: T?) {
    /** The value, which must be there. */
    fun get(): T = value!!
}
