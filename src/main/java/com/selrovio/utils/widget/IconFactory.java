/*
 * create returns a new builder. The public color field, reset and setTextSize configure it, and
 * each build captures the current settings in a new TextIcon, so later changes to the builder
 * leave icons already built untouched. A TextIcon works from its bounds at draw time: without a
 * fixed text size, its size follows the bounds and it reports no intrinsic size, so it takes
 * whatever bounds its host gives it.
 */
package com.selrovio.utils.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Draws a short text into a Drawable, for icons such as "3h" or "7d". The builder's color is the
 * text colour; build(text, background) fills the bounds with the background colour (0 leaves it
 * transparent) and centres the text on it.
 */
public class IconFactory {
    public static IconBuilder create() {
        return new IconBuilder();
    }

    public static class IconBuilder {
        /**
         * Opaque black by default, and reset does not change it.
         */
        public int color = 0xFF000000;
        /**
         * Any value of 0 or less means there is no fixed size.
         */
        private int textSize = -1;
        private Typeface typeface = Typeface.DEFAULT_BOLD;

        /**
         * Starts a configuration: the text size and typeface go back to their defaults; the colour
         * set on the field is kept.
         */
        public IconBuilder reset() {
            textSize = -1;
            typeface = Typeface.DEFAULT_BOLD;
            return this;
        }

        /**
         * Text size in pixels; without one the text takes half the icon's height.
         */
        public IconBuilder setTextSize(int size) {
            textSize = size;
            return this;
        }

        public Drawable build(String text, int backgroundColor) {
            return new TextIcon(text, color, backgroundColor, textSize, typeface);
        }
    }

    private static class TextIcon extends Drawable {
        private final String text;
        private final int backgroundColor;
        private final int textSize;
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TextIcon(String text, int textColor, int backgroundColor, int textSize, Typeface typeface) {
            this.text = text;
            this.backgroundColor = backgroundColor;
            this.textSize = textSize;
            textPaint.setColor(textColor);
            textPaint.setTypeface(typeface);
            textPaint.setTextAlign(Paint.Align.CENTER);
            backgroundPaint.setColor(backgroundColor);
            if (textSize > 0)
                textPaint.setTextSize(textSize);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // This tests the colour's alpha byte, so any fully transparent colour, whatever its
            // RGB, skips the fill, not only 0.
            if ((backgroundColor >>> 24) != 0)
                canvas.drawRect(bounds, backgroundPaint);
            if (textSize <= 0)
                textPaint.setTextSize(bounds.height() / 2f);
            // ascent is negative and descent positive, so subtracting half their sum from the
            // centre places the baseline where the glyphs sit vertically centred.
            float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            // -1 is the Drawable value for no intrinsic size; a fixed size gives the measured text
            // width.
            return textSize > 0 ? (int) Math.ceil(textPaint.measureText(text)) : -1;
        }

        @Override
        public int getIntrinsicHeight() {
            return textSize > 0 ? (int) Math.ceil(textPaint.descent() - textPaint.ascent()) : -1;
        }

        @Override
        public void setAlpha(int alpha) {
            // This overwrites the alpha of both colours. The fill check in draw still reads the
            // stored backgroundColor, so a transparent background stays unfilled.
            textPaint.setAlpha(alpha);
            backgroundPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // The filter tints the text only; the background keeps its colour.
            textPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the text never covers the whole bounds.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
