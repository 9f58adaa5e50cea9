/*
 * A custom view with a bar and two thumbs for picking a sub-range of [absoluteMin, absoluteMax].
 * Both thumbs are stored as fractions from 0 to 1 and turned into values only when read, and into
 * pixels only when drawn or touched. A touch down picks the nearer thumb. Each down, move and up
 * event then moves that thumb to the finger, clamped so the minimum never passes the maximum,
 * redraws and tells the listener. Values come back in absoluteMin's type: rounded Integer or Long,
 * otherwise Double.
 */
package com.fenrevel.flipvideomaker.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar over [absoluteMin, absoluteMax] with two thumbs that the user drags to pick a range.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Kept only so that normalizedToValue can tell which Number type to return.
     */
    private final T absoluteMin;
    private final double absoluteMinValue, absoluteMaxValue;
    /**
     * Invariant 0 <= normalizedMin <= normalizedMax <= 1, held by the clamps in the setters,
     * trackTouch and the conversions.
     */
    private double normalizedMin = 0d, normalizedMax = 1d;
    private final float thumbRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The thumb being dragged: -1 none, 0 the minimum, 1 the maximum. */
    private int pressedThumb = -1;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        this.absoluteMin = absoluteMin;
        absoluteMinValue = absoluteMin.doubleValue();
        absoluteMaxValue = absoluteMax.doubleValue();
        // 12 dp in pixels; at density 2 the radius is 24 px and the view is 72 px tall.
        thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMax);
    }

    /**
     * A value above the current maximum is clamped to it, so to move both thumbs above the old
     * maximum, set the maximum first.
     */
    public void setSelectedMinValue(T value) {
        normalizedMin = Math.min(valueToNormalized(value), normalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.max(valueToNormalized(value), normalizedMin);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 200 px only when the width is unspecified; otherwise it takes the whole offered
        // width, for AT_MOST as well.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        // Three radii leave room for a thumb two radii across.
        setMeasuredDimension(width, (int) (thumbRadius * 3));
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        float centerY = getHeight() / 2f;
        paint.setColor(Color.GRAY);
        // The grey track runs between the thumbs' end positions, inset by one radius on each side,
        // and is half a radius tall.
        canvas.drawRect(thumbRadius, centerY - thumbRadius / 4, getWidth() - thumbRadius,
                centerY + thumbRadius / 4, paint);
        paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
        // The coloured part covers only the selected range, from the lower thumb's centre to the
        // upper thumb's centre.
        canvas.drawRect(normalizedToScreen(normalizedMin), centerY - thumbRadius / 4,
                normalizedToScreen(normalizedMax), centerY + thumbRadius / 4, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(normalizedToScreen(normalizedMin), centerY, thumbRadius, paint);
        canvas.drawCircle(normalizedToScreen(normalizedMax), centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(event.getX() - normalizedToScreen(normalizedMin));
                float toMax = Math.abs(event.getX() - normalizedToScreen(normalizedMax));
                // The nearer thumb wins. On a tie, as when both thumbs sit on one spot, a touch
                // left of them takes the minimum and a touch at or right of them takes the
                // maximum, so stacked thumbs can be pulled apart in either direction.
                pressedThumb = toMin < toMax
                        || (toMin == toMax && event.getX() < normalizedToScreen(normalizedMin)) ? 0 : 1;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The finger's last position is applied before the thumb is released; the listener
                // is called on down, move and up alike.
                trackTouch(event);
                pressedThumb = -1;
                return true;
        }
        return false;
    }

    private void trackTouch(MotionEvent event) {
        // Events that arrive while no thumb is held are ignored.
        if (pressedThumb < 0) {
            return;
        }
        double value = screenToNormalized(event.getX());
        if (pressedThumb == 0) {
            normalizedMin = Math.min(value, normalizedMax);
        } else {
            normalizedMax = Math.max(value, normalizedMin);
        }
        invalidate();
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    private float normalizedToScreen(double normalized) {
        // With width 200 and radius 24, a fraction of 0.5 maps to 24 + 0.5 * 152 = 100 px.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double screenToNormalized(float screenX) {
        float span = getWidth() - 2 * thumbRadius;
        // A view narrower than two radii has no track to map onto, and returning 0 avoids dividing
        // by zero or by a negative span.
        if (span <= 0) {
            return 0d;
        }
        // With the same numbers, x = 100 gives (100 - 24) / 152 = 0.5; touches past either end
        // clamp to 0 or 1.
        return Math.min(1d, Math.max(0d, (screenX - thumbRadius) / span));
    }

    private double valueToNormalized(T value) {
        double range = absoluteMaxValue - absoluteMinValue;
        // Equal bounds, such as a track of length 0, map every value to 0 instead of dividing by
        // zero.
        if (range == 0) {
            return 0d;
        }
        return Math.min(1d, Math.max(0d, (value.doubleValue() - absoluteMinValue) / range));
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // For a range of 0 to 3000 and a fraction of 0.5 this gives 1500.0, which is returned as
        // Integer 1500 when absoluteMin is an Integer.
        double value = absoluteMinValue + normalized * (absoluteMaxValue - absoluteMinValue);
        if (absoluteMin instanceof Integer) {
            // Math.round(double) returns a long, hence the int cast; the result lies between two
            // int bounds, so it fits.
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (absoluteMin instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        }
        return (T) Double.valueOf(value);
    }
}
