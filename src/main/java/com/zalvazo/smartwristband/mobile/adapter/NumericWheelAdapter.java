/*
 * Serves a range of integers to a wheel as decimal strings worked out on demand, so no list of
 * values is stored.
 */
package com.zalvazo.smartwristband.mobile.adapter;

/**
 * Wheel adapter over the whole numbers from min to max: item i is min + i.
 */
public class NumericWheelAdapter implements WheelAdapter {
    private int minValue;
    private int maxValue;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        // Both ends count, so 0 to 59 gives 60 items.
        return maxValue - minValue + 1;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        return Integer.toString(minValue + index);
    }

    @Override
    public int getMaximumLength() {
        // Digit count of the wider end, minus sign included: -10 to 5 gives 3.
        return Math.max(Integer.toString(minValue).length(), Integer.toString(maxValue).length());
    }
}
