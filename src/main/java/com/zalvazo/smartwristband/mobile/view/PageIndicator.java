/*
 * Contract for an indicator that attaches to a ViewPager, tracks its page changes as a listener
 * and can pass them on to another listener.
 */
package com.zalvazo.smartwristband.mobile.view;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();
}
