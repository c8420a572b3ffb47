package com.mx.elvovel.numberpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.mx.elvovel.R;

/**
 * Vertical wheel picker: three rows are visible and the middle one, between the selection
 * dividers, is the value. Dragging down shows smaller values. The wheel wraps when the range is
 * longer than the visible rows. Only a user drag or tap reports onValueChange; values set from
 * code report nothing.
 */
public class NumberPicker extends LinearLayout {

	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldVal, int newVal);
	}

	private static final int VISIBLE_ROWS = 3;

	private int minValue;
	private int maxValue;
	private int value;
	private String[] displayedValues;
	private OnValueChangeListener listener;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dividerPaint = new Paint();
	private Drawable selectionDivider;
	private int dividerHeight;
	private int dividersDistance;
	private int minWidth;
	private int minHeight;

	private int itemHeight;
	// Offset of the wheel from its rest position, in pixels; kept within half a row.
	private float scrollOffset;
	private float lastY;
	private float downY;
	private boolean dragging;
	private final int touchSlop;
	private final int minFling;
	private final int maxFling;
	private VelocityTracker velocityTracker;
	private final Scroller scroller;
	private int lastScrollerY;
	private boolean flinging;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker, R.attr.numberPickerStyle, 0);
		selectionDivider = a.getDrawable(R.styleable.NumberPicker_selectionDivider);
		dividerHeight = a.getDimensionPixelSize(R.styleable.NumberPicker_selectionDividerHeight, Math.max(1, (int) density));
		dividersDistance = a.getDimensionPixelSize(R.styleable.NumberPicker_selectionDividersDistance, -1);
		minWidth = a.getDimensionPixelSize(R.styleable.NumberPicker_internalMinWidth, (int) (64 * density));
		minHeight = a.getDimensionPixelSize(R.styleable.NumberPicker_internalMinHeight, (int) (120 * density));
		a.recycle();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
		dividerPaint.setColor(Color.parseColor("#cccccc"));
		ViewConfiguration conf = ViewConfiguration.get(context);
		touchSlop = conf.getScaledTouchSlop();
		minFling = conf.getScaledMinimumFlingVelocity();
		maxFling = conf.getScaledMaximumFlingVelocity() / 4;
		scroller = new Scroller(context);
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
		if (value < minValue) {
			value = minValue;
		}
		invalidate();
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		if (value > maxValue) {
			value = maxValue;
		}
		invalidate();
	}

	public void setDisplayedValues(String[] displayedValues) {
		this.displayedValues = displayedValues;
		requestLayout();
		invalidate();
	}

	/** Clamps to the range and reports no change. */
	public void setValue(int value) {
		if (maxValue >= minValue) {
			value = Math.max(minValue, Math.min(maxValue, value));
		}
		this.value = value;
		scrollOffset = 0;
		invalidate();
	}

	public int getValue() {
		return value;
	}

	public void setOnValueChangedListener(OnValueChangeListener listener) {
		this.listener = listener;
	}

	private int count() {
		return Math.max(1, maxValue - minValue + 1);
	}

	private boolean wraps() {
		return count() > VISIBLE_ROWS;
	}

	/** Value k rows away from the current one, or Integer.MIN_VALUE when there is none. */
	private int valueAt(int k) {
		int v = value + k;
		if (v >= minValue && v <= maxValue) {
			return v;
		}
		if (!wraps()) {
			return Integer.MIN_VALUE;
		}
		return minValue + (((v - minValue) % count()) + count()) % count();
	}

	private String label(int v) {
		int i = v - minValue;
		if (displayedValues != null && i >= 0 && i < displayedValues.length) {
			return displayedValues[i];
		}
		return String.valueOf(v);
	}

	private void changeValueBy(int delta) {
		int next = valueAt(delta);
		if (next == Integer.MIN_VALUE || next == value) {
			return;
		}
		int old = value;
		value = next;
		if (listener != null) {
			listener.onValueChange(this, old, next);
		}
	}

	/** Moves the wheel by dy pixels, stepping the value each time half a row is crossed. */
	private void scrollWheel(float dy) {
		if (itemHeight <= 0) {
			return;
		}
		scrollOffset += dy;
		float half = itemHeight / 2f;
		while (scrollOffset > half) {
			if (valueAt(-1) == Integer.MIN_VALUE) {
				break;
			}
			scrollOffset -= itemHeight;
			changeValueBy(-1);
		}
		while (scrollOffset < -half) {
			if (valueAt(1) == Integer.MIN_VALUE) {
				break;
			}
			scrollOffset += itemHeight;
			changeValueBy(1);
		}
		// At an end of a range that does not wrap the wheel stops at the last row.
		if (valueAt(-1) == Integer.MIN_VALUE && scrollOffset > 0) {
			scrollOffset = 0;
		}
		if (valueAt(1) == Integer.MIN_VALUE && scrollOffset < 0) {
			scrollOffset = 0;
		}
		invalidate();
	}

	private void snap() {
		flinging = false;
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, Math.round(-scrollOffset), 200);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.isFinished()) {
			return;
		}
		scroller.computeScrollOffset();
		int y = scroller.getCurrY();
		scrollWheel(y - lastScrollerY);
		lastScrollerY = y;
		if (scroller.isFinished()) {
			if (flinging) {
				snap();
			}
		} else {
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			flinging = false;
			downY = lastY = event.getY();
			dragging = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				scrollWheel(event.getY() - lastY);
			}
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000, maxFling);
				int vy = (int) velocityTracker.getYVelocity();
				if (Math.abs(vy) > minFling) {
					flinging = true;
					lastScrollerY = 0;
					scroller.fling(0, 0, 0, vy, 0, 0, -100000, 100000);
					invalidate();
				} else {
					snap();
				}
			} else {
				// A tap above or below the middle row moves one step that way.
				float center = getHeight() / 2f;
				if (event.getY() < center - itemHeight / 2f) {
					changeValueBy(-1);
				} else if (event.getY() > center + itemHeight / 2f) {
					changeValueBy(1);
				}
				scrollOffset = 0;
				invalidate();
			}
			recycleTracker();
			return true;
		case MotionEvent.ACTION_CANCEL:
			snap();
			recycleTracker();
			return true;
		default:
			return true;
		}
	}

	private void recycleTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textW = textPaint.measureText("00");
		if (displayedValues != null) {
			for (String s : displayedValues) {
				if (s != null) {
					textW = Math.max(textW, textPaint.measureText(s));
				}
			}
		}
		int w = Math.max(minWidth, (int) textW + getPaddingLeft() + getPaddingRight() + (int) textPaint.getTextSize());
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(minHeight, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		itemHeight = Math.max(1, h / VISIBLE_ROWS);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float textMid = (textPaint.descent() + textPaint.ascent()) / 2f;
		for (int k = -2; k <= 2; k++) {
			int v = valueAt(k);
			if (v == Integer.MIN_VALUE) {
				continue;
			}
			float y = cy + k * itemHeight + scrollOffset;
			float dist = Math.min(1f, Math.abs(y - cy) / itemHeight);
			textPaint.setColor(Color.parseColor("#333333"));
			textPaint.setAlpha((int) (255 - 155 * dist));
			canvas.drawText(label(v), cx, y - textMid, textPaint);
		}
		int distance = dividersDistance > 0 ? dividersDistance : itemHeight;
		int top = (int) (cy - distance / 2f);
		int bottom = top + distance;
		if (selectionDivider != null) {
			selectionDivider.setBounds(0, top, getWidth(), top + dividerHeight);
			selectionDivider.draw(canvas);
			selectionDivider.setBounds(0, bottom - dividerHeight, getWidth(), bottom);
			selectionDivider.draw(canvas);
		} else {
			canvas.drawRect(0, top, getWidth(), top + dividerHeight, dividerPaint);
			canvas.drawRect(0, bottom - dividerHeight, getWidth(), bottom, dividerPaint);
		}
	}
}
