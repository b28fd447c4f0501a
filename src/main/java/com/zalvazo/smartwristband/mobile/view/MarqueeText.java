package com.zalvazo.smartwristband.mobile.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView whose text scrolls sideways when it is too long to fit.
 */
public class MarqueeText extends TextView {

	public MarqueeText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

	/** Always focused, so the marquee runs without the view holding the focus. */
	@Override
	public boolean isFocused() {
		return true;
	}
}
