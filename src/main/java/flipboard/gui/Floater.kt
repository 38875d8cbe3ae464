/*
 * Interface for a floating view that takes a dismiss listener and collapse progress.
 */
package flipboard.gui

import android.view.View

interface Floater<T : View> {
    val view: View
    val collapseDistance: Int
    fun setOnFloaterDismissListener(positionListener: PositionListener?)
    fun setCollapseProgress(progress: Float)
}
