package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.R;

import util.DisplayUtil;

/**
 * This view displays a series of dots, or a line, that represent a series of pages in a horizontally scrolling carousel
 */
public class PageIndicatorView extends View {

	private CarouselView carousel;
	private int pageCount = 0;
	private int currentPage = 0;
	private boolean barMode = false;
	private float pageOffset = 0;

	private Paint paint;
	// dot mode
	private int top;
	private int dotRadius;
	private int spacing;
	// bar mode
	private int barStroke;

	/**
	 * The bar style sets it to 0, and initPaint turns it into the top margin.
	 */
	private float topMarginDp = 14;

	public PageIndicatorView(Context context, String indicatorStyle, CarouselView carousel) {
		super(context);
		if (context.getString(R.string.carousel_indicator_bar).equals(indicatorStyle)) {
			topMarginDp = 0;
			barMode = true;
		}
		this.carousel = carousel;

		initPaint();
	}

	private void drawDots(Canvas canvas) {
		int cx = dotRadius; // cx of current dot 
		int cy = top + dotRadius; // cy of current dot
		// Rounds so the selected dot switches once the scroll passes halfway: page 2 with offset
		// 0.4 gives 2, with offset 0.6 gives 3.
		int halfwayPage = (int) (currentPage + pageOffset + 0.5F);
		for (int i = 0; i < pageCount; i++) {
			paint.setColor(halfwayPage == i ? getSelectedColor() : getUnselectedColor());

			canvas.drawCircle(cx, cy, dotRadius, paint);
			// Step between centers is one diameter plus spacing.
			cx += spacing + dotRadius + dotRadius;
		}
	}

	private void drawBar(Canvas canvas) {
		// The division is integer division and happens before the round. For example, 400px wide
		// with 48px spacing and 4 pages gives (400 - 96) / 4 = 76.
		int segmentWidth = Math.round((getWidth() - (spacing * 2)) / pageCount);
		int bottom = top + barStroke;

		float left = spacing;
		// The completed part grows with the scroll: with a 76px segment, page 1 at offset 0.5 ends
		// 114px after the left spacing.
		float right = left + segmentWidth * (currentPage + pageOffset);

		// draw completed segment(s)
		paint.setColor(getUnselectedColor());
		canvas.drawRect(left, top, right, bottom, paint);

		// draw current segment
		left = right;
		right = left + segmentWidth;
		paint.setColor(getSelectedColor());
		canvas.drawRect(left, top, right, bottom, paint);

		// draw remaining segment(s)
		left = right;
		paint.setColor(getUnselectedColor());
		canvas.drawRect(left, top, getWidth() - spacing, bottom, paint);
	}

	private void initPaint() {
		top = DisplayUtil.dpToPx(topMarginDp, getContext());
		spacing = DisplayUtil.dpToPx(16F, getContext());
		barStroke = DisplayUtil.dpToPx(2F, getContext());
		dotRadius = DisplayUtil.dpToPx(3F, getContext());

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(ContextCompat.getColor(getContext(), R.color.indicator_unselected));
	}

	/**
	 * While scrolling, the target is the next page; at rest it is the current page.
	 */
	private boolean isTargetPageValid() {
		final boolean targetValid;
		// without an offset the current page is the target, otherwise the next one
		if (this.pageOffset == 0) {
			targetValid = this.carousel.isValidPage(this.currentPage);
		} else {
			int targetPage = this.currentPage + 1;
			targetValid = this.carousel.isValidPage(targetPage);
		}
		return targetValid;
	}

	/**
	 * Transitioning only while scrolling and when exactly one of the current and next pages is
	 * valid.
	 */
	private boolean isTransitioning() {
		if (this.pageOffset > 0.0f) {
			int targetPage = this.currentPage + 1;
			boolean currentPageValid = this.carousel.isValidPage(this.currentPage);
			boolean targetPageValid = this.carousel.isValidPage(targetPage);
			//transitioning if only one of the current page and the target page is valid
			return currentPageValid != targetPageValid;
		}
		return false;
	}

	private int getSelectedColor() {
		int color = ContextCompat.getColor(getContext(), R.color.indicator_selected);
		int lighter = ContextCompat.getColor(getContext(), R.color.indicator_selected_light);
		if (barMode) { // colors only change in bar mode
			// The blend direction depends on whether the next page is valid, so the color moves
			// between normal and light as pageOffset goes from 0 to 1.
			if (isTransitioning()) { // blend between the two colors depending on the offset
				if (isTargetPageValid()) {
					color = DisplayUtil.blendColors(lighter, color, this.pageOffset);
				} else {
					color = DisplayUtil.blendColors(color, lighter, this.pageOffset);
				}
			} else if (!isTargetPageValid()) { // if the target is not valid make it the lighter color
				color = lighter;
			}
		}
		return color;
	}

	private int getUnselectedColor() {
		int color = ContextCompat.getColor(getContext(), R.color.indicator_unselected);
		int lighter = ContextCompat.getColor(getContext(), R.color.indicator_unselected_light);
		if (barMode) { // colors only change in bar mode
			if (isTransitioning()) { // blend between the two colors depending on the offset
				if (isTargetPageValid()) {
					color = DisplayUtil.blendColors(lighter, color, this.pageOffset);
				} else {
					color = DisplayUtil.blendColors(color, lighter, this.pageOffset);
				}
			} else if (!isTargetPageValid()) { // if the target is not valid make it the lighter color
				color = lighter;
			}
		}
		return color;
	}

	public void setScroll(int page, float pageOffset) {
		this.currentPage = page;
		this.pageOffset = pageOffset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (barMode) {
			drawBar(canvas);
		} else {
			drawDots(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// No pages takes no space.
		if (pageCount == 0) {
			setMeasuredDimension(0, 0);
		} else {
			if (barMode) {
				int height = top + barStroke;
				setMeasuredDimension(
						MeasureSpec.getSize(widthMeasureSpec),
						height);
			} else {
				int diameter = dotRadius * 2;
				// For example, 3 dots of 3dp radius with 16dp spacing give 3 * 6 + 2 * 16 = 50dp;
				// the height pads the diameter with top on both sides.
				int width = (pageCount * diameter) + ((pageCount - 1) * spacing); // spaces between dots
				setMeasuredDimension(
						width, //width
						top + diameter + top); //height
			}
		}
	}

	public void setIndicatorCount(int count) {
		// Relayout only when the count changes, since the measured size depends on it.
		if (pageCount != count) {
			pageCount = count;
			requestLayout();
			invalidate();
		}
	}
}
