/*
 * Declares one read-write isHighlighted flag that implementers store.
 */
package app.feed.card

interface Highlightable {
    var isHighlighted: Boolean
}
