/*
 * Draws a checkable button as a rounded track with a round knob and calls its own three-argument
 * listener whenever the checked state changes. The fromUser field carries the source of a change
 * into setChecked: performClick sets it around the toggle, setChecked(boolean, boolean) sets it
 * around its call, and both clear it afterwards. setChecked compares against the old state first,
 * so the listener and redraw run only on a real change. A disabled switch is drawn with reduced
 * alpha.
 */
package com.mx.elvovel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch drawn as a rounded track with a round knob. A tap toggles it and reports
 * fromUser=true; setChecked from code reports fromUser as given. The listener is called only when
 * the state really changes, so a listener that mirrors isChecked stays in step with the switch.
 * A disabled switch cannot be tapped.
 */
public class SwitchButton extends CompoundButton {

    public interface MOnCheckedChangeListener {
        void onCheckedChanged(CompoundButton buttonView, boolean isChecked, boolean fromUser);
    }

    private MOnCheckedChangeListener listener;
    /**
     * true only while a performClick or setChecked(boolean, boolean) call is running; false
     * otherwise.
     */
    private boolean fromUser;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnCheckedChangeListener(MOnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void setChecked(boolean checked, boolean fromUser) {
        this.fromUser = fromUser;
        setChecked(checked);
        // Cleared again, so a later plain setChecked(boolean) reports fromUser = false.
        this.fromUser = false;
    }

    @Override
    public void setChecked(boolean checked) {
        // Taken before super.setChecked changes the state, which is what makes "changed"
        // meaningful.
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (changed) {
            invalidate();
            if (listener != null) {
                listener.onCheckedChanged(this, checked, fromUser);
            }
        }
    }

    // CompoundButton.performClick toggles through setChecked; only enabled views get here.
    @Override
    public boolean performClick() {
        fromUser = true;
        try {
            return super.performClick();
        } finally {
            // In finally, so the flag is cleared even if the click handling throws.
            fromUser = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        // Defaults to 48 x 28 dp; an exact or at-most measure spec can override either side.
        setMeasuredDimension(resolveSize((int) (48 * d), widthMeasureSpec),
                resolveSize((int) (28 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // Half the height, so the track's ends are semicircles and the knob fits the height.
        float r = h / 2;
        int alpha = isEnabled() ? 255 : 100;
        rect.set(0, 0, w, h);
        paint.setColor(isChecked() ? Color.parseColor("#4cd964") : Color.parseColor("#cccccc"));
        paint.setAlpha(alpha);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        paint.setAlpha(alpha);
        // Knob centre is r in from the right edge when checked and from the left when not, with
        // its radius 2 dp less than r. Example: 48 x 28 dp at density 2 gives w 96, h 56, r 28, a
        // knob radius of 24 and, when checked, a centre x of 68.
        canvas.drawCircle(isChecked() ? w - r : r, r, r - 2 * getResources().getDisplayMetrics().density, paint);
    }
}
