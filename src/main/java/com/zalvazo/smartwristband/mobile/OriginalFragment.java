/*
 * Base class of the top-level screens shown in MainActivity's content (the side menu's pages and
 * the menu itself). It only keeps the host activity in hostActivity from onAttach on; unlike
 * CustomFragment it takes no key events and leaves the sliding menu alone.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class OriginalFragment extends SherlockFragment {
	public MainActivity hostActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, because any other activity fails this cast.
		hostActivity = (MainActivity) activity;
	}
}
