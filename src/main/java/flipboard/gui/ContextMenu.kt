package flipboard.gui

import android.content.Context
import android.view.Menu
import android.view.View
import android.widget.PopupMenu

/**
 * A popup menu anchored to a view: items are added with the action each one runs, then [show]
 * opens it.
 */
class ContextMenu(private val context: Context, anchor: View) {
    private val popupMenu = PopupMenu(context, anchor)
    private val actions = mutableListOf<() -> Unit>()

    init {
        // An item's id is its index in actions.
        popupMenu.setOnMenuItemClickListener { menuItem ->
            val action = actions.getOrNull(menuItem.itemId)
            action?.invoke()
            action != null
        }
    }

    fun addItem(titleResId: Int, action: () -> Unit) = addItem(context.getString(titleResId), action)

    fun addItem(title: CharSequence, action: () -> Unit) {
        val id = actions.size
        popupMenu.menu.add(Menu.NONE, id, id, title)
        actions.add(action)
    }

    fun addItemFromRes(titleResId: Int, action: () -> Unit) = addItem(titleResId, action)

    fun show() {
        popupMenu.show()
    }
}
