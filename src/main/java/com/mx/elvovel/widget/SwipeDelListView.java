/*
 * Lets a horizontal drag on a row slide that row's item_left view left, by translationX, to
 * uncover item_right, and snaps it open or shut on release. onInterceptTouchEvent records the down
 * point and the row under it, closes any other open row and starts taking the gesture from the
 * children once it is a horizontal swipe. onTouchEvent moves the row while swiping and, on
 * release, keeps it open only past half its open width. A gesture first judged vertical stays with
 * the list for the rest of the gesture. openLeft remembers the single open row, so the next touch
 * elsewhere closes it.
 */
package com.mx.elvovel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.mx.elvovel.R;

/**
 * ListView whose rows open to the left to show their action buttons. A row holds item_left (the
 * content, drawn on top) and item_right (the buttons, behind it at the right edge). A horizontal
 * swipe slides item_left left by right_width (or by item_right's width when right_width is not
 * set), uncovering item_right, whose buttons then take taps. One row is open at a time; a row
 * whose item_right is not visible does not open.
 */
public class SwipeDelListView extends ListView {

    /**
     * From the right_width attribute; 0 means use item_right's measured width.
     */
    private int rightWidth;
    private int touchSlop;
    private float downX;
    private float downY;
    private float startTranslation;
    private boolean swiping;
    private boolean vertical;
    /**
     * The row and its item_left under the finger at ACTION_DOWN; they stay null when the touch
     * misses every row or the row has no item_left.
     */
    private View touchRow;
    private View touchLeft;
    /**
     * The item_left currently left open, or null.
     */
    private View openLeft;

    public SwipeDelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.swipelistviewstyle);
        rightWidth = a.getDimensionPixelSize(R.styleable.swipelistviewstyle_right_width, 0);
        a.recycle();
        // Movement below this many pixels starts neither a swipe nor a vertical lock.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Closes the open row, if any. */
    public void handHideRight() {
        if (openLeft != null) {
            openLeft.setTranslationX(0);
            openLeft = null;
        }
    }

    /** Closes the given row. */
    public void handHideRight(View row) {
        // Works on any row view, including one the adapter recycles, and clears openLeft only when
        // it is that same view.
        View left = row == null ? null : row.findViewById(R.id.item_left);
        if (left != null) {
            left.setTranslationX(0);
            if (left == openLeft) {
                openLeft = null;
            }
        }
    }

    // Width the row opens by, 0 when this row cannot open.
    private int openWidth() {
        // touchRow must be set, so this is only called while a gesture that began on a row is in
        // progress.
        View right = touchRow.findViewById(R.id.item_right);
        if (right == null || right.getVisibility() != View.VISIBLE) {
            return 0;
        }
        return rightWidth > 0 ? rightWidth : right.getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            swiping = false;
            vertical = false;
            int pos = pointToPosition((int) downX, (int) downY);
            // getChildAt takes an index among the visible children, so the first visible adapter
            // position is subtracted.
            touchRow = pos == INVALID_POSITION ? null : getChildAt(pos - getFirstVisiblePosition());
            touchLeft = touchRow == null ? null : touchRow.findViewById(R.id.item_left);
            // Touching any other row, or empty space, closes the open row right away.
            if (openLeft != null && openLeft != touchLeft) {
                handHideRight();
            }
            // Dragging an already open row continues from its current offset instead of jumping
            // back to 0.
            startTranslation = touchLeft == null ? 0 : touchLeft.getTranslationX();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
            // Returning true takes the rest of the gesture from the child, such as a button, and
            // sends it to onTouchEvent.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean startSwipe(MotionEvent ev) {
        if (!swiping && !vertical && touchLeft != null) {
            float dx = Math.abs(ev.getX() - downX);
            float dy = Math.abs(ev.getY() - downY);
            // Once the vertical lock is set, this gesture never becomes a swipe.
            if (dy > touchSlop && dy > dx) {
                vertical = true;
            } else if (dx > touchSlop && openWidth() > 0) {
                swiping = true;
            }
        }
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_MOVE && !swiping && startSwipe(ev)) {
            // The list may already be tracking this gesture as a scroll or press, so that is
            // cancelled before the row starts moving.
            cancelListTouch(ev);
        }
        if (!swiping) {
            return super.onTouchEvent(ev);
        }
        // Read on each event, so a change to item_right's visibility during the drag is picked up.
        int width = openWidth();
        if (action == MotionEvent.ACTION_MOVE) {
            float t = startTranslation + ev.getX() - downX;
            // Example: open width 120 and start offset -120; moving the finger 50 px right gives t
            // = -70, kept within -120..0.
            touchLeft.setTranslationX(Math.max(-width, Math.min(0, t)));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            swiping = false;
            cancelListTouch(ev);
            // Opens only past half the width: -70 < -60 stays open, while -50 snaps back to 0.
            boolean open = width > 0 && touchLeft.getTranslationX() < -width / 2f;
            touchLeft.setTranslationX(open ? -width : 0);
            openLeft = open ? touchLeft : null;
        }
        // Every event of a swipe is consumed, so the list neither scrolls nor clicks during it.
        return true;
    }

    // The list stops tracking this gesture as a scroll or a click.
    private void cancelListTouch(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }
}
