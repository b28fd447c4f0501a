/*
 * Represents one bar of the sleep chart that ChartView draws. drawSelf fills a rectangle from a
 * top edge chosen by the state index down to a fixed bottom at 149 dp, and can add a slanted time
 * label below it. ChartView creates one per data point, sets width, x, index and an optional
 * label, then calls drawSelf with a shared Paint whose colour and text size this class overwrites.
 */
package com.zalvazo.smartwristband.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zalvazo.smartwristband.bitmapCache.DisplayUtil;

public class Chart
{
    private int color;//颜色
    private float displayPx;
    private double h;//y轴上Rect要画的高度的
    private float w;//Rect的宽度
    private float x;//x轴上起点
    /**
     * Default baseline, replaced through SetTotal_y.
     */
    private float total_y = 307;//原点终点y的坐标 
    private boolean drawTime = false;
    private String showTimeStr = null;
    private Context context;
    private float index;
    public Chart(Context context){
    	this.context = context;
    	displayPx = DisplayUtil.display(context);
    }
    public float getX()
    {
        return x;
    }
    
    public void setColor(int color)
    {
        this.color = color;
    }
    
    public int  getColor()
    {
        return color;
    }
    
    public void setW(float w)
    {
        this.w = w;
    }
    
    public void setIndex(float index)
    {
        this.index = index;
    }
    
    public void SetTotal_y(float togal)
    {
        this.total_y = togal;  
    }
    
    public void setX(float x)
    {
        this.x = x;
    }
    
    public double getH()
    {
        return h;
    }
    
    public void setDrawTime(boolean drawTime,String showTime)
    {
    	this.drawTime = drawTime;
    	this.showTimeStr = showTime;
    }
    
    /**
     * Stores total_y minus (1 + h) times 100 dp; total_y 500, density 2 and h 1 give 100. drawSelf
     * uses it only when index is not 0, 1, 2 or 4.
     */
    public void setH(double h)
    {
        this.h = total_y - (1+h)*100*DisplayUtil.display(this.context);
    }
    /**
     * Draws the title slanted at -65 degrees, (9 + index) dp across and 195 dp down; save and
     * restore keep the transform from affecting later drawing.
     */
    public void drawTitle(Canvas canvas,Paint paint,float index,String title){
    	paint.setTextSize(14 * displayPx);
    	canvas.save();
    	canvas.translate((9+index)*displayPx, 195*displayPx);    
    	canvas.rotate(-65);
    	canvas.drawText(title, 10, -20, paint);
    	canvas.restore();
    }
    
    public void drawSelf(Canvas canvas, Paint paint){
        float right_x = this.x + w;//根据x的坐标和Rect的宽度此方法用来求出所绘Rect右边的x的坐标
        float Top_y = (float) h;//要画的Rect的高度（y）
        // Index picks colour and top edge using the same colours as ChartView's legend. Index 2
        // (deep sleep) reaches the top, 1 (light sleep) starts at 50 dp and 0 (awake) at 100 dp.
        // Index 4 is painted fully transparent.
        if(index == 0){
        	paint.setColor(0xFFFEB236);
        	Top_y = 100*displayPx;
        }else if(index == 1){
        	paint.setColor(0xFFAEE1F1);
        	Top_y = 50*displayPx;
        }else if(index == 2){
        	paint.setColor(0xFF609BCE);
        	Top_y = 0*displayPx;
        }else if(index == 4){
        	paint.setColor(0x00000000);
        	Top_y =150*displayPx;
        }
        canvas.drawRect(x, Top_y, right_x, 149 * DisplayUtil.display(context), paint);//绘图
        
        /* 绘图的时候根据Paint和函数Canvas的drawRect方便用来绘制。
        *  drawRect());方法共4个参数，前两个参数表示绘制图形的左上角坐标,
        *  后两个参数表示图形右下角坐标。
        *  */
        if(drawTime){
        	paint.setColor(Color.GRAY);
        	paint.setTextSize(10*displayPx);
        	canvas.save();
        	// Shifts the label 10 px left of the bar, except near the left edge where x is under
        	// 10.
        	float x1 = x>=10?x - 10:x;
        	canvas.translate(x1, 180*DisplayUtil.display(context));
        	// Save and restore keep the rotation from leaking into the bars drawn after this one.
        	canvas.rotate(-65);
        	canvas.drawText(showTimeStr, 0, 0, paint);
        	canvas.restore();
        }
    } 
}
