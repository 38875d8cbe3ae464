/*
 * Keeps the drag setting given to setDraggable (true by default) and applies it to the sheet
 * behaviour again after every setCancelable call.
 */
package flipboard.gui

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.R

class CancelableBottomSheetDialog(context: Context, bottomSheetDialogResId: Int = R.style.BottomSheetDialog): BottomSheetDialog(context, bottomSheetDialogResId) {
    private var draggable: Boolean = true

    fun setDraggable(draggable: Boolean) {
        this.draggable = draggable
        behavior.isDraggable = draggable
    }

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        behavior.isDraggable = draggable
    }
}
