/*
 * Gives a touch gesture to only one of several listeners: the first listener that claims it. On
 * each down event the claim is cleared and the event is offered to the listeners in order. The
 * first one to return true gets every later event until the next down. The listeners that did not
 * claim it are sent a cancel.
 */
package flipboard.gui;

import android.view.MotionEvent;
import android.view.View;

public class ExclusiveTouchListener implements View.OnTouchListener {
	private View.OnTouchListener[] listeners;
	private View.OnTouchListener activeListener;

	public ExclusiveTouchListener(View.OnTouchListener... listeners) {
		this.listeners = listeners;
	}

	private void cancelOthers(View v, MotionEvent event) {
		// The cancel is a copy of the claiming event, so it keeps the same coordinates. Listeners
		// placed after the winner get it too, even though they never saw the event.
		MotionEvent cancelEvent = MotionEvent.obtain(event);
		cancelEvent.setAction(MotionEvent.ACTION_CANCEL);

		for (View.OnTouchListener listener : listeners) {
			if (listener != activeListener) {
				listener.onTouch(v, cancelEvent);
			}
		}
		cancelEvent.recycle();
	}

	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		boolean handled = false;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			activeListener = null;
		}

		if (activeListener == null) {
			for (View.OnTouchListener listener : listeners) {
				if (listener.onTouch(v, event)) {
					activeListener = listener;
					cancelOthers(v, event);
					break;
				}
			}
		} else {
			// The owner's return value is ignored here; the gesture counts as handled as long as
			// it has an owner.
			activeListener.onTouch(v, event);
		}

		if (activeListener != null) {
			handled = true;
		}

		return handled;
	}
}
