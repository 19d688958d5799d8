/*
 * Draws a track with two round thumbs and turns touches into a selected min and max between fixed
 * absolute bounds. Selected values are kept as doubles. toX and toValue map between values and
 * pixels, with the span inset by one thumb radius at each end. toT turns a value back into T for
 * drawing and for the listener, rounding it when the bounds are Integers. A touch picks a thumb on
 * down, moves it on each event while keeping min at most max, and lets go on up or cancel.
 */
package com.brirobex.SoloAir;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slider with two thumbs that selects a range between an absolute minimum and maximum. Only a drag
 * by the user reaches the listener; the setters don't.
 */
public class RangeSeekBar<T extends Number> extends View {
	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(T minValue, T maxValue);
	}

	private final T absoluteMin, absoluteMax;
	private double selectedMin, selectedMax;
	private boolean notifyWhileDragging;
	private OnRangeSeekBarChangeListener<T> listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	// Thumb being dragged: 0 none, 1 min, 2 max
	private int dragged;

	public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
		super(context);
		this.absoluteMin = absoluteMin;
		this.absoluteMax = absoluteMax;
		selectedMin = absoluteMin.doubleValue();
		selectedMax = absoluteMax.doubleValue();
		// Thumb radius of 14 dp in pixels; it also sets the view height (three radii) and the
		// inset of both track ends.
		radius = 14 * context.getResources().getDisplayMetrics().density;
	}

	public void setSelectedMinValue(T value) {
		selectedMin = clamp(value.doubleValue());
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		selectedMax = clamp(value.doubleValue());
		invalidate();
	}

	public void setNotifyWhileDragging(boolean notify) {
		notifyWhileDragging = notify;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	private double clamp(double value) {
		return Math.max(absoluteMin.doubleValue(), Math.min(absoluteMax.doubleValue(), value));
	}

	@SuppressWarnings("unchecked")
	private T toT(double value) {
		// Integer bounds make the slider step in whole numbers, so 3.6 becomes 4; any other bound
		// type comes back as a Double.
		if (absoluteMin instanceof Integer) return (T) Integer.valueOf((int) Math.round(value));
		return (T) Double.valueOf(value);
	}

	private float toX(double value) {
		double range = absoluteMax.doubleValue() - absoluteMin.doubleValue();
		// Example: bounds 0..100, a radius of 20 px and a width of 240 px leave a span of 200 px,
		// so the value 25 lands at 20 + 0.25 * 200 = 70 px.
		return (float) (radius + (value - absoluteMin.doubleValue()) / range * (getWidth() - 2 * radius));
	}

	private double toValue(float x) {
		double range = absoluteMax.doubleValue() - absoluteMin.doubleValue();
		// Inverse of toX, clamped so a touch past either end gives that bound.
		return clamp(absoluteMin.doubleValue() + (x - radius) / (getWidth() - 2 * radius) * range);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, (int) (3 * radius));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		// Values pass through toT first, so with Integer bounds the thumbs sit at the same rounded
		// values the listener receives.
		float minX = toX(toT(selectedMin).doubleValue()), maxX = toX(toT(selectedMax).doubleValue());
		paint.setStrokeWidth(radius / 3);
		paint.setColor(Color.GRAY);
		canvas.drawLine(radius, y, getWidth() - radius, y, paint);
		paint.setColor(Color.rgb(51, 181, 229));
		canvas.drawLine(minX, y, maxX, y, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(minX, y, radius, paint);
		canvas.drawCircle(maxX, y, radius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		double value = toValue(event.getX());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken; when they overlap, the side of the touch decides.
			dragged = Math.abs(value - selectedMin) < Math.abs(value - selectedMax)
					|| (selectedMin == selectedMax && value < selectedMin) ? 1 : 2;
			// Stops a scrolling parent from taking over the drag.
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			move(value, notifyWhileDragging);
			break;
		case MotionEvent.ACTION_MOVE:
			move(value, notifyWhileDragging);
			break;
		case MotionEvent.ACTION_UP:
			// Release notifies even when notifyWhileDragging is off, so the listener always gets
			// the final range.
			move(value, true);
			dragged = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragged = 0;
			break;
		}
		return true;
	}

	private void move(double value, boolean notify) {
		if (dragged == 1) selectedMin = Math.min(value, selectedMax);
		else if (dragged == 2) selectedMax = Math.max(value, selectedMin);
		invalidate();
		if (notify && listener != null) {
			listener.onRangeSeekBarValuesChanged(toT(selectedMin), toT(selectedMax));
		}
	}
}
