/*
 * A callback that receives the integer position of each page that is selected.
 */
package flipboard.gui

interface PositionListener {
    fun onPageSelected(position: Int)
}
