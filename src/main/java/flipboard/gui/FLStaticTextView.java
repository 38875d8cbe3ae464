package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Arrays;
import java.util.Locale;

/**
 * A text view for item text that knows the text's language, and that can leave a corner free for
 * another view (an image beside the first lines): the lines level with the cut-out corner are made
 * shorter.
 */
public class FLStaticTextView extends AppCompatTextView {

    public enum Corner {
        TOP_LEFT, TOP_RIGHT
    }

    private Corner cutoutCorner;
    /** Width left for the text on the lines beside the cut-out corner. */
    private int cutoutLineWidth;
    /** Height of the cut-out corner, from the top of the text. */
    private int cutoutHeight;
    private StaticLayout cutoutLayout;

    public FLStaticTextView(Context context) {
        super(context);
    }

    public FLStaticTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLStaticTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the text and the language it is written in (a language tag such as "en" or "ja"; null
     * keeps the device's), so line breaking and glyphs follow that language. A new text starts
     * with no cut-out.
     */
    public void setText(CharSequence text, String language) {
        cutoutCorner = null;
        cutoutLayout = null;
        if (!TextUtils.isEmpty(language)) {
            setTextLocale(Locale.forLanguageTag(language));
        }
        setText(text);
    }

    public void setTextWithLanguage(String text, String language) {
        setText(text, language);
    }

    /**
     * Leaves the given corner free: lines starting within the first {@code height} pixels are at
     * most {@code lineWidth} pixels wide.
     */
    public void setCutout(Corner corner, int lineWidth, int height) {
        cutoutCorner = corner;
        cutoutLineWidth = Math.max(0, lineWidth);
        cutoutHeight = Math.max(0, height);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        cutoutLayout = null;
        if (cutoutCorner == null || cutoutHeight == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        int textWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (textWidth <= 0) {
            return;
        }
        // Each line beside the corner is shortened by what the corner takes.
        int lineHeight = Math.max(1, getLineHeight());
        int shortLines = (cutoutHeight + lineHeight - 1) / lineHeight;
        int[] indents = new int[shortLines];
        Arrays.fill(indents, Math.max(0, textWidth - cutoutLineWidth));
        CharSequence text = getText();
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), getPaint(), textWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .setMaxLines(getMaxLines() > 0 ? getMaxLines() : Integer.MAX_VALUE)
                .setEllipsize(getEllipsize());
        if (cutoutCorner == Corner.TOP_RIGHT) {
            builder.setIndents(null, indents);
        } else {
            builder.setIndents(indents, null);
        }
        cutoutLayout = builder.build();
        int height = cutoutLayout.getHeight() + getCompoundPaddingTop() + getCompoundPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cutoutLayout == null) {
            super.onDraw(canvas);
            return;
        }
        getPaint().setColor(getCurrentTextColor());
        getPaint().drawableState = getDrawableState();
        canvas.save();
        canvas.translate(getCompoundPaddingLeft(), getCompoundPaddingTop());
        canvas.clipRect(0, 0, getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom());
        cutoutLayout.draw(canvas);
        canvas.restore();
    }
}
