package com.zalvazo.smartwristband.mobile.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * A TextView that ends text longer than its maximum lines with an ellipsis.
 */
public class TextViewMultilineEllipse extends TextView {

	public TextViewMultilineEllipse(Context context) {
		super(context);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
