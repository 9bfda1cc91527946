package com.meltanor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/** Test helper: a finger's tap and drag on a shown view, sent to its window as the user's touches are. */
public final class Touch {
	private Touch() {
	}

	/** Taps the middle of the view's shown part, once the screen is drawn. */
	public static void tap(View v) {
		// Lets pending layout and drawing run, so the position read next is the laid-out one.
		idle(100);
		float[] p = centre(v);
		long down = SystemClock.uptimeMillis();
		send(v, down, MotionEvent.ACTION_DOWN, p[0], p[1]);
		// The same down time makes DOWN and UP one gesture.
		send(v, down, MotionEvent.ACTION_UP, p[0], p[1]);
		idle(300);
	}

	/** Drags from the middle of the view by dy pixels (positive: downwards), slowly, and lets go. */
	public static void drag(View v, int dy) {
		float[] p = centre(v);
		long down = SystemClock.uptimeMillis();
		send(v, down, MotionEvent.ACTION_DOWN, p[0], p[1]);
		// 20 even steps of dy/20, 30 ms apart. For example, dy = 400 moves 20 px per step over
		// about 600 ms of looper time.
		for (int i = 1; i <= 20; i++) {
			idle(30);
			send(v, down, MotionEvent.ACTION_MOVE, p[0], p[1] + dy * i / 20f);
		}
		send(v, down, MotionEvent.ACTION_UP, p[0], p[1] + dy);
		idle(2000);
	}

	/** The middle of the view's part that is on the screen. */
	private static float[] centre(View v) {
		Rect r = new Rect();
		v.getGlobalVisibleRect(r);
		return new float[] { r.exactCenterX(), r.exactCenterY() };
	}

	private static void send(View v, long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		// Sent to the root view, so parents can intercept the touch as they would a real one.
		v.getRootView().dispatchTouchEvent(e);
		e.recycle();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
