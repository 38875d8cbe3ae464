package dialogs

/**
 * A DialogListener to extend with only the callbacks needed.
 */
open class DialogListenerAdapter : DialogListener()
