package com.zalvazo.smartwristband.mobile.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The day-title indicator of the sport and sleep reviews: ViewPagerIndicator's
 * TitlePageIndicator seen through the project's PageIndicator interface.
 */
public class TitlePageIndicator extends com.viewpagerindicator.TitlePageIndicator implements PageIndicator {

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
