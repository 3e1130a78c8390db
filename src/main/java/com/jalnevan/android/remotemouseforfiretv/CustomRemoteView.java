package com.jalnevan.android.remotemouseforfiretv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * A square D-pad made of four wedges and a center button. Touches go out as key codes through
 * ViewUpdater on touch down, not on release.
 */
public class CustomRemoteView extends View
{
	private RectF bounds;
	private float innerRadius;
	private float outerRadius;
	private int offset = 0;
	private Paint pressedPaint;
	private Paint accentPaint;
	private Paint defaultPaint;
	private Paint whitePaint;
	private Paint dividerPaint;
	private Paint centerPressedPaint;
	private Paint strokePaint;
	private boolean centerPressed = false;
	private boolean rightPressed = false;
	private boolean topPressed = false;
	private boolean leftPressed = false;
	private boolean bottomPressed = false;
	private ViewUpdater viewUpdater;

	public CustomRemoteView(Context context)
	{
		super(context);
		initPaints();
	}

	public CustomRemoteView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaints();
	}

	private void initPaints()
	{
		if (!isInEditMode() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
		{
			// Enable hardware acceleration (if supported)
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		// pressed paint
		pressedPaint = new Paint();
		pressedPaint.setColor(getResources().getColor(R.color.app_button_pressed));
		pressedPaint.setStrokeWidth(5.0f);
		pressedPaint.setStyle(Paint.Style.FILL);
		pressedPaint.setAntiAlias(true);
		pressedPaint.setDither(true);

		// accent paint
		accentPaint = new Paint(pressedPaint);
		accentPaint.setColor(getResources().getColor(R.color.md_light_blue_900));

		// the default paint
		defaultPaint = new Paint(pressedPaint);
		defaultPaint.setColor(getResources().getColor(R.color.app_button_default));

		// white paint
		whitePaint = new Paint(pressedPaint);
		whitePaint.setColor(getResources().getColor(R.color.md_white_1000));

		// the paint for dividing lines, etc
		dividerPaint = new Paint(pressedPaint);
		dividerPaint.setColor(getResources().getColor(R.color.md_blue_grey_100));

		// the paint for a view state, to be used with center button pressing
		centerPressedPaint = new Paint(pressedPaint);
		centerPressedPaint.setColor(getResources().getColor(R.color.md_blue_grey_200));

		// the stroke paint
		strokePaint = new Paint(pressedPaint);
		strokePaint.setColor(getResources().getColor(R.color.app_primary_dark));
		pressedPaint.setStrokeWidth(3.0f);
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Canvas angles run clockwise from the positive x axis. So the 45 to 135 wedge is the
		// lower quarter and the 225 to 315 wedge is the upper one.
		canvas.drawArc(bounds, 45, 90, true, bottomPressed ? pressedPaint : defaultPaint);
		canvas.drawArc(bounds, 135, 90, true, leftPressed ? pressedPaint : defaultPaint);
		canvas.drawArc(bounds, 225, 90, true, topPressed ? pressedPaint : defaultPaint);
		canvas.drawArc(bounds, 315, 90, true, rightPressed ? pressedPaint : defaultPaint);

		// One-degree slivers painted over each wedge boundary serve as dividing lines.
		canvas.drawArc(bounds, 44, 1, true, dividerPaint);
		canvas.drawArc(bounds, 134, 1, true, dividerPaint);
		canvas.drawArc(bounds, 224, 1, true, dividerPaint);
		canvas.drawArc(bounds, 314, 1, true, dividerPaint);

		canvas.drawCircle(bounds.centerX(), bounds.centerY(), innerRadius,
				centerPressed ? centerPressedPaint : dividerPaint);

		// Pressed flags last for a single draw. The redraw requested on ACTION_UP then paints
		// every wedge in its default colour.
		topPressed = false;
		leftPressed = false;
		bottomPressed = false;
		rightPressed = false;
		centerPressed = false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// figure out the minimum dimension. if the view is square, use the full bounds. if not, center a square
		// version of the bounds on the view.
		int min = Math.min(w, h);
		// Centers the largest square in the view. For example, 1000x600 gives bounds
		// 200,0,800,600, an inner radius of 150 and an outer radius of 300. onDraw and
		// onTouchEvent read bounds, so this must have run before them.
		int left = w == min ? 0 : (w - min) / 2;
		int top = h == min ? 0 : (h - min) / 2;
		int right = w - left;
		int bottom = h - top;
		bounds = new RectF(left, top, right, bottom);
		offset = left;
		innerRadius = bounds.width() / 4;
		outerRadius = bounds.width() / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Consuming ACTION_DOWN keeps ACTION_UP coming. Touches outside the outer radius are
		// consumed too but do nothing.
		boolean result = true;

		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
		{
			// compute the angle and the key to press
			if (isWithinRadius(event.getX(), event.getY(), innerRadius))
			{
				centerPressed = true;
				dispatchKey(KeyEvent.KEYCODE_DPAD_CENTER);
				invalidate();
			}
			else if (isWithinRadius(event.getX(), event.getY(), outerRadius))
			{
				// This is a clockwise angle with straight down at 90. So 45..135 lies below the
				// center, the same wedge onDraw lights for bottomPressed. Boundary values such as 135
				// go to the first matching branch.
				int touchAngle = getTouchAngle(event.getX(), event.getY(), true);
				if ((touchAngle >= 45) && (touchAngle <= 135))
				{
					bottomPressed = true;
					dispatchKey(KeyEvent.KEYCODE_DPAD_DOWN);
				}
				else if ((touchAngle >= 135) && (touchAngle <= 225))
				{
					leftPressed = true;
					dispatchKey(KeyEvent.KEYCODE_DPAD_LEFT);
				}
				else if ((touchAngle >= 225) && (touchAngle <= 315))
				{
					topPressed = true;
					dispatchKey(KeyEvent.KEYCODE_DPAD_UP);
				}
				else if ((touchAngle >= 315) || (touchAngle <= 45))
				{
					rightPressed = true;
					dispatchKey(KeyEvent.KEYCODE_DPAD_RIGHT);
				}
				invalidate();
			}
		}
		else if (action == MotionEvent.ACTION_UP)
		{
			invalidate();
		}
		else
		{
			result = super.onTouchEvent(event);
		}

		return result;
	}

	// angle of the touch point around the view's center in degrees (0..360), optionally measured clockwise
	private int getTouchAngle(float x, float y, boolean clockwise)
	{
		// Returns 0..360 inclusive, and an exact 0 becomes 360 when reversed. For example, a touch
		// straight below center gives -90 from atan2, which normalizes to 270 and reverses to 90.
		int result = 0;

		double dX = x - bounds.centerX();
		double dY = y - bounds.centerY();
		// Flip the Y-axis since Android's coordinates are top-left is 0
		dY = -dY;

		double angle = Math.toDegrees(Math.atan2(dY, dX));
		if (clockwise)
		{
			result = 360 - (angle >= 0 ? (int) angle : ((int) angle) + 360);
		}
		else
		{
			result = (angle >= 0 ? (int) angle : ((int) angle) + 360);
		}

		return result;
	}

	/**
	 * The boundary is inclusive, and the Y flip does not change the distance.
	 */
	private boolean isWithinRadius(float x, float y, float radius)
	{
		boolean result = false;

		double dX = x - bounds.centerX();
		double dY = y - bounds.centerY();
		// Flip the Y-axis since Android's coordinates are top-left is 0
		dY = -dY;

		if (Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2)) <= radius)
		{
			result = true;
		}

		return result;
	}

	public void setOnViewUpdater(ViewUpdater updater)
	{
		viewUpdater = updater;
	}

	private void dispatchKey(int keyCode)
	{
		// With no listener set, key presses are dropped.
		if (viewUpdater != null)
		{
			viewUpdater.onUpdate(keyCode);
		}
	}

	public interface ViewUpdater
	{
		public void onUpdate(int keyCode);
	}
}
