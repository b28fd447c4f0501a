/*
 * Draws a sleep chart across the full screen width, one bar per entry of the data array. Values 0,
 * 1 and 2 select awake, light and deep states through Chart's colours, and 4 marks a missing
 * sample. onDraw resets the label-spacing state, then draws the axis line, the legend, the bars
 * and the first and last time labels. Time labels also mark where runs of missing samples begin or
 * end, kept more than minDistance bars apart. Both setData and setTime must be given arrays before
 * drawing, with the times at least as long as the data.
 */
package com.zalvazo.smartwristband.mobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zalvazo.smartwristband.bitmapCache.DisplayUtil;
import com.zalvazo.smartwristband.mobile.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChartView extends View{
	private float[] dataScreen;
	private String[] dataTime = null;
    private Paint paint;
    private static final int DISTANCE = 340;
    /**
     * Matches five characters: any character, a word character, a colon, any character and a word
     * character, as in an hh:mm time.
     */
    private Pattern pattern = Pattern.compile(".\\w:.\\w");//时间匹配的
 // 绘图参数
    private float displayPx;//标准分辨率下单位像素和实际点分辨率下的像素的转化比率
    private int width;//屏幕的宽度
    private int height;//屏幕的高度
    private int width_sum;//减去两边空白后的图表的宽度
    private Context mContext;
    private Chart chart;
    public ChartView(Context context, AttributeSet attrs) { 
    	super(context, attrs);
    	mContext = context;
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        displayPx = DisplayUtil.display(context);
		// Bars are sized from the physical display width, not from this view's measured width.
		width = display.getWidth();
        height = display.getHeight();        
        // Leaves 20 px on each side; drawChart starts the first bar at x = 20.
        width_sum = width - 40; 
        
    	paint = new Paint(); // 建立画笔
    	paint.setAntiAlias(true); // 设置消除锯齿
    } 
    public void setData(float[] data){
    	dataScreen = data;
    }
    public void setTime(String[] data){
    	dataTime = data;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event){	
		return super.onTouchEvent(event);
	}
    /**
     * Draws the launcher icon centred on x + 30 with its top at y; the bitmap is decoded again on
     * every call.
     */
    public void drawUp(Canvas canvas,int x,int y){
    	Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
    	canvas.drawBitmap(b, x+30-b.getWidth()/2, y,paint);    	
    }   
    
    public int getIndexSum(int[] num_index){
    	int sum = 0;
    	for(int i =0;i <num_index.length;i++){
    		sum +=num_index[i];
    	}
    	return sum;
    }
    
    /**
     * Index of the last bar given a time label; onDraw sets -1 to mean none yet.
     */
    private int preDrawPosition;
    
	public void drawChart(Canvas canvas){
		paint.setColor(Color.rgb(0xED, 0xE8, 0xDF));
		float offset_x = 20;//x轴上画的起点距离原点的位置
		if(null != dataScreen){ 
	        // A 1080 px display gives width_sum 1040; 520 samples then give 2 px bars and
	        // minDistance 10, so labels must be more than 10 bars apart.
	        float chart_w = (float) width_sum/dataScreen.length;//每个Rect的宽度等于减去两边空白后的图表的宽度除以数组长度	        
	        int minDistance = (int) (offset_x/chart_w);
	        for(int i = 0;i < dataScreen.length;i++){ 	        	
	        	// A new Chart is made for each sample; the field ends up holding the last one.
	        	chart = new Chart(mContext);
	        	chart.SetTotal_y(250*displayPx);
	        	chart.setW(chart_w);
	        	chart.setH(dataScreen[i]);
	        	if(i==0){
	        		chart.setX(offset_x);
	        	}else{
	        		chart.setX(i*chart_w+offset_x);
	        	}
	        	// A 4 followed by two more 4s is drawn as a transparent gap. If the previous
	        	// sample was real, a gap starts here, so the previous sample's time is labelled
	        	// when it is far enough from the last label.
	        	if(dataScreen[i] == 4){//如果表示空数据
	        		if(i<(dataScreen.length-2)){
	        			if(dataScreen[i+1] == 4 && dataScreen[i+2] == 4){
	        				chart.setIndex(dataScreen[i]);// 设置绘制图形位置(r, c)
		        			if(i>0 && dataScreen[i-1] != 4){
		        				if((i-1) - preDrawPosition > minDistance || (i-1) - preDrawPosition < 0){
		        					chart.setDrawTime(true, getDateTime(dataTime[i-1]));
									preDrawPosition = i-1; 
		        				}
		        			}
	        			}else{
	        				// Shorter runs of missing samples take the previous sample's state, so
	        				// tiny gaps do not show. At position 0 the value is used as is.
	        				if(i>0){//i不为零的时候
	        					chart.setIndex(dataScreen[i-1]);// 设置绘制图形位置(r, c)
	        				}else{
	        					chart.setIndex(dataScreen[i]);// 设置绘制图形位置(r, c)
	        				}
	        			}
	        		}        		
	        	}else{
	        		chart.setIndex(dataScreen[i]);// 设置绘制图形位置(r, c)
	    			// A real sample after two missing ones ends a gap. Its time is labelled only
	    			// if spacing allows and the sample minDistance back is also missing, or i is
	    			// within minDistance of the start.
	    			if(i>2 && dataScreen[i-1] == 4 && dataScreen[i-2] == 4){
	    				if(!(i>minDistance && dataScreen[i-minDistance] != 4)){//前minDistance处的点也须为空数据
	    					if((i - preDrawPosition > minDistance || i - preDrawPosition < 0)){
	    	    				chart.setDrawTime(true,getDateTime(dataTime[i]));
	    	    				preDrawPosition = i;
	    	    			}   					
	    				}	    				
	        		}
	        	} 
	        	chart.drawSelf(canvas, paint); // 绘制矩形	      
	        }
	        chart.getX(); 
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) { // 重写onDraw()方法
		// Reset on every draw so label spacing does not carry over from the previous frame.
		preDrawPosition = -1;
		drawLine(canvas);
		drawLegend(canvas);
		drawChart(canvas);
		drawTitle(canvas);
	}
	private void drawLine(Canvas canvas){
		paint.setStrokeWidth(2 * displayPx);
		paint.setColor(Color.GRAY);
		// The axis line at 150 dp sits just below the bars' common bottom at 149 dp, with 10 px
		// margins.
		canvas.drawLine(10, 150 * displayPx, width - 10,150 * displayPx, paint);
	}
	private void drawTitle(Canvas canvas){
		paint.setColor(Color.GRAY);
        paint.setTextSize(10 * displayPx);
		canvas.save();
    	canvas.translate(16, 180 * displayPx);    	
    	canvas.rotate(-65);
		// Needs a non-empty time array; the first and last times frame the chart at its left and
		// right ends.
		canvas.drawText(getDateTime(dataTime[0]), 0, 0, paint);
		canvas.restore();
		canvas.save();
    	canvas.translate(width - 30, 180 * displayPx);    	
    	canvas.rotate(-65);
		canvas.drawText(getDateTime(dataTime[dataTime.length-1]), 0, 0, paint);
		canvas.restore();
	}
	private void drawLegend(Canvas canvas){
        paint.setTextSize(DisplayUtil.sp2px(getContext(),16));
		paint.setStrokeWidth(5);
        paint.setColor(Color.GRAY);
        // The labels read deep sleep, light sleep and awake. The swatch left of each uses that
        // state's bar colour, on a row at 195 dp (half of 340 plus 25).
        canvas.drawText("深睡眠", 30 * displayPx, 340*displayPx/2+25*displayPx, paint);
        canvas.drawText("浅睡眠", 120 * displayPx, 340*displayPx/2+25*displayPx, paint);
        canvas.drawText("唤醒", 220 * displayPx, 340*displayPx/2+25*DisplayUtil.display(getContext()), paint);
        
        paint.setColor(0xFF609BCE);
        canvas.drawRect(10f*displayPx, 340*displayPx/2+13*displayPx, 25f*displayPx, 340*displayPx/2+28*displayPx, paint);
        
        paint.setColor(0xFFAEE1F1);
        canvas.drawRect(100f*displayPx, 340*displayPx/2+13*displayPx, 115f*displayPx, 340*displayPx/2+28*displayPx, paint);

        paint.setColor(0xFFFEB236);
        canvas.drawRect(200f*displayPx, 340*displayPx/2+13*displayPx, 215f*displayPx, 340*displayPx/2+28*displayPx, paint);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	/**
	 * Returns the first match of the time pattern, such as "07:30" from a value containing it, or
	 * an empty string for null or when nothing matches.
	 */
	public String getDateTime(String value){
		String str = "";
		if(value == null){
			return str;
		}
		Matcher matcher = pattern.matcher(value);
		if(matcher.find()){ 
			str = matcher.group().toString(); 
		}
		return str;
	} 
}
