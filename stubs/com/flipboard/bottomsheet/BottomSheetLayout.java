package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's bottom-sheet library (com.flipboard.bottomsheet), which is never used
 * here: a FrameLayout that shows one sheet view over its content, pinned to the bottom at a peek
 * translation, can expand it to full height, and tells listeners when the sheet is dismissed.
 */
public class BottomSheetLayout extends FrameLayout {
    /** How long a dismissed sheet takes to slide away. */
    private static final long SLIDE_MILLIS = 300;
    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();
    private View sheetView;
    /** The sheet last dismissed, still found by getSheetView() while it slides away. */
    private View leavingView;
    private ViewTransformer transformer;
    private float peekTranslation;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getSheetView() {
        return sheetView != null ? sheetView : leavingView;
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    public void setPeekSheetTranslation(float translation) {
        peekTranslation = translation;
    }

    public void showWithSheetView(View view) {
        showWithSheetView(view, null);
    }

    public void showWithSheetView(View view, ViewTransformer viewTransformer) {
        if (sheetView != null) {
            dismissSheet();
        }
        sheetView = view;
        transformer = viewTransformer;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        translateTo(peekTranslation > 0 ? peekTranslation : getHeight());
    }

    public void expandSheet() {
        translateTo(getHeight());
    }

    public void dismissSheet() {
        if (sheetView == null) {
            return;
        }
        View leaving = sheetView;
        removeView(sheetView);
        sheetView = null;
        transformer = null;
        leavingView = leaving;
        postDelayed(() -> {
            if (leavingView == leaving) {
                leavingView = null;
            }
        }, SLIDE_MILLIS);
        for (OnSheetDismissedListener listener : new ArrayList<>(dismissedListeners)) {
            listener.onDismissed(this);
        }
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }

    /** Shows the sheet's top [translation] pixels above the bottom edge. */
    private void translateTo(float translation) {
        if (sheetView == null) {
            return;
        }
        sheetView.setTranslationY(Math.max(0f, sheetView.getHeight() - translation));
        if (transformer != null) {
            transformer.transformView(translation, getHeight(), peekTranslation, this, sheetView);
        }
    }
}
