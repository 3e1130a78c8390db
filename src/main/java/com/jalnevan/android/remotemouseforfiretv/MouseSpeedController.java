/*
 * Turns touch gestures into text commands for a RemoteKeySender. A confirmed single tap sends
 * "MS", a long press sends "MH", and each scroll step sends an "MR" move with scaled deltas. The
 * other callbacks only consume the event.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class MouseSpeedController implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {
	private RemoteKeySender remote;

	private static float sensitivity = 2.5f;

	public MouseSpeedController(RemoteKeySender remote) {
		this.remote = remote;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (remote != null) {
			remote.sendCommand("MS");
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Scroll distances are the previous position minus the current one, so they are negated to
		// follow the finger. For example, a 4 px drag right gives -4, which is scaled to -10 and
		// sent as 10.0.
		distanceX *= sensitivity;
		distanceY *= sensitivity;
		if (remote != null) {
			remote.sendCommand("MR" + ":::" + (-1 * distanceX) + ":::"
					+ (-1 * distanceY));
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		remote.sendCommand("MH");
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	public static void setSensitivity(int v) {
		if (v >= 10 && v <= 250) {
			// Accepts 10 to 250 and divides by ten, so 25 gives 2.5. Values outside that range
			// keep the current sensitivity, which is static and so shared by all controllers.
			float fv = v / 10.0f;
			if (fv >= 1 && fv <= 25) {
				sensitivity = fv;
			}
		}
	}
}
