package flipboard.gui

/**
 * A link tapped in a reader web view, reported to listeners instead of being loaded there.
 */
data class UrlClickEvent(val url: String)
