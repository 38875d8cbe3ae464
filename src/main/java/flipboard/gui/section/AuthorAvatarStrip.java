/*
 * Shows a row of author avatars taken from feed items, with a label giving how many were added.
 * setItems rebuilds the avatar ImageViews and the label text. onMeasure then works out how many
 * avatars fit the offered width and hides the rest. onLayout places the visible avatars left to
 * right at the top and bottom-aligns the label from the left edge. Tapping an avatar opens that
 * author's section.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import flipboard.gui.FLStaticTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.util.ImageLoader;

import util.DisplayUtil;
import hj.StringFormatter;

import java.util.ArrayList;
import java.util.List;

import app.R;

/**
 * Displays a list of avatars.
 */
public class AuthorAvatarStrip extends MarginViewGroup {
    private FLStaticTextView label;
    /**
     * Upper bound on the avatars setItems creates, fixed at construction from the screen width.
     */
    private int maxAvatars;
    private int avatarSize;
    private int avatarSpacing;
    /**
     * Avatars in the order setItems added them; measuring and layout walk this same order, so
     * index 0 is leftmost.
     */
    private List<ImageView> avatarViews;

    public AuthorAvatarStrip(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        Context context = getContext();

        label = new FLStaticTextView(context);
        label.setTextColor(ContextCompat.getColor(context, R.color.label_default));
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        MarginLayoutParams labelLayoutParams = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.label_top_margin);
        addView(label, labelLayoutParams);

        avatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_size);
        avatarSpacing = getResources().getDimensionPixelSize(R.dimen.avatar_spacing);
        // Counts the avatar-plus-spacing slots that fit across the whole screen, e.g. a 1080 px
        // screen with 48 px avatars and 8 px spacing gives 1080 / 56 = 19.
        maxAvatars = DisplayUtil.getScreenWidth() / (avatarSize + avatarSpacing);
        avatarViews = new ArrayList<>(maxAvatars);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int innerHeight = (bottom - top) - getPaddingBottom();
        for (ImageView avatarView : avatarViews) {
            // Each call's return value advances x, so avatars follow one another, with their left
            // margins supplying the gaps.
            x += layoutLeft(avatarView, x, y, innerHeight, Gravity.TOP);
        }
        // The label restarts at the left padding and is bottom-aligned instead of following the
        // avatars.
        layoutLeft(label, getPaddingLeft(), y, innerHeight, Gravity.BOTTOM);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        View child;

        int availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // A zero width skips this block, leaving avatar visibility as it was and measuring only
        // the label.
        if (availableWidth > 0) {
            // Same slot arithmetic as maxAvatars but against the width actually offered: 300 px
            // with 48 + 8 gives 5, so avatars from index 5 on become GONE.
            int optimalAvatars = availableWidth / (avatarSize + avatarSpacing);
            for (int i = 0, len = avatarViews.size(); i < len; i++) {
                child = avatarViews.get(i);
                if (i < optimalAvatars) {
                    child.setVisibility(View.VISIBLE);
                    measureWithMargins(child, widthMeasureSpec, heightMeasureSpec);
                    maxWidth += getMarginWidth(child);
                    maxHeight = Math.max(maxHeight, getMarginHeight(child));
                } else {
                    child.setVisibility(View.GONE);
                }
            }
        }

        measureWithMargins(label, widthMeasureSpec, heightMeasureSpec);
        maxWidth = Math.max(maxWidth, getMarginWidth(label));
        // Height stacks the tallest avatar on the label, while width is the wider of the avatar
        // row and the label.
        maxHeight += getMarginHeight(label);
        setMeasuredDimension(maxWidth, maxHeight);
    }

    public void setInverted(boolean inverted) {
        label.setTextColor(ContextCompat.getColor(getContext(), inverted ? R.color.label_inverted : R.color.label_default));
    }

    public void setItems(List<FeedItem> items) {
        // Old avatars are detached before rebuilding so repeated calls do not pile up child views;
        // the label is kept.
        for (View avatarView : avatarViews) {
            removeView(avatarView);
        }
        avatarViews.clear();

        int max = items.size();
        int avatarCount = 0;
        for (int i = 0; i < max && avatarCount < maxAvatars; i++) {
            FeedItem item = items.get(i);
            // Only status items with a valid author image URL and, below, an author section link
            // get an avatar; other items are skipped without counting.
            if (item.isStatus() && item.getAuthorImage() != null && item.getAuthorImage().hasValidUrl()) {
                final FeedSectionLink sectionLink = item.getAuthorSectionLink();
                if (sectionLink != null) {
                    ImageView imageView = new ImageView(getContext());
                    MarginLayoutParams layoutParams = new MarginLayoutParams(avatarSize, avatarSize);
                    // Spacing goes only before the second and later avatars, so the first sits
                    // flush with the left padding.
                    if (avatarCount > 0) {
                        layoutParams.leftMargin = avatarSpacing;
                    }
                    ImageLoader.with(getContext()).request().placeholder(R.drawable.avatar_placeholder).load(item.getAuthorImage()).into(imageView);
                    addView(imageView, layoutParams);
                    avatarViews.add(imageView);
                    avatarCount++;

                    // Each listener captures its own sectionLink, so a tap opens that avatar's
                    // author section.
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SectionNavigator.forSectionLink(sectionLink).open(getContext(), "layout");
                        }
                    });
                }
            }
        }

        // The count is the number of avatars created, which can be less than items.size(), and
        // onMeasure may still hide some of them.
        label.setText(StringFormatter.format(getResources().getString(R.string.author_count_format), avatarCount));
    }
}
