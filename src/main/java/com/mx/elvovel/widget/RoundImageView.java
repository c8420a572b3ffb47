/*
 * Clips the ImageView's normal drawing to a circle and then strokes up to two concentric rings
 * outside it. The clip radius shrinks by one border thickness per ring, so the image ends where
 * the innermost ring begins. A colour of 0 counts as unset, and with no thickness no rings are
 * drawn at all.
 */
package com.mx.elvovel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mx.elvovel.R;

/**
 * ImageView that shows its image clipped to a circle, for user avatars. With border_thickness set,
 * up to two rings are drawn around it: border_outside_color outermost, border_inside_color inside
 * it. A ring whose colour is not set is not drawn.
 */
public class RoundImageView extends ImageView {

    private int borderThickness;
    private int insideColor;
    private int outsideColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
        borderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
        // 0 doubles as "not set", so a fully transparent colour attribute also draws no ring.
        insideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, 0);
        outsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, 0);
        a.recycle();
        paint.setStyle(Paint.Style.STROKE);
        // One stroke width serves both rings, so each ring is borderThickness wide.
        paint.setStrokeWidth(borderThickness);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        // Number of rings to draw: 0, 1 or 2, and always 0 when the thickness is 0.
        int rings = borderThickness > 0 ? (insideColor != 0 ? 1 : 0) + (outsideColor != 0 ? 1 : 0) : 0;

        path.reset();
        // Example: a 100x80 view gives r = 40; with thickness 4 and both colours set, the image is
        // clipped to radius 40 - 2*4 = 32.
        path.addCircle(cx, cy, r - rings * borderThickness, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        // Restored before the rings are drawn, so they are not clipped to the image circle.
        canvas.restore();

        // A stroke is centred on its circle, so radius r - t/2 keeps the outer ring inside r. With
        // r = 40 and t = 4, the outer ring is drawn at 38 and covers 36..40, and the inner ring at
        // 34 covers 32..36.
        float ringR = r - borderThickness / 2f;
        if (rings > 0 && outsideColor != 0) {
            paint.setColor(outsideColor);
            canvas.drawCircle(cx, cy, ringR, paint);
            // The inner ring moves in one thickness only when an outer ring was drawn; otherwise
            // it takes the outermost position.
            ringR -= borderThickness;
        }
        if (rings > 0 && insideColor != 0) {
            paint.setColor(insideColor);
            canvas.drawCircle(cx, cy, ringR, paint);
        }
    }
}
