/*
 * Callback contract taking a key code and KeyEvent, returning a boolean.
 */
package com.zalvazo.smartwristband.mobile.common;

import android.view.KeyEvent;

public interface CustomFragmentOnKeyDown {
	public boolean onKeyDown(int keyCode, KeyEvent event);
}
