package flipboard.model

/**
 * A piece of user education the content server sends (a tip, hint, dialog or sheet): what kind
 * it is, how it is shown, its texts and what its accept button does.
 */
class EduItem(
    val id: String = "",
    val type: EduType = EduType.EDU,
    val displayStyleType: EduDisplayType? = null,
    val title: String? = null,
    val description: String? = null,
    val acceptButtonTitle: String? = null,
    val closeButtonTitle: String? = null,
    val acceptButtonAction: EduAction? = null,
    /** How long a snackbar or toast stays, in the platform's duration terms. */
    val duration: Int = 0,
    /** Where a tooltip points from its anchor. */
    val orientation: Int = 0
)

/**
 * What an edu item's accept button does: open a URL (value), or a custom action the screen
 * handles.
 */
class EduAction(
    val type: EduActionType? = null,
    val value: String? = null
)

/** What an accept button does: open a URL, or a custom action. */
enum class EduActionType { URL, CUSTOM }

/** How an edu item is shown. */
enum class EduDisplayType { TOAST, SNACKBAR, SLIDE_UP_SHEET, HINT }

/** The kind of edu item. */
enum class EduType { DIALOG, DIRECT_RESPONSE, EDU, TOOLTIP }
