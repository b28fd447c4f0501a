/*
 * Serves a fixed array to a wheel as strings, keeping the caller's array itself rather than a
 * copy, so later changes to its elements show up on the wheel.
 */
package com.zalvazo.smartwristband.mobile.adapter;

/**
 * Wheel adapter over an array: item i is the text of items[i].
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
    private T[] items;

    public ArrayWheelAdapter(T[] items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public String getItem(int index) {
        // Any out-of-range index, including every index on an empty array, gives null instead of
        // throwing.
        if (index < 0 || index >= items.length) {
            return null;
        }
        return items[index].toString();
    }

    @Override
    public int getMaximumLength() {
        // Longest item text in chars, e.g. {"7","12","100"} gives 3; an empty array gives 0.
        int maxLength = 0;
        for (T item : items) {
            maxLength = Math.max(maxLength, item.toString().length());
        }
        return maxLength;
    }
}
