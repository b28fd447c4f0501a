package com.zalvazo.smartwristband.mobile.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.zalvazo.smartwristband.mobile.adapter.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Number wheel: shows the visible items of its adapter in a column, the current one in the
 * middle in the value colour. Dragging moves it one item per item height and snaps to the
 * nearest item when the finger lifts; a tap above or below the middle moves to the tapped item.
 */
public class WheelView extends View {

	/** Duration of the snap to the nearest item, in milliseconds. */
	private static final int SNAP_DURATION = 200;

	private WheelAdapter mAdapter;
	private int mCurrentItem = 0;
	private int mVisibleItems = 5;
	private boolean mCyclic = false;
	private boolean mIsRoll = true;
	private Interpolator mInterpolator = new DecelerateInterpolator();
	private int mValueTextColor = 0xff000000;
	private int mItemTextColor = 0xff888888;

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** How far the items are drawn below their place during a drag or a snap, in pixels. */
	private float mScrollOffset = 0;
	private boolean mIsScrolling = false;
	private ValueAnimator mSnapAnimator;
	private final GestureDetector mGestureDetector;

	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
				context.getResources().getDisplayMetrics()));
		mLinePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
		mGestureDetector = new GestureDetector(context, mGestureListener);
	}

	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		int count = getItemsCount();
		if (count > 0 && mCurrentItem >= count) {
			changeItem(count - 1);
		}
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** Selects the item, kept within the adapter's items. */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (mSnapAnimator != null) {
			mSnapAnimator.end();
		}
		mScrollOffset = 0;
		changeItem(Math.max(0, Math.min(index, count - 1)));
		invalidate();
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	/** Sets the interpolator of the snap to an item. */
	public void setInterpolator(Interpolator interpolator) {
		mInterpolator = interpolator;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	/** Colour of the current (middle) item. */
	public void setValue_text_color(int color) {
		mValueTextColor = color;
		invalidate();
	}

	/** Colour of the other items. */
	public void setItemTextColor(int color) {
		mItemTextColor = color;
		invalidate();
	}

	/** Text size in pixels. */
	public void setTextSize(int px) {
		mTextPaint.setTextSize(px);
		requestLayout();
		invalidate();
	}

	/** False: touch does not move the wheel. */
	public void setIsRoll(boolean isRoll) {
		mIsRoll = isRoll;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxLength = mAdapter != null ? mAdapter.getMaximumLength() : 0;
		// A digit is about 0.6 of the text size wide; two more for the margins.
		int width = (int) Math.ceil(mTextPaint.getTextSize() * 0.6f * (Math.max(maxLength, 1) + 2));
		int height = (int) Math.ceil(getLineHeight() * mVisibleItems);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		float itemHeight = getItemHeight();
		float centreY = getHeight() / 2f;
		float x = getWidth() / 2f;
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		float baseline = -(fm.ascent + fm.descent) / 2;

		int half = mVisibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = mCurrentItem + i;
			if (mCyclic) {
				index = wrap(index, count);
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = mAdapter.getItem(index);
			if (text == null) {
				continue;
			}
			mTextPaint.setColor(i == 0 ? mValueTextColor : mItemTextColor);
			canvas.drawText(text, x, centreY + i * itemHeight + mScrollOffset + baseline, mTextPaint);
		}

		// Lines above and below the middle row.
		mLinePaint.setColor(mItemTextColor);
		canvas.drawLine(0, centreY - itemHeight / 2, getWidth(), centreY - itemHeight / 2, mLinePaint);
		canvas.drawLine(0, centreY + itemHeight / 2, getWidth(), centreY + itemHeight / 2, mLinePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mIsRoll || getItemsCount() == 0) {
			return false;
		}
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mIsScrolling) {
			snap();
		}
		return true;
	}

	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			stopSnap();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!mIsScrolling) {
				mIsScrolling = true;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				for (OnWheelScrollListener listener : mScrollingListeners) {
					listener.onScrollingStarted(WheelView.this);
				}
			}
			scrollBy(-distanceY);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int rows = Math.round((e.getY() - getHeight() / 2f) / getItemHeight());
			if (rows != 0 && !mIsScrolling) {
				int target = mCurrentItem + rows;
				if (mCyclic) {
					changeItem(wrap(target, getItemsCount()));
					invalidate();
				} else {
					setCurrentItem(target);
				}
			}
			return true;
		}
	};

	/** Moves the items down by dy pixels (up when negative), changing item every item height. */
	private void scrollBy(float dy) {
		int count = getItemsCount();
		float itemHeight = getItemHeight();
		mScrollOffset += dy;
		while (mScrollOffset > itemHeight / 2) {
			if (!mCyclic && mCurrentItem == 0) {
				break;
			}
			mScrollOffset -= itemHeight;
			changeItem(wrap(mCurrentItem - 1, count));
		}
		while (mScrollOffset < -itemHeight / 2) {
			if (!mCyclic && mCurrentItem == count - 1) {
				break;
			}
			mScrollOffset += itemHeight;
			changeItem(wrap(mCurrentItem + 1, count));
		}
		if (!mCyclic && ((mCurrentItem == 0 && mScrollOffset > 0)
				|| (mCurrentItem == count - 1 && mScrollOffset < 0))) {
			mScrollOffset = 0;
		}
		invalidate();
	}

	/** Brings the current item back to the middle, then ends the scrolling. */
	private void snap() {
		if (mScrollOffset == 0) {
			finishScrolling();
			return;
		}
		mSnapAnimator = ValueAnimator.ofFloat(mScrollOffset, 0);
		mSnapAnimator.setInterpolator(mInterpolator);
		mSnapAnimator.setDuration(SNAP_DURATION);
		mSnapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mScrollOffset = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mSnapAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mSnapAnimator = null;
				mScrollOffset = 0;
				invalidate();
				finishScrolling();
			}
		});
		mSnapAnimator.start();
	}

	/** Stops a running snap without ending the scrolling, so a new drag continues it. */
	private void stopSnap() {
		if (mSnapAnimator != null) {
			mSnapAnimator.removeAllListeners();
			mSnapAnimator.cancel();
			mSnapAnimator = null;
		}
	}

	private void finishScrolling() {
		if (mIsScrolling) {
			mIsScrolling = false;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	private void changeItem(int newItem) {
		int oldItem = mCurrentItem;
		if (newItem == oldItem) {
			return;
		}
		mCurrentItem = newItem;
		for (OnWheelChangedListener listener : mChangingListeners) {
			listener.onChanged(this, oldItem, newItem);
		}
	}

	private int getItemsCount() {
		return mAdapter != null ? mAdapter.getItemsCount() : 0;
	}

	private float getLineHeight() {
		return mTextPaint.getTextSize() * 1.6f;
	}

	private float getItemHeight() {
		return getHeight() > 0 ? (float) getHeight() / mVisibleItems : getLineHeight();
	}

	private static int wrap(int index, int count) {
		return ((index % count) + count) % count;
	}
}
