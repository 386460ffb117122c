/*
 * Turns raw touch events on a view into tap and horizontal-swipe callbacks. onTouch records the
 * touched view and feeds each event to a GestureDetector. The detector's listener calls onClick,
 * onSwipeLeft or onSwipeRight with that view. Those three hooks do nothing here and are meant to
 * be overridden.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/** Turns touches on a view into onClick, onSwipeLeft and onSwipeRight of that view. */
public class OnSwipeTouchListener implements View.OnTouchListener {
	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;

	private GestureDetector detector;
	/**
	 * Set by onTouch before the detector runs, so each callback receives the view of the current
	 * gesture.
	 */
	private View touchedView = null;

	public OnSwipeTouchListener(Context c) {
		detector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event keeps the detector tracking the gesture; otherwise no
				// tap or fling follows.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onClick(touchedView);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (e1 == null)
					return false;
				float dx = e2.getX() - e1.getX();
				// Example: dx = -150, dy = 40, vx = -300 passes all three tests and calls
				// onSwipeLeft.
				if (Math.abs(dx) > Math.abs(e2.getY() - e1.getY()) && Math.abs(dx) > SWIPE_DISTANCE && Math.abs(vx) > SWIPE_VELOCITY) {
					if (dx > 0)
						onSwipeRight(touchedView);
					else
						onSwipeLeft(touchedView);
					return true;
				}
				return false;
			}
		});
	}

	public boolean onTouch(View v, MotionEvent event) {
		touchedView = v;
		boolean handled = detector.onTouchEvent(event);
		// a scrolling view keeps its own touch handling; its gestures are only watched
		return (v instanceof ScrollView) ? false : handled;
	}

	public void onClick(View v) {
	}

	public void onSwipeRight(View v) {
	}

	public void onSwipeLeft(View v) {
	}
}
