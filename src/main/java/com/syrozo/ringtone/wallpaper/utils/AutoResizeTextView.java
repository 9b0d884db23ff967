/*
 * Shrinks the font one pixel at a time until a StaticLayout of the text, laid out at the content
 * width, is no taller than the content height. It starts from the size the view was created with
 * and stops at MIN_TEXT_SIZE. A change in size or text triggers the fit again.
 */
package com.syrozo.ringtone.wallpaper.utils;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size it was given down to MIN_TEXT_SIZE pixels, until
 * the text fits its bounds.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE = 8;
    /**
     * Read once at construction, so later setTextSize calls, this class's own included, never
     * raise the starting size.
     */
    private final float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText();
    }

    private void resizeText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Before the first layout the view has no size. Returning leaves the text as it is until
        // onSizeChanged runs the fit again.
        if (width <= 0 || height <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Example: starting at 20 px, text that overflows at 20 but fits at 17 is tried at 20, 19,
        // 18 and 17, then kept at 17. If even 8 px overflows, the loop still stops at 8.
        while (size > MIN_TEXT_SIZE && new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding()).getHeight() > height) {
            paint.setTextSize(--size);
        }
        // COMPLEX_UNIT_PX because size is in pixels; the one-argument setTextSize would read it as
        // sp.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
