/*
 * Reshapes animation progress along cubic easing curves, choosing ease-in, ease-out or both from
 * the EasingType given to the constructor.
 */
package com.zalvazo.smartwristband.mobile.common;

import android.view.animation.Interpolator;

public class CubicInterpolator implements Interpolator {

	private EasingType.Type type;

	public CubicInterpolator(EasingType.Type type) {
		this.type = type;
	}

	@Override
	public float getInterpolation(float input) {
		float output = 0.0f;

		// A type matching none of the three, such as null, leaves output at 0.
		if (this.type == EasingType.Type.IN)
			output = in(input);
		else if (this.type == EasingType.Type.OUT)
			output = out(input);
		else if (this.type == EasingType.Type.INOUT)
			output = inout(input);

		return output;
	}

	// ////////////////////////////////////////////////////////////////////////
	// / Easing Equations
	// ///////////////////////////////////////////////////////////////////////

	private float in(float t) {
		return t * t * t;
	}

	private float out(float t) {
		// Shifted cube: for t=0.5, (-0.5)^3+1 gives 0.875, a fast start that slows.
		return (t -= 1) * t * t + 1;
	}

	private float inout(float t) {
		// Doubles t to split the range in halves; for t=0.75, t becomes 1.5, then (-0.5)^3+2 is
		// 1.875, halved to 0.9375.
		if ((t *= 2) < 1)
			return 0.5f * t * t * t;
		return 0.5f * ((t -= 2) * t * t + 2);
	}
}
