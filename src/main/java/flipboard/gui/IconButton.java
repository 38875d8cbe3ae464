package flipboard.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A rounded button with a centred label and a progress spinner that takes the label's place while
 * the button's work runs. A button that is disabled or busy can't be clicked.
 */
public class IconButton extends FrameLayout {
    private final TextView label;
    private final ProgressBar progress;
    private final GradientDrawable backgroundDrawable = new GradientDrawable();
    private int backgroundTintColor;
    /** The label the button shows when idle: its XML text, or else the first text it was given. */
    private CharSequence idleText;
    /** The label replaced by showProgress, brought back by hideProgress. */
    private CharSequence textBeforeProgress;
    private boolean inProgress;

    public IconButton(Context context) {
        this(context, null);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setDuplicateParentStateEnabled(true);
        label.setTextColor(Color.WHITE);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setMinimumHeight((int) (44 * density));
        int horizontalPadding = (int) (16 * density);
        setPadding(horizontalPadding, (int) (8 * density), horizontalPadding, (int) (8 * density));
        backgroundDrawable.setCornerRadius(4 * density);
        TypedArray colors = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        setBackgroundTintColor(colors.getColor(0, 0xff333333));
        colors.recycle();
        setBackground(backgroundDrawable);
        setClickable(true);
        setFocusable(true);

        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            CharSequence text = attributes.getText(0);
            attributes.recycle();
            if (text != null) {
                setText(text);
            }
        }
    }

    public void setText(int resId) {
        setText(getResources().getText(resId));
    }

    public void setText(CharSequence text) {
        if (idleText == null) {
            idleText = text;
        }
        label.setText(text);
    }

    public void setTextColor(int color) {
        label.setTextColor(color);
        progress.setIndeterminateTintList(ColorStateList.valueOf(color));
    }

    public int getBackgroundTintColor() {
        return backgroundTintColor;
    }

    public void setBackgroundTintColor(int color) {
        backgroundTintColor = color;
        backgroundDrawable.setColor(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        label.setEnabled(enabled);
        setClickable(enabled && !inProgress);
    }

    /**
     * Shows the spinner; a non-null text replaces the label meanwhile, a null one hides it.
     */
    public void showProgress(CharSequence text) {
        if (!inProgress) {
            textBeforeProgress = label.getText();
        }
        inProgress = true;
        if (text != null) {
            label.setText(text);
            label.setVisibility(VISIBLE);
        } else {
            label.setVisibility(INVISIBLE);
        }
        progress.setVisibility(VISIBLE);
        setClickable(false);
    }

    /**
     * Hides the spinner and brings back the label shown before showProgress.
     */
    public void hideProgress() {
        if (inProgress && textBeforeProgress != null) {
            label.setText(textBeforeProgress);
        }
        inProgress = false;
        textBeforeProgress = null;
        progress.setVisibility(GONE);
        label.setVisibility(VISIBLE);
        setClickable(isEnabled());
    }

    /**
     * Ends whatever the button showed for its work: the spinner goes, and the idle label comes
     * back.
     */
    public void stop() {
        hideProgress();
        if (idleText != null) {
            label.setText(idleText);
        }
    }
}
