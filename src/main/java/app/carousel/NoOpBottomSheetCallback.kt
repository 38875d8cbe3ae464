/*
 * A sheet transformer whose transform ignores all offsets, leaving the sheet view unchanged as it
 * slides.
 */
package app.carousel

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import sheet.SheetTransformer

class NoOpBottomSheetCallback : SheetTransformer() {
    override fun transform(offset: Float, lastOffset: Float, panelHeight: Float, bottomSheetLayout: BottomSheetLayout, sheetView: View) {
    }
}
