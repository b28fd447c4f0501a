/*
 * Draws one bar of a trend chart, its height scaled from a value against a maximum, with a value
 * label, a light-sleep percentage label and a date label under the bar. Callers fill in the fields
 * through the setters before calling drawSelf. The shared Paint's colour and text size are
 * overwritten.
 */
package com.zalvazo.smartwristband.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zalvazo.smartwristband.bitmapCache.DisplayUtil;

public class ChartTrend
{
	private float deep;//y轴上Rect要画的高度的
    private float light;//y轴上Rect要画的高度的
	private float h;//y轴上Rect要画的高度的
    private float w = 40;//Rect的宽度
    private float x;//x轴上起点
	private float total_y;//原点终点y的坐标 
    private boolean isDate;//
    private float standard;//标准步数或标准睡眠时间
    private float maxNum;//最大步数或最大睡眠时间
    private String date_title;//标题
    private float index;
    private int color;//颜色
    private String text_index;
    private Context context;
    
    public ChartTrend(Context context){
    	this.context = context;
    }
    public void setIsSleep(float light,float deep){
    	this.light = light;
    	this.deep = deep;
    }
    public void setText_index(String text_index){
    	this.text_index = text_index;
    }
    public void setIndex(float index)
    {
        this.index = index;
    }
    public void setMaxMum(float maxMum)
    {
        this.maxNum = maxMum;
    }
    public void setTotal_y(float total_y)
    {
        this.total_y = total_y;
    }
    public void setColor(int color)
    {
        this.color = color;
    }    
    public float getX()
    {
        return x;
    }    
    public void setIsDate(boolean isDate)
    {
        this.isDate = isDate;
    }
    public void setText(String text_title){ 
    	this.date_title = text_title;
    	
    } 
    public void setW(float w)
    {
        this.w = w;
    }
    public void setX(float x)
    {
        this.x = x;
    }  
    public void setStandard(int standard){    	
    	this.standard = standard;
    }
    public void setH(float h)
    {
        this.h = h;
    }
    
    
    public void drawSelf(Canvas canvas, Paint paint){
    	float displayPx = DisplayUtil.display(context);
    	paint.setColor(this.color);
    	// Usable bar height keeps 25 dp clear at the top; total_y 300 at density 2 gives 250.
    	float total = total_y-DisplayUtil.display(context)*25;    	
    	String text_h = "";
    	// The label is h truncated to one decimal, so 7.36 becomes 73 and then 7.3; zero or
    	// negative values get no label.
    	if(h >0){
    		text_h = text_h+((int) (h*10)/10.0);
    	}    	
    	
    	float total_h;
    	// When the maximum is below the standard, bars are halved so they fill at most half the
    	// height. With total_y 300, total 250, maxNum 10 and h 5 the top is 175, or 237.5 when the
    	// standard is above 10.
    	if(maxNum < standard){
    		total_h = total_y-h*total/maxNum/2;
    	}else{
    		total_h = total_y- h*total/maxNum;
    	}
    	canvas.drawRect(x, total_h, x+w, total_y, paint);//绘图
    	if(isDate){    		
    		paint.setTextSize(12  * displayPx);
    		canvas.drawText(text_h, x-index/2, total_h- 5*displayPx, paint);
    	}
    	
    	// For sleep data, labels the light share of total sleep, e.g. light 3 and deep 1 give 75%.
    	// The label sits at the height of light plus half of deep, on half the bar scale.
    	if(deep > 0){
    		paint.setColor(0xFFAEE1F1);
    		if(maxNum < standard){
        		total_h = total_y-(light+deep /2)*total/maxNum/2/2;
        	}else{
        		total_h = total_y- (light+deep/2)*total/maxNum/2;
        	}
        	canvas.drawText(""+(int)(light/(deep+light)*100)+"%", x-index/2, total_h- 5*displayPx, paint);
    	}
    	float x =0;
        // Date bars shift their label 2 dp left; other bars also shift it left by index.
        if(isDate){
        	x = this.x-2*displayPx;
        }else{
        	x = this.x-index-2*displayPx;
        }
        paint.setColor(Color.GRAY);
        paint.setTextSize(12 * displayPx);
        canvas.drawText(date_title, x, total_y+12*displayPx, paint);    	
    	
    }
	
}
