package app.ui

/**
 * Told when the user takes the action of an education message (its accept button or link), with
 * the action's value and the page it was shown on.
 */
interface ActionCallback {
    fun onAction(actionValue: String?, pageNum: Int?)
}
