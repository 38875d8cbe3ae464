package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text view of list rows and headers, reachable through {@link FLTextIntf}.
 */
public class FLTextView2 extends AppCompatTextView implements FLTextIntf {
    public FLTextView2(Context context) {
        super(context);
    }

    public FLTextView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLTextView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
