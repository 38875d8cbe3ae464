/*
 * Adds an optional divider along the bottom edge, drawn after the toolbar's children so it lies on
 * top of them. Turning it on or off redraws the bar.
 */
package flipboard.gui.actionbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * The app's toolbar: a Toolbar that can draw a hairline divider along its bottom edge.
 */
public class FLToolbar extends Toolbar {
    private final Paint dividerPaint = new Paint();
    private boolean dividerEnabled;

    public FLToolbar(Context context) {
        this(context, null);
    }

    public FLToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Black at alpha 0x1F (31 of 255), about 12% opacity.
        dividerPaint.setColor(0x1F000000);
        setWillNotDraw(false);
    }

    public void setDividerEnabled(boolean enabled) {
        dividerEnabled = enabled;
        invalidate();
    }

    public boolean isDividerEnabled() {
        return dividerEnabled;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dividerEnabled) {
            // The divider is one dp thick, so its height in pixels equals the density: 3 px at
            // density 3.
            float height = getResources().getDisplayMetrics().density;
            canvas.drawRect(0, getHeight() - height, getWidth(), getHeight(), dividerPaint);
        }
    }
}
