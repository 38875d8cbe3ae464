/*
 * Exposes one read-only integer height that implementers report as preferred.
 */
package flipboard.gui

interface DimensionProvider {
    val preferredHeight: Int
}
