/*
 * Builds a horizontal row of an indeterminate ProgressBar and a TextView, centred vertically, in
 * the constructor; setText later changes only the label.
 */
package com.zalvazo.smartwristband.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a label beside it, shown while a request runs.
 */
public class LoadingBar extends LinearLayout {

	private TextView mTextView;

	public LoadingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		ProgressBar progressBar = new ProgressBar(context);
		// Indeterminate, so it spins without a progress value.
		progressBar.setIndeterminate(true);
		addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mTextView = new TextView(context);
		// 10 density-independent pixels turned into pixels and truncated: at density 1.5 this is
		// 15, and it pads both sides of the label.
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
		mTextView.setPadding(padding, 0, padding, 0);
		addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/** Sets the label shown beside the spinner. */
	public void setText(String text) {
		mTextView.setText(text);
	}
}
