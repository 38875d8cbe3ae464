/*
 * A navigation position is either a creator slot or a section slot, and each has a mutable index.
 */
package app.carousel

import flipboard.service.Section

internal sealed class NavState(var index: Int) {
    class Creator(index: Int) : NavState(index) {
        override fun toString(): String = "CREATOR"
    }

    class SectionState(index: Int, val section: Section) : NavState(index) {
        /**
         * Optional scroll-to-top handler for this section slot; it stays null until set.
         */
        var action: ScrollToTopHost? = null
        override fun toString(): String {
            return "${section.title} : ${section.getSectionId()}"
        }
    }
}
