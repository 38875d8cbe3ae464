package utils

import kotlin.reflect.KClass

/**
 * Keeps objects (e.g. page views) for reuse, by kind. At most [maxKinds] kinds are kept, each
 * with at most [maxPerKind] objects; what does not fit is dropped.
 */
class ObjectPool<T : Any>(private val maxKinds: Int, private val maxPerKind: Int) {
    private val pools = LinkedHashMap<KClass<*>, ArrayDeque<T>>()

    /** Puts [value] back into the pool of its kind. */
    operator fun set(kind: KClass<*>, value: T) {
        val pool = pools[kind] ?: run {
            if (pools.size >= maxKinds) return
            ArrayDeque<T>().also { pools[kind] = it }
        }
        if (pool.size < maxPerKind && pool.none { it === value }) {
            pool.addLast(value)
        }
    }

    /** Takes an object of this kind out of the pool, as [type]; null when none is kept. */
    operator fun <V> get(kind: KClass<*>, type: Class<V>): V? {
        val pool = pools[kind] ?: return null
        val iterator = pool.iterator()
        while (iterator.hasNext()) {
            val value = iterator.next()
            if (type.isInstance(value)) {
                iterator.remove()
                return type.cast(value)
            }
        }
        return null
    }
}
