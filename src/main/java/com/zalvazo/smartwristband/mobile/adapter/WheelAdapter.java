package com.zalvazo.smartwristband.mobile.adapter;

//A simple adapter interface for wheel view 
public interface WheelAdapter {
    public int getItemsCount();
    public String getItem(int index);   
    public int getMaximumLength();
}
