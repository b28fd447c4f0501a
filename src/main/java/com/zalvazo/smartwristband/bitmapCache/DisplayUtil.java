package com.zalvazo.smartwristband.bitmapCache;

import android.content.Context;

/**
 * Screen helpers for the chart views.
 */
public class DisplayUtil {

	private DisplayUtil() {
	}

	/**
	 * The screen density: pixels per dp.
	 */
	public static float display(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Pixels of a text size in sp.
	 */
	public static int sp2px(Context context, float spValue) {
		float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}
}
