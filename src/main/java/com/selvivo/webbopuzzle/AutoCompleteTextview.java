/*
 * An AutoCompleteTextView whose enoughToFilter returns true, so the minimum-text threshold never
 * blocks filtering; the three standard view constructors pass straight to the superclass.
 */
package com.selvivo.webbopuzzle;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class AutoCompleteTextview extends AutoCompleteTextView {

	public AutoCompleteTextview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AutoCompleteTextview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoCompleteTextview(Context context) {
		super(context);
	}

	@Override
	public boolean enoughToFilter(){
	    return true;
	}

}
