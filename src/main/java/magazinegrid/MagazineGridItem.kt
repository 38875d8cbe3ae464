package magazinegrid

import flipboard.model.Magazine
import flipboard.model.TocSection

/**
 * One tile of the magazines grid: a magazine, or a board (a section of the table of contents).
 */
sealed class MagazineGridItem {
    class MagazineItem(val magazine: Magazine) : MagazineGridItem()

    class TocSectionItem(val tocSection: TocSection) : MagazineGridItem()
}
