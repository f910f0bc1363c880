/*
 * Draws a value on a 270-degree arc and turns touches into values, reporting them to a
 * KnobListener. A touch position goes through valueAt, is clamped by setValue and is redrawn by
 * onDraw, which maps the same value back to an angle. switchOnOff writes a brightness command
 * through BluetoothLeService. It then uses a Handler to run switchStepCode, which moves mValue one
 * unit toward mTargetValue every SWITCH_STEP_TIME.
 */
package com.misalin.androidplaybulb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round brightness control. Its value runs from 0 to max over a 270 degree arc that starts at the
 * lower left and turns clockwise; touch is ignored until setCanTouch(true).
 */
public class Knob extends View {

	/**
	 * onKnobChanged fires on every down and move, onKnobChangedComplete once on release, each with
	 * the clamped value.
	 */
	public interface KnobListener {
		void onKnobChanged(int position);

		void onKnobChangedComplete(int position);
	}

	/**
	 * Canvas degrees run clockwise from the positive x axis with y pointing down, so 135 is lower
	 * left and 135 + 270 = 405, that is 45, is lower right.
	 */
	private static final float START_ANGLE = 135f;
	private static final float SWEEP_ANGLE = 270f;
	/**
	 * Milliseconds between the one-step moves of switchOnOff.
	 */
	private static final int SWITCH_STEP_TIME = 30;

	/**
	 * True while switchOnOff moves the knob to its new value.
	 */
	public boolean isAutoSwitchAnimation = false;

	private KnobListener mKnobListener;
	private int mMax = 100;
	private int mValue = 0;
	/**
	 * The value the knob had when it was last switched off; 0 when it has none.
	 */
	private int mValueBeforeOff = 0;
	private int mTargetValue;
	private boolean mCanTouch = false;
	private Bitmap mGraduation;
	private Bitmap mKnob;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Handler mHandler = new Handler();

	/**
	 * Each run moves one unit and posts itself again until the target is reached. Example: going
	 * from 10 to 0 takes ten runs, the first at once and the rest 30 ms apart, about 270 ms in
	 * all.
	 */
	private final Runnable switchStepCode = new Runnable() {
		public void run() {
			if (mValue < mTargetValue)
				mValue++;
			else if (mValue > mTargetValue)
				mValue--;
			invalidate();

			if (mValue == mTargetValue)
				isAutoSwitchAnimation = false;
			else
				mHandler.postDelayed(switchStepCode, SWITCH_STEP_TIME);
		}
	};

	public Knob(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKnobListener(KnobListener listener) {
		mKnobListener = listener;
	}

	public void removeKnobListener() {
		mKnobListener = null;
		// Also cancels a pending step, so the animation stops with the listener.
		mHandler.removeCallbacks(switchStepCode);
	}

	/**
	 * The image of the scale behind the knob; 0 draws the plain arc.
	 */
	public void setGraduation(int resId) {
		mGraduation = resId == 0 ? null : BitmapFactory.decodeResource(getResources(), resId);
		invalidate();
	}

	/**
	 * The image of the knob itself, turned with the value; 0 draws the plain pointer.
	 */
	public void setKnob(int resId) {
		mKnob = resId == 0 ? null : BitmapFactory.decodeResource(getResources(), resId);
		invalidate();
	}

	public void setMax(int max) {
		mMax = max;
		// Applies the current value again so it is clamped to the new max.
		setValue(mValue);
	}

	public void setValue(int value) {
		// With max 20, 25 becomes 20 and -3 becomes 0.
		mValue = Math.max(0, Math.min(mMax, value));
		invalidate();
	}

	public int getValue() {
		return mValue;
	}

	public void setCanTouch(boolean canTouch) {
		mCanTouch = canTouch;
	}

	/**
	 * Turns the bulb off when the knob is above 0, else back on at the value it had before (its
	 * max if none). The new level is written once as {1, level}; the knob then walks there one
	 * step at a time.
	 */
	public void switchOnOff(BluetoothLeService service) {
		if (mValue > 0) {
			mValueBeforeOff = mValue;
			mTargetValue = 0;
		} else {
			mTargetValue = mValueBeforeOff > 0 ? mValueBeforeOff : mMax;
		}

		byte[] b = { 1, (byte) mTargetValue };
		// The write goes out before the animation starts, so the bulb is already at the level
		// while the knob is still stepping.
		service.writeCharacteristicWithUUID(MiDetailActivity.DEVICE_CHAR_SET_BRIGHT, b);

		isAutoSwitchAnimation = true;
		// Removing first stops a second tap from running two chains of steps at once.
		mHandler.removeCallbacks(switchStepCode);
		mHandler.post(switchStepCode);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event for other handlers.
		if (!mCanTouch)
			return false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			setValue(valueAt(event.getX(), event.getY()));
			if (mKnobListener != null)
				mKnobListener.onKnobChanged(mValue);
			return true;
		case MotionEvent.ACTION_UP:
			setValue(valueAt(event.getX(), event.getY()));
			if (mKnobListener != null)
				mKnobListener.onKnobChangedComplete(mValue);
			return true;
		}
		return false;
	}

	/**
	 * Maps a point to the value under it. Points in the gap at the bottom go to the nearer end.
	 */
	private int valueAt(float x, float y) {
		double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
		// atan2 gives -180..180 and +720 keeps the operand of % positive; the top, -90, gives (-90
		// - 135 + 720) % 360 = 135.
		double fromStart = (angle - START_ANGLE + 720) % 360;
		// Results past 270 fall in the bottom gap, which 315 splits in half: 300 maps to 270 (max)
		// and 330 maps to 0.
		if (fromStart > SWEEP_ANGLE)
			fromStart = fromStart > (SWEEP_ANGLE + 360) / 2 ? 0 : SWEEP_ANGLE;
		// With max 20, the right edge (angle 0 → 225) gives 16.67, rounded to 17; the top (135)
		// gives 10.
		return (int) Math.round(fromStart / SWEEP_ANGLE * mMax);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy) * 0.9f;
		// A max of 0 gives the start angle, avoiding a division by zero. Value 10 of 20 gives 135
		// + 135 = 270, pointing straight up.
		float angle = START_ANGLE + (mMax == 0 ? 0 : SWEEP_ANGLE * mValue / mMax);

		if (mGraduation != null) {
			canvas.drawBitmap(mGraduation, null, new RectF(0, 0, getWidth(), getHeight()), mPaint);
		} else {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(radius * 0.08f);
			mPaint.setColor(0xFFBDBDBD);
			RectF arc = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
			canvas.drawArc(arc, START_ANGLE, SWEEP_ANGLE, false, mPaint);
			mPaint.setColor(0xFFFFA000);
			// The coloured arc sweeps from the start to the value, so value 0 draws nothing.
			canvas.drawArc(arc, START_ANGLE, angle - START_ANGLE, false, mPaint);
		}

		if (mKnob != null) {
			canvas.save();
			// The knob image is drawn as it looks at value 0 and turned by the value's offset from
			// START_ANGLE; save and restore keep the turn off later drawing.
			canvas.rotate(angle - START_ANGLE, cx, cy);
			canvas.drawBitmap(mKnob, null, new RectF(0, 0, getWidth(), getHeight()), mPaint);
			canvas.restore();
		} else {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0xFF424242);
			canvas.drawCircle(cx, cy, radius * 0.7f, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(0xFFFFFFFF);
			double rad = Math.toRadians(angle);
			// The pointer runs from the centre to 0.6 of the radius along the value's angle.
			canvas.drawLine(cx, cy, cx + (float) Math.cos(rad) * radius * 0.6f,
					cy + (float) Math.sin(rad) * radius * 0.6f, mPaint);
		}
	}
}
