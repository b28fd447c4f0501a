package com.zalvazo.smartwristband.mobile.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.common.CubicInterpolator;
import com.zalvazo.smartwristband.mobile.common.EasingType;

/**
 * Bottom drawer: a vertical LinearLayout whose children are a handle (id panelHandle) and a
 * content view (id panelContent). Tapping the handle opens or closes the content.
 */
public class Panel extends LinearLayout {

	private static final String TAG = "Panel";

	/** Duration of the slide, in milliseconds. */
	private static final int ANIMATION_DURATION = 300;

	/**
	 * Called after the panel changed its state, so isOpen() already gives the new one.
	 */
	public interface OnPanelListener {
		void onPanelOpened(Panel panel);

		void onPanelClosed(Panel panel);
	}

	private View mHandle;
	private View mContent;
	private boolean mIsOpen = false;
	private OnPanelListener mPanelListener;
	private ValueAnimator mAnimator;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(R.id.panelHandle);
		mContent = findViewById(R.id.panelContent);
		mHandle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setOpen(!mIsOpen, true);
			}
		});
		// Starts closed, so the first setOpen(true, ..) opens it and tells the listener.
		showContent(false);
	}

	public boolean isOpen() {
		return mIsOpen;
	}

	public void setOnPanelListener(OnPanelListener listener) {
		mPanelListener = listener;
	}

	/**
	 * Opens or closes the content; animate slides it from or to the handle. The state changes at
	 * once and the listener is told right away, the slide only follows on screen.
	 */
	public void setOpen(boolean open, boolean animate) {
		if (mAnimator != null) {
			mAnimator.end();
		}
		if (open == mIsOpen) {
			return;
		}
		mIsOpen = open;
		Log.i(TAG, "setOpen " + open + " animate " + animate);

		int height = mContent.getHeight();
		if (animate && height > 0 && isShown()) {
			slide(open, height);
		} else {
			showContent(open);
		}

		if (mPanelListener != null) {
			if (open) {
				mPanelListener.onPanelOpened(this);
			} else {
				mPanelListener.onPanelClosed(this);
			}
		}
	}

	/** Moves the whole panel by the content's height, then leaves it in its final place. */
	private void slide(final boolean open, int height) {
		if (open) {
			showContent(true);
			mAnimator = ValueAnimator.ofFloat(height, 0);
			mAnimator.setInterpolator(new CubicInterpolator(EasingType.Type.OUT));
		} else {
			mAnimator = ValueAnimator.ofFloat(0, height);
			mAnimator.setInterpolator(new CubicInterpolator(EasingType.Type.IN));
		}
		mAnimator.setDuration(ANIMATION_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setTranslationY((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mAnimator = null;
				setTranslationY(0);
				showContent(mIsOpen);
			}
		});
		mAnimator.start();
	}

	private void showContent(boolean open) {
		mContent.setVisibility(open ? View.VISIBLE : View.GONE);
	}
}
