package viewhelpers

import activation.Activatable
import android.view.View
import android.view.ViewGroup
import listeners.ViewVisibilityListener

/**
 * Tells a page's views whether the page is the active (shown) one: every Activatable and every
 * ViewVisibilityListener in the tree hears it. Such a view passes the state on to its own
 * children, so the walk does not go below it.
 */
object ActiveStateHelper {

    @JvmStatic
    fun dispatchActive(view: View?, active: Boolean) {
        when (view) {
            null -> return
            is Activatable -> view.onActiveChanged(active)
            is ViewVisibilityListener -> {
                view.handleVisibility(active)
                view.prepareAutoPlay(active)
                view.onSelectedChanged(active)
                view.setVisibilityState(active)
                view.setActive(active)
                view.onViewableChanged(active)
            }
            is ViewGroup -> for (i in 0 until view.childCount) {
                dispatchActive(view.getChildAt(i), active)
            }
        }
    }
}
