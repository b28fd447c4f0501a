/*
 * The usage page pushed from My application's "instructions" button: a title in the pushed
 * screen's bar and a scrolling page of usage text from the string resources.
 */
package com.zalvazo.smartwristband.mobile;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class InstructionsFragment extends CustomFragment {
	private static final int TEXT_PADDING_DP = 16;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_PADDING_DP,
				getResources().getDisplayMetrics());
		TextView text = new TextView(inflater.getContext());
		text.setPadding(padding, padding, padding, padding);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		text.setText(R.string.instructions_text);

		ScrollView view = new ScrollView(inflater.getContext());
		view.addView(text);
		setTitle(R.string.instructions_title);
		return view;
	}
}
