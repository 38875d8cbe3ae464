/*
 * A singleton string predicate that returns false for every key.
 */
package flipboard.gui

private object AlwaysFalseStringFunction : (String) -> Boolean {
    override fun invoke(key: String) = false
}
