/*
 * Draws a ring made of a full background circle and a coloured arc. The arc's start angle and
 * sweep come from a progress value of 0–100, and optional centre text and a multi-line title below
 * the ring are drawn too. Construction calls initialize, which builds the three paints and starts
 * an animation at once. Each onDraw then posts another delayed invalidate and advances progress by
 * one, wrapping at 100, so the arc keeps cycling until stop is called. Text size and baseline
 * depend on the current view size, so they are recomputed in onLayout, setText and setTypeface.
 */
package com.zalvazo.smartwristband.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class BlueRingProgressView extends View
{
    /**
     * Selects the angle formula drawProgress uses. Progress gives a fixed 45-degree arc whose
     * start rotates; the pull-to-refresh values give an arc that grows from a direction-specific
     * start angle.
     */
    public enum ProgressType
    {
        Progress(0), 
        PullToRefreshLeft(1), 
        PullToRefreshUp(2), 
        PullToRefreshRight(3), 
        PullToRefreshDown(4);
        
        int mValue;
        
        private ProgressType(int value)
        {
            this.mValue = value;
        }
    }
    
    public static final int MAX_FONT_SIZE = 25;
    
    public static final int MIN_FONT_SIZE = 5;
    
    private static final float STROKE_WIDTH = 2.4f;
    
    private static final float STROKE_WIDTH2 = 2.4f;
    
    protected int mProgressColor;
    
    protected int mCircleColor;
    
    private Paint mProgressPaint;
    
    private Paint mCirclePaint;
    
    private TextPaint mTextPaint;//文本
    
    private float mTextCenterY;
    
    private int mProgress;
    
    private boolean mInAnimation;
    
    private long mAnimationDuration;
    
    private ProgressType mType;
    
    private float mDensity;
    
    private String mText;
    
    private String mTitle;
    
    private int mOvalHeight = 0;
    
    private int mOvalWidth = 0;
    
    public BlueRingProgressView(Context context)
    {
        this(context, null);
    }
    
    public BlueRingProgressView(Context context, AttributeSet attrs)
    {
        // Defaults are an opaque blue progress arc and an opaque grey background circle, given as
        // ARGB ints.
        this(context, attrs, 0,  0xff0fc3eb,  0xffb5b5b5);
        
    }
    
    public BlueRingProgressView(Context context, AttributeSet attrs, int defStyle, int color, int color2)
    {
        super(context, attrs, defStyle);
       
        mProgressColor = color;
        
        mCircleColor = color2;
        
        // Colours must be assigned before initialize runs, since it copies them into the paints.
        initialize();
        
        
    }
    
    /**
     * Baseline for drawText is the view's vertical centre pushed down by a third of the text's
     * bounds height. A 30 px tall string in a 200 px high view gets baseline 100 + 10 = 110. The
     * baseline is left unchanged when the text is empty.
     */
    private void calcTextCenterY()
    {
        if (!TextUtils.isEmpty(mText))
        {
            Rect rect = new Rect();
            
            mTextPaint.getTextBounds(mText, 0, mText.length(), rect);
            
            mTextCenterY = getHeight() / 2.0f + rect.height() / 3.0f;
        }
    }
    
    /**
     * Starts at 25 dp and shrinks one pixel at a time until the text fits the view width minus
     * four circle stroke widths, stopping at about 5 dp. The final check lifts any undershoot back
     * to the 5 dp floor. Before layout getWidth() is 0, so the text drops to the minimum until
     * onLayout recomputes it.
     */
    private void calcTextFontSize()
    {
        if (!TextUtils.isEmpty(mText))
        {
          
            mTextPaint.setTextSize(MAX_FONT_SIZE * mDensity);
            
            float textWidth = getWidth() - mCirclePaint.getStrokeWidth() * 4;
            while (mTextPaint.measureText(mText) > textWidth)
            {
                float textSize = mTextPaint.getTextSize();
                mTextPaint.setTextSize(-- textSize);
                if (textSize <= MIN_FONT_SIZE * mDensity)
                {
                    break;
                }
            }
            
            if (mTextPaint.getTextSize() < MIN_FONT_SIZE * mDensity)
                mTextPaint.setTextSize(MIN_FONT_SIZE * mDensity);
        }

    }
    
    private void calcTextProperty()
    {
        calcTextFontSize();

        calcTextCenterY();
    }
    
    private void drawProgress(Canvas canvas)
    {
        // Insetting by half the stroke keeps the whole stroke inside the bounds. A set oval size
        // is centred in the view: with view width 200, oval width 100 and density 2, left = 2.4 +
        // 50 = 52.4.
        float halfStroke = mCirclePaint.getStrokeWidth() / 2.0f;
        RectF rect = new RectF(halfStroke + (this.getWidth() - mOvalWidth) / 2, halfStroke + (this.getHeight() - mOvalHeight) / 2, (this.getWidth() + mOvalWidth) / 2 - halfStroke, (this.getHeight() + mOvalHeight) / 2 - halfStroke);
        // With no oval size set (both zero), the ring fills the whole view instead.
        if (0 == mOvalWidth && 0 == mOvalHeight)
            rect = new RectF(halfStroke, halfStroke, this.getWidth() - halfStroke, this.getHeight() - halfStroke);
        
        canvas.drawArc(rect, 0, 360, false, mCirclePaint);//画背景线
        
        float start = 0;
        float end = 0;
               
        // drawArc angles run clockwise from three o'clock, and the second value is a sweep, not an
        // end angle.
        switch (mType)
        {
        case Progress:
            
            // Progress 25 gives start 90 degrees (six o'clock) with a constant 45-degree sweep, so
            // the animation turns the short arc once around every 100 steps.
            start = 360.0f * (mProgress / 100.0f);
            end = 45f;
            break;
        
        case PullToRefreshLeft:
            // The start moves counter-clockwise by up to 180 degrees while the sweep grows to a
            // full circle; progress 50 gives start 180 and sweep 180.
            start = 270 + -mProgress / 100.0f * 180.0f;
            end = 360.0f * (mProgress / 100.0f);
            
            break;
        
        case PullToRefreshUp:
            start = 270 + -mProgress / 100.0f * 180.0f;
            end = 360.0f * (mProgress / 100.0f);
            
            break;
        
        case PullToRefreshRight:
            // Same growth, but from 180 degrees, so progress 50 starts at 90.
            start = 180 + -mProgress / 100.0f * 180.0f;
            end = 360.0f * (mProgress / 100.0f);
            
            break;
        
        case PullToRefreshDown:
            // Starts from 90 degrees; progress 50 gives start 0 and sweep 180.
            start = 90 + (-mProgress / 100.0f) * 180.0f;
            end = 360.0f * (mProgress / 100.0f);
            
            break;
        
        default:
            start = 360.0f * (mProgress / 100.0f);
            end = 45f;
            break;
        }
        canvas.drawArc(rect, start, end, false, mProgressPaint);
    }
    
    private void initialize()
    {
        mType = ProgressType.Progress;
        
        // Density turns the dp stroke widths and font sizes into pixels.
        mDensity = getContext().getResources().getDisplayMetrics().density;
        
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.STROKE);//设置只是空心
        mCirclePaint.setColor(mCircleColor);
        
        mCirclePaint.setStrokeWidth(mDensity * STROKE_WIDTH);
        
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(mProgressColor);
        mProgressPaint.setStrokeWidth(mDensity * STROKE_WIDTH2);
        
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Text starts fully transparent; onDraw sets its real alpha on every frame.
        mTextPaint.setColor(Color.argb(0, 255, 255, 255));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(MAX_FONT_SIZE * mDensity);
        
        // The animation begins at once, so a new view keeps cycling until stop is called.
        start();
    }
    
    public String getText()
    {
        return mText;
    }
    
    public String getTitle()
    {
        return mTitle;
    }
    
    public ProgressType getType()
    {
        return mType;
    }
    
    public boolean isInAnimation()
    {
        return mInAnimation;
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        drawProgress(canvas);
        
        if (!TextUtils.isEmpty(mText))
        {
            // Text alpha follows progress (progress 50 gives alpha 127). While animating it is
            // forced opaque, so the text does not pulse with the cycling value.
            mTextPaint.setColor(Color.argb(255*mProgress/100,255,255,255));
            if(this.mInAnimation){
            	mTextPaint.setColor(Color.argb(255,255,255,255));
            }
            canvas.drawText(mText, getWidth() / 2.0f, mTextCenterY, mTextPaint);
            
        }
        
        // The title is drawn through a throwaway LinearLayout holding a centred text view of at
        // most three lines. The layout is measured to this view's width in both dimensions and
        // drawn onto this canvas, and it is rebuilt on every frame.
        if (!TextUtils.isEmpty(mTitle))
        {
        	LinearLayout linearLayout = new LinearLayout(this.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(params);
        	TextViewMultilineEllipse textviewDescr = new TextViewMultilineEllipse(linearLayout.getContext());
        	textviewDescr.setVisibility(View.VISIBLE);
        	textviewDescr.setText(mTitle);
        	textviewDescr.setSingleLine(false);
        	textviewDescr.setMaxLines(3);
        	textviewDescr.setTextSize(14f);
        	textviewDescr.setGravity(Gravity.CENTER_HORIZONTAL);
        	textviewDescr.setPadding(0, 5, 0, 0);
            // Title alpha follows progress even while animating, unlike the centre text.
            textviewDescr.setTextColor(Color.argb(255*mProgress/100,255,255,255));            
            LinearLayout.LayoutParams textparams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
        	textviewDescr.setLayoutParams(textparams);
        	linearLayout.addView(textviewDescr);
        	
        	// Moves drawing down to the lower edge of the oval (view centre plus half the oval
        	// height), so the title sits below the ring.
        	canvas.translate(0, (getHeight() + mOvalHeight) / 2);
        	int width = this.getWidth();
        	int height = this.getWidth();        	
        	linearLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        	linearLayout.layout(0, 0, width, height);
        	linearLayout.draw(canvas);
        }
        
        // Schedules the next frame and advances progress modulo 100. Progress therefore cycles
        // 0..99 and overrides any value passed to setProgress.
        if (mInAnimation)
        {
            postInvalidateDelayed(mAnimationDuration);
               
            ++mProgress;
            
            mProgress %= 100;
        }
        
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        
        // Text size and baseline depend on the final view size, so they are recomputed after every
        // layout.
        calcTextProperty();
    }
    
    public void setCirclePaintColor(int color)
    {
        mCirclePaint.setColor(color);
    }
    
    /**
     * Takes effect on the next draw; no invalidate is issued here.
     */
    public void setOvalSize(int w, int h)
    {
    	mOvalWidth = w;
        mOvalHeight = h;
    }
    
    /**
     * Values outside 0..100 throw IllegalArgumentException. While animating, the stored value is
     * replaced on the next frame.
     */
    public void setProgress(int progress)
    {
        if (progress < 0 || progress > 100)
        {
            throw new IllegalArgumentException("progress should be between 0 and 100");
        }
        mProgress = progress;
        invalidate();
    }
    
    public void setProgressPaintColor(int color)
    {
        mProgressPaint.setColor(color);
    }
    
    /**
     * Widths are in dp and scaled by density. The text size, which depends on the circle stroke,
     * is only recomputed on the next layout, setText or setTypeface.
     */
    public void setStrokeWidth(float circleWidth, float progressWidth)
    {
        mCirclePaint.setStrokeWidth(mDensity * circleWidth);
        
        mProgressPaint.setStrokeWidth(mDensity * progressWidth);
    }
    
    public void setText(String text)
    {
        mText = text;
        
        calcTextProperty();
        
        invalidate();
    }
    
    public void setTitle(String title)
    {
        mTitle = title;
    }
    
    public void setType(ProgressType type)
    {
        mType = type;
    }
    
    public void setTypeface(Typeface typeface)
    { 
        mTextPaint.setTypeface(typeface);
        
        calcTextProperty();
        
        invalidate();
    }
    
    /**
     * One full cycle of 100 steps over 1000 ms.
     */
    public void start()
    {
        start(1000);
    }
    
    public void start(long duration)
    {
        mInAnimation = true;
                
        // Splits the duration across 100 progress steps, so 1000 ms gives 10 ms per frame. Integer
        // division makes any duration under 100 ms a zero delay.
        mAnimationDuration = duration / 100;
        
        postInvalidateDelayed(mAnimationDuration);
    }
    
    /**
     * Clearing the flag stops onDraw from reposting; progress is left wherever the animation
     * stopped.
     */
    public void stop()
    {
        mInAnimation = false;
        
        mAnimationDuration = 0;
        
        invalidate();
    }

}
