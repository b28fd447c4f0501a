/*
 * Draws a circular progress indicator made of a thick background circle, a thin ring over it, and
 * a progress arc that starts at the top and sweeps clockwise by mProgress degrees. Colors and
 * stroke widths come from styled attributes with built-in defaults and are copied into three
 * Paints at construction. onSizeChanged centers the drawing and sizes the square arc bounds, which
 * onDraw uses after moving the origin to that center. setProgress and the handler change mProgress
 * and request a redraw.
 */
package com.zalvazo.smartwristband.mobile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.zalvazo.smartwristband.mobile.R;

public class TasksCompletedView extends View {

	// 画实心圆的画笔
	private Paint mCirclePaint;
	// 画圆环的画笔
	private Paint mRingPaint;
	// 画进度弧的画笔
	private Paint mRatePaint;
	// 圆形颜色
	private int mCircleColor;
	// 环形颜色
	private int mRingColor;
	// 率形颜色
	private int mRateColor;

	// 位置
	private RectF mProgressRectf;

	// 目标进度
	private int mGoalProgress;
	
	// 当前进度
	private int mProgress;
	// 画笔大小
	private float mCircleBarStroke;
	private float mRingBarStroke;
	private float mRateBarStroke;
	
	/**
	 * Pixel sizes of 100dp by 250dp, converted with the screen density and used only when the
	 * measure spec is UNSPECIFIED.
	 */
	private  float mDefaultWidth;
	private  float mDefaultHeight;
	
	private int defaultCircleColor;
	private int defaultRingColor;
	private int defaultRateColor;
	
	/**
	 * Set in updateDimensions; onDraw translates the canvas here, so mProgressRectf can be
	 * centered on the origin.
	 */
	private  float mXCenter;
	
	private  float mYCenter;
	
	private static final float WIDHT_SCALE = 100.0f;
	private static final float HEIGHT_SCALE = 250.0f;
	/*
	 * 
	 * 进度刷新的handler
	 */
	private Handler mProgressHandler = new Handler() {
		
		// Each message adds one degree, redraws and posts the next message after 3 ms, so a sweep
		// to 90 takes about 90 steps. The chain ends once progress passes 360 or the goal, because
		// no further message is posted then.
		@Override
		public void handleMessage(Message msg) {
			// 刷新
			if (mProgress > 360 || mProgress > mGoalProgress) {
				mProgress = 360;
			} else {
				mProgress++;
				invalidate();
				mProgressHandler.sendEmptyMessageDelayed(0, 3);
			}
			
		}
	};

	public TasksCompletedView(Context context) {
		super(context);
		initAttrs(context, null);
		initVariable();
	}

	public TasksCompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		initVariable();
	}

	public TasksCompletedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
		initVariable();
	}

	// 初始化自定義屬性
	private void initAttrs(Context context, AttributeSet attrs) {
		// With null attrs, as from the one-argument constructor, each lookup below falls back to
		// its default.
		TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.TasksCompletedView, 0, 0);
		defaultCircleColor = Color.parseColor("#FFE5E6DC");
		defaultRingColor = Color.parseColor("#FFCAC7BB"); 
		defaultRateColor = Color.parseColor("#FFFF3B21");
		try {
			mCircleColor = typeArray.getColor(
					R.styleable.TasksCompletedView_circleColor, defaultCircleColor);
			mRingColor = typeArray.getColor(
					R.styleable.TasksCompletedView_ringColor, defaultRingColor);
			mRateColor = typeArray.getColor(
					R.styleable.TasksCompletedView_rateColor, defaultRateColor);
			// Stroke widths are read as plain integers in pixels and are not scaled by density.
			// The defaults are 28 for the circle and 2 for the ring and arc.
			mCircleBarStroke = typeArray
					.getInteger(
							R.styleable.TasksCompletedView_circleBarStroke,
							28);
			mRingBarStroke = typeArray
					.getInteger(
							R.styleable.TasksCompletedView_ringBarStroke,
							2);
			mRateBarStroke = typeArray
					.getInteger(
							R.styleable.TasksCompletedView_rateBarStroke,
							2);

		} finally {
			// Recycling in finally releases the array even if a lookup throws.
			typeArray.recycle();
		}
		mDefaultHeight  = HEIGHT_SCALE * context.getResources().getDisplayMetrics().density;
		mDefaultWidth  = WIDHT_SCALE * context.getResources().getDisplayMetrics().density;
	}

	// 初始参数变量
	private void initVariable() {
		mProgress = 0;
		mGoalProgress = 0;
		mCirclePaint = new Paint();
		mCirclePaint.setColor(mCircleColor);
		mCirclePaint.setAntiAlias(true);
		mCirclePaint.setStyle(Paint.Style.STROKE);
		mCirclePaint.setStrokeWidth(mCircleBarStroke);

		mRingPaint = new Paint();
		mRingPaint.setColor(mRingColor);
		mRingPaint.setAntiAlias(true);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(mRingBarStroke);

		mRatePaint = new Paint();
		mRatePaint.setColor(mRateColor);
		mRatePaint.setAntiAlias(true);
		mRatePaint.setStyle(Paint.Style.STROKE);
		mRatePaint.setStrokeWidth(mRateBarStroke);
		
		mProgressRectf = new RectF();

	}

	/*
	 * 更新进度条的颜色
	 */
	public void setRingColor(String color) {
		// parseColor throws on an unrecognized string. There is no invalidate here, so the new
		// color appears on the next redraw.
		mRingColor = Color.parseColor(color);
		mRingPaint.setColor(mRingColor);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// 原点移到中心
		canvas.translate(mXCenter, mYCenter);

		// A 360-degree sweep gives a full circle. The circle and the ring share one rect, so the
		// thin ring runs along the middle of the thick stroke.
		canvas.drawArc(mProgressRectf, 360, 360, false, mCirclePaint);
		
		canvas.drawArc(mProgressRectf, 360, 360, false, mRingPaint);
		
		// -90 is twelve o'clock, so a progress of 90 fills the top-right quarter.
		canvas.drawArc(mProgressRectf, -90, mProgress, false, mRatePaint);
		canvas.restore();
	}
	
	/*
	 * 
	 * 设置坐标系和绘制区域
	 */
	private void updateDimensions(int w, int h) {
		
		mXCenter = w /2.0f;
		mYCenter = h /2.0f;
		
		// Only vertical padding is subtracted. For example, w=300, h=400 and 10 padding on each
		// side give 280, so the radius is 140. Strokes are centered on that radius.
		int diameter = Math.min(w, h) - getPaddingTop() - getPaddingBottom();
		int radius = diameter / 2;
		
		mProgressRectf.set(-radius, -radius, radius, radius);
	}


	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// EXACTLY and AT_MOST both take the spec size.
		if (specMode == MeasureSpec.UNSPECIFIED) {
			result = (int) mDefaultWidth;
			
		} else {
			result = specSize;
		}
		return result;
	}
	
	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.UNSPECIFIED) {
			result = (int) mDefaultHeight;
		} else {
			result = specSize;
		}
		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width, height;
		width = measureWidth(widthMeasureSpec);
		height= measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateDimensions(w, h);
	}
	
	/**
	 * 
	 * 设置当前进度
	 */
	
	public void setProgress(int progress) {
		// The value is in degrees and is not clamped, and it is shown at once without the stepped
		// animation.
		mProgress = progress;

		invalidate();
	}

	
}
