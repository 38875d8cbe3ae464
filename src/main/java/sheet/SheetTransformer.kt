package sheet

import android.view.View
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout

/**
 * Moves or fades a sheet's views as the bottom sheet is dragged; subclasses say how in
 * [transform].
 */
abstract class SheetTransformer : BaseViewTransformer() {

    /**
     * Called at each position of the sheet: [offset] is how far it is pulled up, [lastOffset] the
     * furthest it can go and [panelHeight] its peek height.
     */
    abstract fun transform(offset: Float, lastOffset: Float, panelHeight: Float, bottomSheetLayout: BottomSheetLayout, sheetView: View)

    override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View) {
        transform(translation, maxTranslation, peekedTranslation, parent, view)
    }
}
