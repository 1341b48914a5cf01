/*
 * Draws a horizontal track with two draggable thumbs and lets the user pick a sub-range between a
 * fixed minimum and maximum. The selection is held as two fractions of the track, with 0 ≤
 * normalizedMinValue ≤ normalizedMaxValue ≤ 1, which the setters and touch handling both keep.
 * Conversions map these fractions to screen x for drawing and back to the caller's number type for
 * the listener. A touch picks the nearer thumb on ACTION_DOWN and moves it on each MOVE; the
 * listener hears the new values either on every move or once on release or cancel.
 */
package com.dorvatec.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * 剪切范围选择条：一条轨道上两个滑块
 * A range bar: two thumbs on one track. Values are kept normalized (0..1)
 * and given back in the type of the absolute min/max (Integer, Long, Double...).
 */
public class CutRangeSeekBar<T extends Number> extends View {

	private static final float THUMB_RADIUS_DP = 12f;//滑块半径，也是两边留白 thumb radius, also the side padding
	private static final float TRACK_HEIGHT_DP = 4f;

	/**
	 * Kept only to learn T's runtime type when converting back; the doubles below hold the range
	 * for arithmetic.
	 */
	private final T absoluteMaxValue;
	private final double absoluteMinValuePrim, absoluteMaxValuePrim;
	private double normalizedMinValue = 0d;
	private double normalizedMaxValue = 1d;

	/**
	 * Null when no drag is in progress; set on ACTION_DOWN and cleared on UP or CANCEL.
	 */
	private Thumb pressedThumb = null;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius;
	private final float trackHeight;

	private static enum Thumb {
		MIN, MAX
	};

	public CutRangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMaxValue = absoluteMaxValue;
		absoluteMinValuePrim = absoluteMinValue.doubleValue();
		absoluteMaxValuePrim = absoluteMaxValue.doubleValue();
		float density = context.getResources().getDisplayMetrics().density;
		// The dp constants are turned into pixels once, e.g. density 3 gives a 36 px thumb radius
		// and a 12 px track.
		thumbRadius = THUMB_RADIUS_DP * density;
		trackHeight = TRACK_HEIGHT_DP * density;
		setFocusable(true);
	}

	public T getAbsoluteMaxValue() {
		return absoluteMaxValue;
	}

	/**
	 * 代码设置起点，超过终点时终点跟着走
	 * Sets the start; a start past the end takes the end along.
	 */
	public void setSelectedMinValue(T value) {
		normalizedMinValue = valueToNormalized(value);
		if (normalizedMaxValue < normalizedMinValue) {
			normalizedMaxValue = normalizedMinValue;
		}
		invalidate();
	}

	/**
	 * 代码设置终点，小于起点时起点跟着走
	 * Sets the end; an end before the start takes the start along.
	 */
	public void setSelectedMaxValue(T value) {
		normalizedMaxValue = valueToNormalized(value);
		if (normalizedMinValue > normalizedMaxValue) {
			normalizedMinValue = normalizedMaxValue;
		}
		invalidate();
	}

	/**
	 * 拖动时是否一直通知，否则松手时通知
	 * Notify while dragging, or only when the thumb is released.
	 */
	public void setNotifyWhileDragging(boolean flag) {
		this.notifyWhileDragging = flag;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		// ACTION_MASK strips the pointer index bits, so multi-touch events still match the plain
		// action codes.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			pressedThumb = nearerThumb(event.getX());
			setPressed(true);
			ViewParent parent = getParent();
			if (parent != null) {
				// Stops a scrolling parent from taking over the gesture once a thumb is grabbed.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			trackTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != null) {
				trackTouchEvent(event);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pressedThumb != null) {
				trackTouchEvent(event);
				if (!notifyWhileDragging) {
					notifyListener();
				}
			}
			pressedThumb = null;
			setPressed(false);
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag keeps the position reached so far, and the listener still hears it
			// once when it was not told on every move.
			if (pressedThumb != null && !notifyWhileDragging) {
				notifyListener();
			}
			pressedThumb = null;
			setPressed(false);
			invalidate();
			break;
		}
		// Returning true for every action keeps this view the target of the gesture, so later MOVE
		// and UP events reach it.
		return true;
	}

	/** 移动按下的滑块，起点不能超过终点 moves the pressed thumb; the start can't pass the end */
	private void trackTouchEvent(MotionEvent event) {
		double value = screenToNormalized(event.getX());
		if (Thumb.MIN == pressedThumb) {
			// Clamping against the other thumb keeps min ≤ max, so the thumbs can meet but not
			// cross.
			normalizedMinValue = Math.min(value, normalizedMaxValue);
		} else if (Thumb.MAX == pressedThumb) {
			normalizedMaxValue = Math.max(value, normalizedMinValue);
		}
		invalidate();
		if (notifyWhileDragging) {
			notifyListener();
		}
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onRangeSeekBarValuesChanged(this, normalizedToValue(normalizedMinValue), normalizedToValue(normalizedMaxValue));
		}
	}

	/** 离触点近的滑块，重合时看触点在哪一边 the nearer thumb; when they overlap, by the side touched */
	private Thumb nearerThumb(float touchX) {
		float minX = normalizedToScreen(normalizedMinValue);
		float maxX = normalizedToScreen(normalizedMaxValue);
		float toMin = Math.abs(touchX - minX);
		float toMax = Math.abs(touchX - maxX);
		if (toMin < toMax) {
			return Thumb.MIN;
		} else if (toMax < toMin) {
			return Thumb.MAX;
		}
		if (touchX < minX) {
			return Thumb.MIN;
		} else if (touchX > maxX) {
			return Thumb.MAX;
		}
		// Both thumbs sit at the touch point here. On the right half MIN is chosen so the pair can
		// be pulled left, and on the left half MAX so it can be pulled right.
		return touchX / getWidth() > 0.5f ? Thumb.MIN : Thumb.MAX;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit it asks for 16 thumb radii; the height is one thumb's diameter plus
		// padding, and AT_MOST can only lower it.
		int width = (int) (thumbRadius * 2 * 8);
		if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		int height = (int) (thumbRadius * 2 + getPaddingTop() + getPaddingBottom());
		if (MeasureSpec.EXACTLY == MeasureSpec.getMode(heightMeasureSpec)) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else if (MeasureSpec.AT_MOST == MeasureSpec.getMode(heightMeasureSpec)) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Vertical centre of the padded area; the track and both thumbs are centred on it.
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float left = thumbRadius;
		float right = getWidth() - thumbRadius;
		float minX = normalizedToScreen(normalizedMinValue);
		float maxX = normalizedToScreen(normalizedMaxValue);

		//轨道 track
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		canvas.drawRect(left, centerY - trackHeight / 2, right, centerY + trackHeight / 2, paint);
		//选中范围 selected range
		paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
		canvas.drawRect(minX, centerY - trackHeight / 2, maxX, centerY + trackHeight / 2, paint);
		//滑块 thumbs
		drawThumb(canvas, minX, centerY, Thumb.MIN == pressedThumb);
		drawThumb(canvas, maxX, centerY, Thumb.MAX == pressedThumb);
	}

	private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(pressed ? Color.LTGRAY : Color.WHITE);
		// A fill at radius-1 and a 2 px stroke at radius-2 keep the ring inside thumbRadius, the
		// side margin that the conversions leave.
		canvas.drawCircle(x, y, thumbRadius - 1, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
		canvas.drawCircle(x, y, thumbRadius - 2, paint);
	}

	//----------------------------------------数值换算 conversions----------------------------------------

	@SuppressWarnings("unchecked")
	private T normalizedToValue(double normalized) {
		double v = absoluteMinValuePrim + normalized * (absoluteMaxValuePrim - absoluteMinValuePrim);
		//T的实际类型 back in the type of T
		if (absoluteMaxValue instanceof Integer) {
			// Example: a range of 0..10000 as Integer and normalized 0.25 give 2500; values are
			// rounded, and types other than Integer or Long come back as a Double.
			return (T) Integer.valueOf((int) Math.round(v));
		} else if (absoluteMaxValue instanceof Long) {
			return (T) Long.valueOf(Math.round(v));
		}
		return (T) Double.valueOf(v);
	}

	private double valueToNormalized(T value) {
		double range = absoluteMaxValuePrim - absoluteMinValuePrim;
		// A null value or an empty range maps to the start; other values are clamped, e.g. 300 in
		// 0..200 gives 1.
		if (value == null || range == 0) {
			return 0d;
		}
		double normalized = (value.doubleValue() - absoluteMinValuePrim) / range;
		return Math.max(0d, Math.min(1d, normalized));
	}

	private float normalizedToScreen(double normalized) {
		// Example: width 400 and radius 36 leave 328 px of track, so 0.5 maps to 36 + 164 = 200.
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private double screenToNormalized(float screenX) {
		int width = getWidth();
		// A view no wider than both margins has no track; returning 0 avoids dividing by zero or
		// by a negative length.
		if (width <= 2 * thumbRadius) {
			return 0d;
		}
		double result = (screenX - thumbRadius) / (width - 2 * thumbRadius);
		return Math.min(1d, Math.max(0d, result));
	}

	/**
	 * 值变化的回调 called when the user has moved a thumb
	 */
	public interface OnRangeSeekBarChangeListener<T> {
		public void onRangeSeekBarValuesChanged(CutRangeSeekBar<?> bar, T minValue, T maxValue);
	}
}
