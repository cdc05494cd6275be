/*
 * Fits a single line of text into the view's width by lowering the text size in whole pixels.
 */
package com.rensatra.tick.Component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose resizeText() shrinks its text size, down to a minimum, until the text fits the
 * view's width.
 */
public class AutoResizeTextView extends TextView {
	private static final float MIN_TEXT_SIZE = 8;
	private float maxTextSize;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The size from the layout attributes becomes the ceiling, and every resizeText call
		// starts again from it, so the text can grow back after it gets shorter.
		maxTextSize = getTextSize();
	}

	public void resizeText() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (width <= 0)
			return;
		String text = getText().toString();
		float size = maxTextSize;
		getPaint().setTextSize(size);
		// measureText gives a one-line width. With maxTextSize 10, the loop tries only 10, 9 and
		// 8, and it stops at 8 even if the text is still too wide.
		while (size > MIN_TEXT_SIZE && getPaint().measureText(text) > width) {
			size -= 1;
			getPaint().setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
