/*
 * EditText whose constructors all fix the text size at 13 scaled pixels, with methods that swap
 * its background between error and default border drawables.
 */
package com.rensatra.tick.Component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.rensatra.taurus.R;

public class NxGEditText extends EditText {

	public NxGEditText(Context context) {
		super(context);
		setTextSize(13);
	}

	public NxGEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextSize(13);
	}

	public NxGEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTextSize(13);
	}

	public void setErrorBorder()
    {
		// Error state also sets a 10-pixel left padding, with zero on the other sides.
		this.setPadding(10,0,0,0);
    	setBackgroundDrawable(getResources().getDrawable(R.drawable.errorborder));
    }
    public void setDefaultBorder()
    {
    	setBackgroundDrawable(getResources().getDrawable(R.drawable.defaultborder));
    	
    }
}
