/*
 * Lets the user dial a number on digit wheels and slides a marker image to one of three equal
 * columns of the screen depending on the value. show() binds the wheels, and init() then measures
 * the marker and places it at the centre of the first third. The two listeners share the
 * wheelScrolled flag. A value is therefore evaluated once when a drag ends, or at once for changes
 * made without scrolling. updateStatus reads the wheels, shows a toast and calls move, which
 * animates from the column recorded in currIndex.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalvazo.smartwristband.mobile.adapter.ArrayWheelAdapter;
import com.zalvazo.smartwristband.mobile.view.OnWheelChangedListener;
import com.zalvazo.smartwristband.mobile.view.OnWheelScrollListener;
import com.zalvazo.smartwristband.mobile.view.WheelView;

public class SportTargetFragment extends CustomFragment {
	/**
	 * Pixel gap that centres the marker inside one third of the screen; set by InitImageView and
	 * used by move.
	 */
	private int offset = 0;/** 动画图片偏移量 */
	/**
	 * Column 0, 1 or 2 the marker was last moved to; move starts its animation from this column.
	 */
	private int currIndex = 0;/** 当前页卡编号 */
	/**
	 * Width in pixels of the decoded marker bitmap.
	 */
	private int bmpW;/** 动画图片宽度 */
	private ImageView cursor;
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		view = inflater.inflate( R.layout.sport_target_layout, null );
		// show runs first because it assigns the wheel fields that updateStatus later reads; both
		// need the view inflated above.
		show();
		init();
		return view;
	}
	public void init(){
		iv_move = (ImageView)view.findViewById(R.id.iv_move);
		InitImageView();
	}
	public void show(){
		// Each label's digit equals its item index, so getCurrentItem yields the digit directly;
		// the first wheel offers 0 to 2 and is the only one not set cyclic.
		final String [] hundreds = {"0 ", "1 ", "2 "};
		final String [] unit = {"0 ", "1 ", "2 ", "3 ", "4 ", "5 ", "6 ", "7 ", "8 ", "9 "};
		
		StringBuilder sb = new StringBuilder();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		AlertDialog ad = builder.create();
		catalogWheel = (WheelView) view.findViewById(R.id.wheel);
		catalogWheel1 = (WheelView) view.findViewById(R.id.wheel1);
		catalogWheel2 = (WheelView) view.findViewById(R.id.wheel2);
		// The fourth wheel is the units digit of the four that updateStatus reads.
		catalogWheel3 = (WheelView) view.findViewById(R.id.wheel3);

		catalogWheel.addChangingListener(changedListener);
		catalogWheel.addScrollingListener(scrolledListener); 
		
		catalogWheel1.addChangingListener(changedListener);
		catalogWheel1.addScrollingListener(scrolledListener); 
		
		catalogWheel2.addChangingListener(changedListener);
		catalogWheel2.addScrollingListener(scrolledListener); 
		
		catalogWheel3.addChangingListener(changedListener);
		catalogWheel3.addScrollingListener(scrolledListener);
		catalogWheel.setVisibleItems(3); 
		catalogWheel1.setVisibleItems(3); 
		catalogWheel2.setVisibleItems(3); 
		catalogWheel3.setVisibleItems(3); 
		
		catalogWheel1.setCyclic(true);
		catalogWheel2.setCyclic(true);
		catalogWheel3.setCyclic(true);
		
		catalogWheel.setAdapter(new ArrayWheelAdapter<String>(hundreds)); 
		catalogWheel1.setAdapter(new ArrayWheelAdapter<String>(unit)); 
		catalogWheel2.setAdapter(new ArrayWheelAdapter<String>(unit)); 
		catalogWheel3.setAdapter(new ArrayWheelAdapter<String>(unit)); 
		
	}
	 private WheelView catalogWheel;
	 private WheelView catalogWheel1;
	 private WheelView catalogWheel2;
	 private WheelView catalogWheel3;
	 /**
	  * True while a drag is in progress; onChanged skips updates while it is set, and
	  * onScrollingFinished clears it before making its single update.
	  */
	 private boolean wheelScrolled = false;
	 OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		 
	        public void onScrollingStarted(WheelView wheel) {
	            wheelScrolled = true;
	        }
	        public void onScrollingFinished(WheelView wheel) {
	            wheelScrolled = false;
	            updateStatus();
	        }
	    };
	    private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
	        public void onChanged(WheelView wheel, int oldValue, int newValue) {
	            if (!wheelScrolled) {
	                updateStatus();
	            }
	        }
	    };
	 
	    private void updateStatus() { 	
	        // Joins the four indexes as decimal digits: items 1, 2, 3 and 4 give the string 1234 and
	        // the value 1234; items 0, 0, 0 and 7 give 0007, parsed as 7.
	        int index = Integer.parseInt(""+catalogWheel.getCurrentItem() + catalogWheel1.getCurrentItem() + catalogWheel2.getCurrentItem() + catalogWheel3.getCurrentItem());
	        // Exactly 500 or exactly 1000 fall through to the last branch and choose column 0.
	        if (index>1000) {
	        	Toast.makeText(getActivity(), "结果为" + index +"----------"+2, Toast.LENGTH_LONG).show();
	        	move(2);
	        } else if (index > 500 && index < 1000) {
	        	Toast.makeText(getActivity(), "结果为" + index +"----------"+1, Toast.LENGTH_LONG).show();
	        	move(1);
	        }  else {
	        	Toast.makeText(getActivity(), "结果为" + index +"----------"+0, Toast.LENGTH_LONG).show();
	        	move(0);
	        }
	    } 
	    private ImageView iv_move;
	    private void InitImageView() {
	    	cursor = (ImageView) view.findViewById(R.id.iv_move);
	    	bmpW = BitmapFactory.decodeResource(getResources(),R.drawable.ic_biaoqing_25).getWidth();// 获取图片宽度
	    	DisplayMetrics dm = new DisplayMetrics();
	    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	    	int screenW = dm.widthPixels;// 获取分辨率宽度
	    	// Centres the marker within the first third: on a 720-pixel screen with a 100-pixel
	    	// bitmap, offset = (240 - 100) / 2 = 70; integer division drops any remainder.
	    	offset = (screenW / 3 - bmpW) / 2;// 计算偏移量
	    	Matrix matrix = new Matrix();
	    	matrix.postTranslate(offset, 0);
	    	// The matrix only shifts the drawn image; the animations in move are measured from the
	    	// view's own position.
	    	cursor.setImageMatrix(matrix);// 设置动画初始位置
	    }
	    

	    public void move(int position) {
	    	TranslateAnimation animation = null;
	    	// One column width: offset on both sides plus the bitmap, 70 * 2 + 100 = 240 in the
	    	// example above, a third of the screen; two is two columns, 480.
	    	int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
	    	int two = one * 2;// 页卡1 -> 页卡3 偏移量
	    	switch (position) {
	    	case 0:
	    		if (currIndex == 1) {
	    			animation = new TranslateAnimation(one, 0, 0, 0);
	    		} else if (currIndex == 2) {
	    			animation = new TranslateAnimation(two, 0, 0, 0);
	    		} else {
	    			animation = new TranslateAnimation(0, 0, 0, 0);
	    		}
	    		break;
	    	case 1:
	    		if (currIndex == 0) {
	    			animation = new TranslateAnimation(offset, one, 0, 0);
	    		} else if (currIndex == 2) {
	    			animation = new TranslateAnimation(two, one, 0, 0);
	    		} else {
	    			animation = new TranslateAnimation(one, one, 0, 0);
	    		}
	    		break;
	    	case 2:
	    		if (currIndex == 0) {
	    			animation = new TranslateAnimation(offset, two, 0, 0);
	    		} else if (currIndex == 1) {
	    			animation = new TranslateAnimation(one, two, 0, 0);
	    		} else {
	    			animation = new TranslateAnimation(two, two, 0, 0);
	    		}
	    		break;
	    	}
	    	// Recorded before the animation starts so the next call begins from this column.
	    	currIndex = position;
	    	// Without fillAfter the marker would jump back to its start once the 300 ms animation
	    	// ends.
	    	animation.setFillAfter(true);// True:图片停在动画结束位置
	    	animation.setDuration(300);
	    	cursor.startAnimation(animation);
	    }
}
