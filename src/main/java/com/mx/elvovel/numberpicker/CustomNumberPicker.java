package com.mx.elvovel.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The picker used by the screens, declared in layouts or built in code.
 */
public class CustomNumberPicker extends NumberPicker {

	public CustomNumberPicker(Context context) {
		super(context);
	}

	public CustomNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
