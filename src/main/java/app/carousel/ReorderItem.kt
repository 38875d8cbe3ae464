package app.carousel

import flipboard.service.Section

/**
 * A row of the home edit sheet: a section (a favorite, or a hidden one) or a header.
 */
sealed class ReorderItem {
    class SectionItem(val section: Section, val isFavorite: Boolean) : ReorderItem()
    class HeaderItem(val titleRes: Int) : ReorderItem()
}
