/*
 * Lists the three easing directions that CubicInterpolator chooses between.
 */
package com.zalvazo.smartwristband.mobile.common;

public class EasingType {
	public enum Type {
		IN, OUT, INOUT
	}
}
