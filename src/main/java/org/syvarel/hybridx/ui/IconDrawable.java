/*
 * Draws a string with a TextPaint: the glyph is placed across the bounds by alignment and centred
 * vertically. Each setter changes the paint or text and calls invalidateSelf so the glyph redraws.
 * Intrinsic size comes from the paint's text size, so a view can size the icon before it gets
 * bounds.
 */
package org.syvarel.hybridx.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * Draws one glyph of an icon font, sized by its text size.
 */
public class IconDrawable extends Drawable {
    private final Context context;
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private String text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

    public IconDrawable(Context context) {
        this.context = context;
    }

    public void setTextSize(int unit, float size) {
        // Converts by unit and screen metrics: a dip size of 24 at density 2 gives 48 px.
        paint.setTextSize(TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics()));
        invalidateSelf();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
        invalidateSelf();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidateSelf();
    }

    public void setText(String text) {
        this.text = text;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        // The width is never less than the text size: a 30 px glyph at size 48 reports 48, and
        // only wider text widens it.
        return (int) Math.ceil(Math.max(paint.measureText(text), paint.getTextSize()));
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) Math.ceil(paint.getTextSize());
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = paint.measureText(text);
        float x = bounds.left;
        // ALIGN_NORMAL keeps x at the left edge. The other two alignments shift it by the measured
        // width.
        if (alignment == Layout.Alignment.ALIGN_CENTER) {
            x = bounds.exactCenterX() - width / 2;
        } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
            x = bounds.right - width;
        }
        // ascent is negative, so with ascent -40 and descent 10 the baseline sits 15 px below the
        // centre, which centres the glyph's full height.
        float y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because only the glyph's pixels are painted.
        return PixelFormat.TRANSLUCENT;
    }
}
