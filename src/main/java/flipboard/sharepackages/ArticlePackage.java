/*
 * Renders a shared article package: the item's title, an optional subtitle and, for flipmag items
 * that have an image, a background image with a gradient, an overlay and an attribution line; any
 * other item falls back to plain colors. onFinishInflate looks up the child views, so it must run
 * before bind uses them. bind fills in the text, then either starts an asynchronous image load or
 * calls resetColors at once. Every path ends in relayout, which tells the inherited callback that
 * the view was rendered and then finished.
 */
package flipboard.sharepackages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.SectionFormatter;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import packages.PackageView;

import app.R;

import app.rx.EmptySubscriber;

public final class ArticlePackage extends PackageView {

    protected FLMediaView mediaView;
    private ImageView iconView;
    private LinearLayout backgroundLayout;
    private FLTextView titleView;
    private FLTextView subtitleView;
    private FLTextView attributionView;

    public ArticlePackage(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * super.bind runs first; the child views used below are null if bind is called before
     * inflation has finished.
     */
    @Override
    public void bind(final Section sourceSection, final FeedItem item, boolean showSource) {
        super.bind(sourceSection, item, showSource);

        titleView.setText(item.getTitle());

        String subtitle = SectionFormatter.getItemSubtitle(item);
        if (subtitle != null) {
            subtitleView.setText(subtitle);
        } else {
            subtitleView.setVisibility(GONE);
        }

        // The icon is only ever hidden here, never made visible again.
        if (!showSource) {
            iconView.setVisibility(GONE);
        }

        Image availableImage = item.getAvailableImage();
        // The image path needs both an available image and a flipmag item; anything else goes
        // straight to resetColors.
        if (availableImage != null && item.isFlipmagItem()) {
            backgroundLayout.setBackground(SectionFormatter.createGradientDrawable(ContextCompat.getColor(getContext(), R.color.package_gradient), 8, 80));

            // load the image at a fixed width, keeping the package's aspect ratio
            final int textureWidth = 500;
            // The image is requested at width 500 and a height of 500 divided by the inherited
            // aspectRatio, cast to int, so an aspectRatio of 2 gives 500 by 250.
            ImageLoader.with(getContext())
                    .load(availableImage)
                    .resize(textureWidth, (int) (textureWidth / this.aspectRatio))
                    .subscribe(new EmptySubscriber<Bitmap>() {
                        @Override
                        public void onError(Throwable e) {
                            // On a failed load the view falls back to plain colors, and
                            // resetColors still calls relayout, so the callback fires either way.
                            resetColors();
                        }

                        @Override
                        public void onNext(Bitmap bitmap) {
                            mediaView.setBitmap(bitmap);

                            // Measuring with UNSPECIFIED in both dimensions lets the view take its
                            // natural size. It is then laid out at the origin with that size, so
                            // the callback receives a measured, laid out view showing the bitmap.
                            ArticlePackage.this.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                            ArticlePackage.this.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
                            relayout();
                        }
                    });

            // The overlay is set as soon as the load starts, before any bitmap arrives;
            // resetColors clears it again if the load fails.
            mediaView.setForeground(ContextCompat.getDrawable(getContext(), R.color.package_image_overlay));

            if (availableImage.getAttribution() != null) {
                attributionView.setText(availableImage.getAttribution());
            } else {
                attributionView.setVisibility(GONE);
            }
        } else {
            resetColors();
        }
    }

    /**
     * Notifies the callback inherited from PackageView, always calling onRendered before
     * onFinished.
     */
    void relayout() {
        callback.onRendered(this);
        callback.onFinished();
    }

    /**
     * Undoes the image styling: no overlay, a solid media background, black title, the package
     * subtitle color and a hidden attribution. It then calls relayout, both when there is no image
     * and when the load fails.
     */
    void resetColors() {
        mediaView.setForeground(null);
        mediaView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.package_media_background));
        titleView.setTextColor(Color.BLACK);
        subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.package_subtitle_text));
        attributionView.setVisibility(GONE);
        relayout();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mediaView = (FLMediaView) findViewById(R.id.package_media);
        iconView = (ImageView) findViewById(R.id.package_icon);
        backgroundLayout = (LinearLayout) findViewById(R.id.package_background);
        titleView = (FLTextView) findViewById(R.id.package_title);
        subtitleView = (FLTextView) findViewById(R.id.package_subtitle);
        attributionView = (FLTextView) findViewById(R.id.package_attribution);
    }
}
