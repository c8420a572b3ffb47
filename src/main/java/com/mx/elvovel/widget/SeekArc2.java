/*
 * Draws a background arc and a progress arc over it, with a thumb at the end of the progress, and
 * turns touches into progress values. Drawing and touch use the same geometry: radius() insets the
 * circle so the thickest stroke or the thumb fits, and arcStart() converts the 12-o'clock-based
 * angles into canvas angles. Every progress change, from setProgress or a drag, goes through
 * updateProgress, which clamps it, drops unchanged values and then redraws and notifies. When not
 * clockwise, drawing mirrors the canvas horizontally and touch mirrors the angle the same way.
 */
package com.mx.elvovel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mx.elvovel.R;

/**
 * Circular-arc slider. Angles are in degrees measured clockwise from 12 o'clock: the arc begins at
 * startAngle + arcRotation and runs sweepAngle degrees. Progress runs 0..max (attr max_, default
 * 40, the fan-speed range the device screens use). Drags report fromUser=true, setProgress
 * reports fromUser=false; both report only a changed value. setNoUsed(true) greys the progress.
 */
public class SeekArc2 extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc2 seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc2 seekArc);

        void onStopTrackingTouch(SeekArc2 seekArc);
    }

    /**
     * Optional drawable drawn centred on the end of the progress; without it a filled dot is
     * drawn.
     */
    private Drawable thumb;
    private int max;
    private int progress;
    /**
     * Stroke widths in pixels; they also set how far the circle is inset from the padding edge.
     */
    private int progressWidth;
    private int arcWidth;
    /**
     * Added to startAngle; together they place the arc's start, in degrees clockwise from 12
     * o'clock.
     */
    private int arcRotation;
    private int startAngle;
    /**
     * Length of the full arc in degrees; progress maps linearly onto 0..sweepAngle.
     */
    private int sweepAngle;
    private int progressColor;
    private int noUsedColor;
    private boolean roundedEdges;
    /**
     * When false, touches nearer the centre than the arc band are declined.
     */
    private boolean touchInside;
    private boolean clockwise;
    private boolean noUsed;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private OnSeekArcChangeListener listener;

    public SeekArc2(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        // seekArcStyle is the default style attribute, so a theme can set these values for every
        // SeekArc2.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekArc, R.attr.seekArcStyle, 0);
        thumb = a.getDrawable(R.styleable.SeekArc_thumb);
        max = a.getInteger(R.styleable.SeekArc_max_, 40);
        progress = a.getInteger(R.styleable.SeekArc_progress, 0);
        // Default widths are 4 dp and 2 dp, converted to pixels through the display density.
        progressWidth = (int) a.getDimension(R.styleable.SeekArc_progressWidth, 4 * d);
        arcWidth = (int) a.getDimension(R.styleable.SeekArc_arcWidth, 2 * d);
        arcRotation = a.getInteger(R.styleable.SeekArc_rotation, 0);
        startAngle = a.getInteger(R.styleable.SeekArc_startAngle, 0);
        sweepAngle = a.getInteger(R.styleable.SeekArc_sweepAngle, 360);
        int arcColor = a.getColor(R.styleable.SeekArc_arcColor, getResources().getColor(R.color.progress_gray));
        progressColor = a.getColor(R.styleable.SeekArc_progressColor, getResources().getColor(R.color.blue));
        roundedEdges = a.getBoolean(R.styleable.SeekArc_roundEdges, false);
        touchInside = a.getBoolean(R.styleable.SeekArc_touchInside, true);
        clockwise = a.getBoolean(R.styleable.SeekArc_clockwise, true);
        a.recycle();
        // Colour for the progress and thumb dot when setNoUsed(true) is in effect.
        noUsedColor = getResources().getColor(R.color.progress_gray_dark);

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(arcColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        if (thumb != null) {
            // Bounds centred on (0,0), so translating the canvas to the thumb point centres the
            // drawable on it.
            thumb.setBounds(-thumb.getIntrinsicWidth() / 2, -thumb.getIntrinsicHeight() / 2,
                    thumb.getIntrinsicWidth() / 2, thumb.getIntrinsicHeight() / 2);
        }
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        // Clamped to 0..max and reported with fromUser = false; setting the current value reports
        // nothing.
        updateProgress(progress, false);
    }

    public void setArcRotation(int rotation) {
        arcRotation = rotation;
        invalidate();
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setSweepAngle(int sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidate();
    }

    public void setArcWidth(int arcWidth) {
        this.arcWidth = arcWidth;
        invalidate();
    }

    public void setProgressWidth(int progressWidth) {
        this.progressWidth = progressWidth;
        invalidate();
    }

    public void setRoundedEdges(boolean roundedEdges) {
        this.roundedEdges = roundedEdges;
        invalidate();
    }

    public void setTouchInSide(boolean touchInside) {
        // Only affects touch handling, so no redraw is needed.
        this.touchInside = touchInside;
    }

    public void setClockwise(boolean clockwise) {
        this.clockwise = clockwise;
        invalidate();
    }

    /** true draws the progress greyed, for a switched-off device. */
    public void setNoUsed(boolean noUsed) {
        this.noUsed = noUsed;
        invalidate();
    }

    private void updateProgress(int value, boolean fromUser) {
        // Clamps into 0..max: with max 40, 50 becomes 40 and -3 becomes 0.
        value = Math.max(0, Math.min(max, value));
        // Unchanged values return early, so clamping a drag past the end does not repeat the
        // callback.
        if (value == progress) {
            return;
        }
        progress = value;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    // Square unless the height is fixed: wrap_content takes the width as height.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Height resolves against the width, so wrap_content height gives a square and an exact
        // height is kept.
        setMeasuredDimension(w, resolveSize(w, heightMeasureSpec));
    }

    private int thumbHalf() {
        // Without a thumb the dot's radius is progressWidth, so that is the half-size to leave
        // room for.
        return thumb != null ? Math.max(thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight()) / 2 : progressWidth;
    }

    private float radius() {
        // Example: a 300x300 view with no padding, arcWidth 2, progressWidth 4 and no thumb gives
        // inset max(2, 4) = 4 and radius 150 - 4 = 146.
        int inset = Math.max(Math.max(arcWidth, progressWidth) / 2, thumbHalf());
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - inset;
    }

    // Canvas angle (0 at 3 o'clock) where the arc begins.
    private float arcStart() {
        // Canvas angles start at 3 o'clock, 90 degrees after 12 o'clock, hence the -90; startAngle
        // 30 with no rotation gives -60.
        return startAngle + arcRotation - 90;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        // Nothing is drawn when the strokes or thumb leave no room for a circle.
        if (r <= 0) {
            return;
        }
        canvas.save();
        if (!clockwise) {
            // Mirrors around the vertical centre line, so the arcs and thumb computed below run
            // counter-clockwise on screen.
            canvas.scale(-1, 1, cx, cy);
        }
        arcRect.set(cx - r, cy - r, cx + r, cy + r);
        Paint.Cap cap = roundedEdges ? Paint.Cap.ROUND : Paint.Cap.BUTT;
        arcPaint.setStrokeWidth(arcWidth);
        arcPaint.setStrokeCap(cap);
        progressPaint.setStrokeWidth(progressWidth);
        progressPaint.setStrokeCap(cap);
        progressPaint.setColor(noUsed ? noUsedColor : progressColor);
        // Example: progress 10 of 40 over a 360-degree sweep gives a 90-degree progress arc; max 0
        // draws no progress.
        float progressSweep = max > 0 ? (float) progress / max * sweepAngle : 0;
        canvas.drawArc(arcRect, arcStart(), sweepAngle, false, arcPaint);
        canvas.drawArc(arcRect, arcStart(), progressSweep, false, progressPaint);

        // The thumb sits on the circle at the end of the progress arc, in the same possibly
        // mirrored canvas.
        double a = Math.toRadians(arcStart() + progressSweep);
        float tx = cx + (float) (r * Math.cos(a));
        float ty = cy + (float) (r * Math.sin(a));
        if (thumb != null) {
            canvas.translate(tx, ty);
            // The thumb is dimmed while the progress is greyed.
            thumb.setAlpha(noUsed ? 100 : 255);
            thumb.draw(canvas);
        } else {
            // The style is switched to FILL for the dot and back, since the same paint strokes the
            // progress arc on the next draw.
            progressPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(tx, ty, progressWidth, progressPaint);
            progressPaint.setStyle(Paint.Style.STROKE);
        }
        // Undoes both the mirror scale and the thumb translation.
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float dx = event.getX() - getWidth() / 2f;
                float dy = event.getY() - getHeight() / 2f;
                int band = Math.max(Math.max(arcWidth, progressWidth), thumbHalf() * 2);
                // Declining the down event means this view gets none of the rest of the gesture.
                if (!touchInside && Math.sqrt(dx * dx + dy * dy) < radius() - band) {
                    return false;
                }
                // Keeps a scrolling parent from taking over the drag once it has started here.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateOnTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        // Any other action goes to the default View handling.
        return super.onTouchEvent(event);
    }

    // Touches in the gap between the arc's ends leave the progress unchanged.
    private void updateOnTouch(MotionEvent event) {
        // Canvas angle of the touch around the centre, -180..180 with 0 at 3 o'clock; y grows
        // downward, so clockwise is positive.
        double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        if (!clockwise) {
            // A point mirrored across the vertical centre line has angle 180 - a, matching the
            // mirrored drawing.
            angle = 180 - angle;
        }
        // Angle from the arc's start, normalised into 0..360. Example: startAngle 0 gives arcStart
        // -90, and a touch at 3 o'clock (angle 0) gives rel 90.
        double rel = ((angle - arcStart()) % 360 + 360) % 360;
        if (sweepAngle > 0 && rel <= sweepAngle) {
            // With sweep 360 and max 40, rel 90 gives round(90/360*40) = 10.
            updateProgress((int) Math.round(rel / sweepAngle * max), true);
        }
    }
}
