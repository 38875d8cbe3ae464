package flipboard.gui.section

/**
 * A page of a carousel that reacts to becoming the visible page (e.g. starts or stops a video).
 */
interface CarouselPageView {
    fun setCarouselPageActive(active: Boolean)

    /** Whether the page takes its own horizontal swipes; most pages do not. */
    fun isPageable(): Boolean = false
}
