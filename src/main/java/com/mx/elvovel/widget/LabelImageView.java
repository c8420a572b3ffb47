/*
 * Draws the view's content description as white, shadowed, horizontally centred text on top of
 * whatever the ImageView has already painted, shrinking the text when it is wider than the view.
 */
package com.mx.elvovel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView button that writes its content description (the word its layout gives it) over its
 * image, so a placeholder image still says what the button does. The word shows, hides and takes
 * the tap with the image.
 */
public class LabelImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;

    public LabelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 sp turned into pixels through scaledDensity, so the label follows the user's
        // font-size setting.
        textSize = 12 * getResources().getDisplayMetrics().scaledDensity;
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String word = getContentDescription().toString();
        // Reset on every draw because the shrink below leaves the paint at the smaller size.
        paint.setTextSize(textSize);
        float width = paint.measureText(word);
        if (width > getWidth()) {
            // Scales the size in proportion so the word just fits the width: a word measuring 200
            // px in a 100 px view is drawn at half of textSize.
            paint.setTextSize(textSize * getWidth() / width);
        }
        // ascent is negative, so this baseline centres the text's ascent-to-descent box vertically
        // in the view.
        float y = (getHeight() - paint.ascent() - paint.descent()) / 2;
        canvas.drawText(word, getWidth() / 2f, y, paint);
    }
}
