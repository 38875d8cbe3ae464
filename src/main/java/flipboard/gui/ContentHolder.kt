/*
 * Contract for something that owns a view, restores its state from a keyed bundle and can refresh.
 */
package flipboard.gui

import android.os.Bundle
import android.view.View

interface ContentHolder {
    val view: View

    fun restoreState(state: Bundle?, key: String?)

    fun refresh()
}
