package com.flipboard.bottomsheet;

/** Stand-in (see BottomSheetLayout): told when the sheet goes away. */
public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
