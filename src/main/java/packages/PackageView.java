package packages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A share package: a card rendering one item (title, picture...) to be shared as an image. A
 * subclass binds the item and then reports through the render callback when the card is drawn
 * and finished.
 */
public abstract class PackageView extends FrameLayout {

    /** Told when the card has been laid out with its content, then when it is finished. */
    public interface RenderCallback {
        void onRendered(View view);

        void onFinished();
    }

    /** The width-to-height ratio of the card (that of a link preview unless the view is sized). */
    protected float aspectRatio = DEFAULT_ASPECT_RATIO;
    protected RenderCallback callback = new RenderCallback() {
        @Override
        public void onRendered(View view) {
        }

        @Override
        public void onFinished() {
        }
    };

    /** The ratio of a link-preview picture, 1200 x 628. */
    public static final float DEFAULT_ASPECT_RATIO = 1200f / 628f;

    protected Section section;
    protected FeedItem item;

    public PackageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Who hears that the card is rendered and finished. */
    public void setRenderCallback(RenderCallback callback) {
        this.callback = callback;
    }

    /**
     * Binds the item shown in the section; showSource says whether the source is shown. Takes the
     * card's ratio from its size once it has one.
     */
    public void bind(Section section, FeedItem item, boolean showSource) {
        this.section = section;
        this.item = item;
        if (getWidth() > 0 && getHeight() > 0) {
            aspectRatio = (float) getWidth() / getHeight();
        }
    }
}
