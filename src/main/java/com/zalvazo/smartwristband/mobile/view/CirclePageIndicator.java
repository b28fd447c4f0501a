package com.zalvazo.smartwristband.mobile.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page dots of the tips pager: ViewPagerIndicator's CirclePageIndicator seen through the
 * project's PageIndicator interface.
 */
public class CirclePageIndicator extends com.viewpagerindicator.CirclePageIndicator implements PageIndicator {

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
