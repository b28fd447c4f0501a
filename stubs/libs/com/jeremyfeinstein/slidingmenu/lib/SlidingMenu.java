/*
 * Stand-in for the SlidingMenu library's SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), written
 * from the app's calls only. A FrameLayout that holds the menu (the "behind" view) and the app's
 * content above it. Showing the menu slides the content right by (width - behind offset);
 * showing the content slides it back. A swipe to the right opens the menu (anywhere in
 * TOUCHMODE_FULLSCREEN, from the left margin in TOUCHMODE_MARGIN) while sliding is enabled; a
 * touch on the visible strip of content closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** The menu lies to the left of the content (the only mode the app uses). */
    public static final int LEFT = 0;
    /** A swipe opens the menu only when it starts in the left margin. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** A swipe anywhere on the content opens the menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private static final int ANIMATION_MS = 250;
    private static final int MARGIN_DP = 48;

    /** Listener told when the menu starts to open. */
    public interface OnOpenListener {
        void onOpen();
    }

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private boolean mSlidingEnabled = true;
    private int mBehindOffset;
    private float mBehindScrollScale;
    private float mFadeDegree;
    private int mShadowWidth;
    private Drawable mShadowDrawable;
    private OnOpenListener mOnOpenListener;

    private boolean mMenuShowing;
    /** How far open the menu is drawn: 0 closed, 1 open. */
    private float mOpenFraction;
    private ValueAnimator mAnimator;

    private final int mTouchSlop;
    private final int mMarginWidth;
    private float mDownX;
    private float mDownY;
    private boolean mSwipeAllowed;
    private boolean mClosingTouch;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        mBehind.setVisibility(View.INVISIBLE);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMarginWidth = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    /** Puts the app's content view above the menu, replacing any earlier one. */
    public void setContent(View view) {
        mAbove.removeAllViews();
        mAbove.addView(view);
    }

    /** Puts the menu view behind the content, replacing any earlier one. */
    public void setMenu(View view) {
        mBehind.removeAllViews();
        mBehind.addView(view);
    }

    /** The frame the content view is laid into. */
    public FrameLayout getContentFrame() {
        return mAbove;
    }

    /** The frame the menu view is laid into. */
    public FrameLayout getMenuFrame() {
        return mBehind;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    @SuppressWarnings("deprecation")
    public void setShadowDrawable(int resId) {
        mShadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** How far the menu moves along with the content: 0 stays put, 1 moves as far. */
    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
    }

    /** How much the menu is faded while closed: 0 none, 1 fully. */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOnOpenListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    /** Slides the content right and shows the menu. */
    public void showMenu() {
        if (mMenuShowing) {
            return;
        }
        mMenuShowing = true;
        mBehind.setVisibility(View.VISIBLE);
        if (mOnOpenListener != null) {
            mOnOpenListener.onOpen();
        }
        animateTo(1f);
    }

    /** Slides the content back over the menu. */
    public void showContent() {
        if (!mMenuShowing) {
            return;
        }
        mMenuShowing = false;
        animateTo(0f);
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void animateTo(final float target) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mOpenFraction, target);
        mAnimator.setDuration(ANIMATION_MS);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyOpenFraction((Float) animation.getAnimatedValue());
                if (animation.getAnimatedFraction() >= 1f && !mMenuShowing) {
                    mBehind.setVisibility(View.INVISIBLE);
                }
            }
        });
        mAnimator.start();
    }

    private int getBehindWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private void applyOpenFraction(float fraction) {
        mOpenFraction = fraction;
        int behindWidth = getBehindWidth();
        mAbove.setTranslationX(fraction * behindWidth);
        mBehind.setTranslationX(-(1f - fraction) * behindWidth * mBehindScrollScale);
        mBehind.setAlpha(1f - (1f - fraction) * mFadeDegree);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The menu is as wide as the part of the screen the content leaves free when open.
        int behindWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
        mBehind.getLayoutParams().width = behindWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyOpenFraction(mOpenFraction);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mShadowDrawable != null && mShadowWidth > 0
                && mBehind.getVisibility() == View.VISIBLE) {
            int contentLeft = (int) (mAbove.getLeft() + mAbove.getTranslationX());
            mShadowDrawable.setBounds(contentLeft - mShadowWidth, 0, contentLeft, getHeight());
            mShadowDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            // A touch on the strip of content beside the open menu closes the menu.
            mClosingTouch = mMenuShowing && mDownX >= mAbove.getLeft() + mAbove.getTranslationX();
            mSwipeAllowed = !mMenuShowing && mSlidingEnabled
                    && (mTouchModeAbove == TOUCHMODE_FULLSCREEN || mDownX <= mMarginWidth);
            return mClosingTouch;
        case MotionEvent.ACTION_MOVE:
            return checkSwipe(ev);
        default:
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            return mClosingTouch || mSwipeAllowed;
        case MotionEvent.ACTION_MOVE:
            checkSwipe(ev);
            return true;
        case MotionEvent.ACTION_UP:
            if (mClosingTouch) {
                mClosingTouch = false;
                showContent();
            }
            return true;
        default:
            mClosingTouch = false;
            return true;
        }
    }

    /** Opens the menu once a touch that may open it has moved far enough to the right. */
    private boolean checkSwipe(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (mSwipeAllowed && dx > mTouchSlop && dx > Math.abs(dy)) {
            mSwipeAllowed = false;
            showMenu();
            return true;
        }
        return false;
    }
}
