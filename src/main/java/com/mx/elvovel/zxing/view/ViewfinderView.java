/*
 * Each onDraw recomputes the frame from the view size, paints the mask, the corners and the line,
 * advances the line one step, then schedules a redraw of only the frame area 20 ms later. The
 * animation therefore runs for as long as the view keeps drawing. lineTop is the only state
 * carried between draws, and drawViewfinder resets it to -1 so the next draw starts again at the
 * frame top.
 */
package com.mx.elvovel.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.mx.elvovel.R;

/**
 * Drawn over the camera preview: a dimmed mask around a centred square scan frame, with corner
 * marks and a line that sweeps down the frame while scanning.
 */
public final class ViewfinderView extends View {

	/**
	 * 20 ms between redraws gives about 50 frames a second.
	 */
	private static final long ANIMATION_DELAY = 20L;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int maskColor;
	private final int cornerLength;
	private final int cornerWidth;
	private final Rect frame = new Rect();
	/**
	 * -1 lies above any frame top, so the next draw restarts the line.
	 */
	private int lineTop = -1;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskColor = getResources().getColor(R.color.viewfinder_mask);
		float density = getResources().getDisplayMetrics().density;
		// Converts dp to pixels: at density 2 the corners are 40 px long and 8 px thick.
		cornerLength = (int) (20 * density);
		cornerWidth = (int) (4 * density);
	}

	/** Restarts the sweeping line and redraws. */
	public void drawViewfinder() {
		lineTop = -1;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// For example, 1080×1920 gives side 1080×5/8 = 675, left (1080−675)/2 = 202 and top
		// (1920−675)/2 = 622.
		int side = Math.min(width, height) * 5 / 8;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		frame.set(left, top, left + side, top + side);

		paint.setColor(maskColor);
		// Four bands (above, left, right, below) cover everything outside the frame without
		// overlapping.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		paint.setColor(Color.WHITE);
		// Each corner is two bars: a horizontal one of cornerLength×cornerWidth and a vertical one
		// of cornerWidth×cornerLength.
		canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + cornerWidth, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + cornerWidth, frame.top + cornerLength, paint);
		canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + cornerWidth, paint);
		canvas.drawRect(frame.right - cornerWidth, frame.top, frame.right, frame.top + cornerLength, paint);
		canvas.drawRect(frame.left, frame.bottom - cornerWidth, frame.left + cornerLength, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + cornerWidth, frame.bottom, paint);
		canvas.drawRect(frame.right - cornerLength, frame.bottom - cornerWidth, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.right - cornerWidth, frame.bottom - cornerLength, frame.right, frame.bottom, paint);

		// The line goes back to the top before it reaches the bottom corner band. This also
		// recovers after a size change leaves lineTop outside the new frame.
		if (lineTop < frame.top || lineTop >= frame.bottom - cornerWidth) {
			lineTop = frame.top;
		} else {
			// The step is at least 1 px. For side 675 it is 6 px, so a sweep of (675−8)/6 ≈ 111
			// steps takes about 2.2 s.
			lineTop += Math.max(1, side / 100);
		}
		paint.setColor(Color.GREEN);
		// The line is cornerWidth/2+1 thick (5 px for cornerWidth 8) and inset by cornerWidth, so
		// it does not paint over the vertical corner bars.
		canvas.drawRect(frame.left + cornerWidth, lineTop, frame.right - cornerWidth, lineTop + cornerWidth / 2 + 1, paint);

		// Only the frame rectangle is invalidated, because the mask and the corners do not change
		// between frames.
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}
}
