package com.zalvazo.smartwristband.mobile.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The clock-sync switch of My application; android.widget.Switch gives the track, thumb,
 * checked state and listener it needs.
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
