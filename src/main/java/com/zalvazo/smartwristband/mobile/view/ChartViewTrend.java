/*
 * Draws a bar chart of one series, or of two stacked series, with one ChartTrend object per bar at
 * evenly spaced x positions and a horizontal baseline drawn on top. setData stores the arrays in
 * fields that onDraw reads, so setData must run before the first draw. All sizes come from the
 * default display rather than from the view's measured bounds.
 */
package com.zalvazo.smartwristband.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.zalvazo.smartwristband.bitmapCache.DisplayUtil;

public class ChartViewTrend extends View{
	private float[] dataScreen;
	private float[] dataScreen1;
	private Paint paint;
	private int width;
	private int height;
	private ChartTrend chart;
	private String[] dataDate;
	private float dispaly;
	private Context mContext;
	public ChartViewTrend(Context context ) {
		
		super(context );
		final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		dispaly = DisplayUtil.display(context);
		mContext=context;
		margin=0;
		paint = new Paint();
		paint.setAntiAlias(true);

	}
	
	public void setData(float[] dataScreen,float[] dataScreen1,String[] dataDate){
		this.dataScreen = dataScreen;
		this.dataScreen1 = dataScreen1;
		this.dataDate=dataDate;
	}
	public void setData(float[] dataScreen,String[] dataDate){
		this.dataScreen = dataScreen;
		this.dataScreen1 = null;
		this.dataDate=dataDate;
	}
	/**
	 * Starts from zero, so an empty or all-negative array yields 0.
	 */
	public float getMax(float[] dataScreen){
		float f = 0;
		for(int i=0;i < dataScreen.length;i++){
			if(dataScreen[i] > f){
				f = dataScreen[i];
			}
		}
		return f;
	}
	private int margin;
	public void drawChart(Canvas canvas) {
		//每一份的大小。
		float z = (width - dispaly * 40) / (dataScreen.length*2+1);
		paint.setColor(0xffaee1f1);
		
		//起始位置。
		float sX = 10 ;
		for (int i = 0; i < dataScreen.length; i++) {
			chart = new ChartTrend(mContext);
			chart.setStandard(100);
			chart.setTotal_y(height/10f*3f);
			// The first bar sits one slot after the start; each later one is two slots after the
			// previous bar's x, as read back at the end of the loop.
			if (i == 0) {
				chart.setX(sX + z);
			}else{
				chart.setX(2*z + sX + margin);
			}
			// With seven values every bar gets a label; any other count labels only even indexes.
			if (dataScreen.length == 7) {
				chart.setIsDate(true);
				chart.setText(dataDate[i]);
			}else{
				chart.setIsDate(false);
				if(i % 2 == 0){
					chart.setText(dataDate[i]);
				}else {
					chart.setText("");
				}
			}
			
			chart.setW(z);
			// Stacked mode scales against the sum of both maxima, draws the combined height in the
			// light color, then draws the second series' share in the darker color; dataScreen1
			// and dataDate need at least as many entries as dataScreen.
			if((dataScreen1 != null)){
				chart.setIsDate(false);
				chart.setMaxMum(getMax(dataScreen) + getMax(dataScreen1));
				chart.setH(dataScreen1[i] + dataScreen[i]);
				chart.setColor(0xffaee1f1);
				chart.drawSelf(canvas, paint);
				if(dataScreen1.length == 7){
					chart.setColor(0xffffff);
					chart.setIsSleep(dataScreen1[i],dataScreen[i]);
				}
				chart.setColor(0xff609bce);
				chart.setH(dataScreen1[i]);
				chart.drawSelf(canvas, paint);
			}else {
				chart.setMaxMum(getMax(dataScreen));
				// Values under 100, the standard set above, get the orange color.
				if(dataScreen[i] < 100){
					chart.setColor(0xfffeb236);
				}else {
					chart.setColor(0xffaee1f1);
				}
				chart.setH(dataScreen[i]);
				chart.drawSelf(canvas, paint);
			}
			margin = 0;
			sX = chart.getX();
			
		}

	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(0x80);
		drawChart(canvas);
		drawLine(canvas);
		
	}
	
	public void drawLine(Canvas canvas){
		paint.setStrokeWidth(2);
		canvas.drawLine(10 * dispaly, height/10*3, width - 30 * dispaly, height/10*3, paint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
