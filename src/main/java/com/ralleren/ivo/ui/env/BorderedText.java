/*
 * Drawing the same text with exteriorPaint and then interiorPaint at one spot gives white glyphs
 * with a black outline; setTypeface changes both paints so the outline keeps matching the glyphs.
 */
package com.ralleren.ivo.ui.env;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * White text with a black border, for labels drawn over the camera frame.
 */
public class BorderedText {
    private final Paint interiorPaint;
    private final Paint exteriorPaint;

    public BorderedText(final float textSize) {
        interiorPaint = new Paint();
        interiorPaint.setTextSize(textSize);
        interiorPaint.setColor(Color.WHITE);
        interiorPaint.setAntiAlias(true);

        exteriorPaint = new Paint();
        exteriorPaint.setTextSize(textSize);
        exteriorPaint.setColor(Color.BLACK);
        exteriorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Example: textSize 32 gives a 4 px stroke centred on the glyph edge, so 2 px show
        // outside.
        exteriorPaint.setStrokeWidth(textSize / 8);
        exteriorPaint.setAntiAlias(true);
    }

    public void setTypeface(final Typeface typeface) {
        interiorPaint.setTypeface(typeface);
        exteriorPaint.setTypeface(typeface);
    }
}
