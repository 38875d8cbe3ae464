/*
 * A navigation event holds either a section with its visibility or an index.
 */
package app.carousel

import flipboard.service.Section

private sealed class NavEvent {
    class SectionEvent(val section: Section, val visible: Boolean) : NavEvent()
    class IndexEvent(val index: Int) : NavEvent()
}
