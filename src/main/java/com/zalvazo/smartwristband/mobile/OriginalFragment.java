/*
 * Base class of the top-level screens shown in MainActivity's content (the side menu's pages and
 * the menu itself). It only keeps the host activity in hostActivity from onAttach on; unlike
 * CustomFragment it takes no key events and leaves the sliding menu alone. Each time its view is
 * made (first shown, or back from under a pushed screen) it gives the action bar back its own look.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.Activity;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class OriginalFragment extends SherlockFragment {
	public MainActivity hostActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, because any other activity fails this cast.
		hostActivity = (MainActivity) activity;
	}

	/** Restores this screen's action bar (drop-down or centred title) before subclasses set a title. */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		hostActivity.popHomeAsUpFragment(this);
	}
}
