/*
 * Adds nothing to AppCompatTextView; TextView's own setText(CharSequence) satisfies FLTextIntf, so
 * code typed against that interface can hold this view.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The app's text view, reachable through {@link FLTextIntf}.
 */
public class FLTextView extends AppCompatTextView implements FLTextIntf {
    public FLTextView(Context context) {
        super(context);
    }

    public FLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * defStyleAttr names the theme attribute that supplies default styling.
     */
    public FLTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
