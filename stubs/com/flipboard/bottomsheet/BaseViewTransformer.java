package com.flipboard.bottomsheet;

import android.view.View;

/** Stand-in (see BottomSheetLayout): a ViewTransformer that dims nothing by default. */
public abstract class BaseViewTransformer implements ViewTransformer {
    @Override
    public float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view) {
        return 0f;
    }
}
