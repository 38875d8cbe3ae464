package app.content

/**
 * A list row that is just a line of text (for example the title of what a login is for).
 */
class SimpleTextListItem(title: String?) : ListItem(1, title)
