/*
 * Base list entry holding a type code and an optional title.
 */
package app.content

sealed class ListItem(val type: Int, val title: String?)
