package utils

/**
 * Null-safe collection checks.
 */
object CollectionUtil {

    /** True when the collection has at least one element. */
    @JvmStatic
    fun isNotEmpty(collection: Collection<*>?): Boolean = collection != null && collection.isNotEmpty()
}
