package com.flipboard.bottomsheet;

import android.view.View;

/** Stand-in (see BottomSheetLayout): moves a view along with the sheet's translation. */
public interface ViewTransformer {
    void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);

    float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
