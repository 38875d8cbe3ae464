package activation

/**
 * A view that does work only while it is active (its page is the one shown); told when that
 * changes. Returns the state it took.
 */
interface Activatable {
    fun onActiveChanged(active: Boolean): Boolean
}
