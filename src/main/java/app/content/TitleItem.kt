package app.content

/**
 * A ListItem with type code 2.
 */
class TitleItem(title: String?) : ListItem(2, title)
