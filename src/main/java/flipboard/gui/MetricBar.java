package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.Metric;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A row of metrics (for example "12 Articles", "3 Magazines"), each a tappable label. A tap reports
 * the metric's type; a selectable metric that is tapped or chosen becomes the selected one and is
 * drawn in the selected colour.
 */
public class MetricBar extends LinearLayout {
    private final List<Metric> metrics = new ArrayList<>();
    private int selectedTextColor;
    private int unselectedTextColor;
    private Function1<? super String, Unit> onMetricClickListener;
    private Function1<? super String, Boolean> selectable = type -> false;
    private String selectedType;
    private boolean placeholder;

    public MetricBar(Context context) {
        this(context, null);
    }

    public MetricBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        TypedArray colors = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        selectedTextColor = colors.getColor(0, 0xff000000);
        unselectedTextColor = colors.getColor(1, 0xff888888);
        colors.recycle();
    }

    public int getSelectedTextColor() {
        return selectedTextColor;
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        refreshColors();
    }

    public int getUnselectedTextColor() {
        return unselectedTextColor;
    }

    public void setUnselectedTextColor(int color) {
        unselectedTextColor = color;
        refreshColors();
    }

    public void setOnMetricClickListener(Function1<? super String, Unit> listener) {
        onMetricClickListener = listener;
    }

    /**
     * Shows the given metrics, replacing what the bar showed; a null list empties the bar. The
     * predicate tells which metric types can be selected.
     */
    public void setMetrics(List<Metric> newMetrics, Function1<? super String, Boolean> isSelectable) {
        placeholder = false;
        selectable = isSelectable;
        metrics.clear();
        if (newMetrics != null) {
            metrics.addAll(newMetrics);
        }
        rebuild();
    }

    public void bindMetrics(List<Metric> newMetrics, Function1<? super String, Boolean> isSelectable) {
        setMetrics(newMetrics, isSelectable);
    }

    /**
     * Holds the bar's place while the real metrics load: one blank label of the given metric, so
     * the bar keeps its height.
     */
    public void showPlaceholder(Metric metric) {
        placeholder = true;
        metrics.clear();
        metrics.add(metric);
        rebuild();
    }

    /**
     * Marks the metric of this type as the bar's current one, whether or not it is selectable.
     */
    public void setMetricType(String type) {
        selectedType = type;
        refreshColors();
    }

    /**
     * Selects the metric of this type if the bar's predicate allows it; otherwise nothing changes.
     */
    public void setSelectedMetric(String type) {
        if (type != null && Boolean.TRUE.equals(selectable.invoke(type))) {
            selectedType = type;
            refreshColors();
        }
    }

    private void rebuild() {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        int spacing = (int) (16 * density);
        for (int i = 0; i < metrics.size(); i++) {
            final Metric metric = metrics.get(i);
            TextView label = new TextView(getContext());
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPadding(0, (int) (8 * density), 0, (int) (8 * density));
            label.setText(placeholder ? " " : format(metric));
            label.setOnClickListener(v -> onMetricClicked(metric.getType()));
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                params.setMarginStart(spacing);
            }
            addView(label, params);
        }
        refreshColors();
    }

    /**
     * The value in bold and a little larger, then the metric's label (its type when it has none):
     * "12 Articles".
     */
    private static CharSequence format(Metric metric) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        String value = metric.getValue();
        if (!TextUtils.isEmpty(value)) {
            text.append(value);
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new RelativeSizeSpan(1.2f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(' ');
        }
        String label = !TextUtils.isEmpty(metric.getDisplayName()) ? metric.getDisplayName() : metric.getType();
        if (label != null) {
            text.append(label);
        }
        return text;
    }

    private void onMetricClicked(String type) {
        if (onMetricClickListener != null) {
            onMetricClickListener.invoke(type);
        }
        setSelectedMetric(type);
    }

    private void refreshColors() {
        for (int i = 0; i < getChildCount() && i < metrics.size(); i++) {
            boolean selected = selectedType != null && selectedType.equals(metrics.get(i).getType());
            TextView label = (TextView) getChildAt(i);
            label.setTextColor(selected ? selectedTextColor : unselectedTextColor);
            label.setSelected(selected);
        }
    }
}
