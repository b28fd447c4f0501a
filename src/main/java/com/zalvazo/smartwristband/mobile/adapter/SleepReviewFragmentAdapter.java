/*
 * Feeds a view pager with one sleep review page per map entry, in reverse key order, and gives
 * each page the times of its neighbouring entries; setTitles must run before the pager reads the
 * count.
 */
package com.zalvazo.smartwristband.mobile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvazo.smartwristband.mobile.SleepReviewContentFragment;
import com.zalvazo.smartwristband.mobile.common.TitleTimePackage;

import java.util.Map;

//fragment adpter for sleep review
public class SleepReviewFragmentAdapter extends FragmentStatePagerAdapter {
    private Map<Integer, TitleTimePackage> mTitles;

    public SleepReviewFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setTitles(Map<Integer, TitleTimePackage> mTitles) {
        this.mTitles = mTitles;
    }

    @Override
    public Fragment getItem(int position) {
        // Maps the page to a key, which assumes keys 0..count-1: with 3 entries, page 0 reads key
        // 2, gets no preTime because key 3 is out of range, and takes nextTime from key 1.
        position = getCount() - position - 1;
        String preTime = null;
        String nextTime = null;
        if (position < (getCount() - 1)) {
            preTime = mTitles.get(position + 1).getTime();
        }
        if (position > 0) {
            nextTime = mTitles.get(position - 1).getTime();
        }
        return SleepReviewContentFragment.newInstance(mTitles.get(position).getTime(),preTime,nextTime);
    }

    @Override
    public int getCount() {
        return mTitles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(getCount() - position - 1).getTimeDisplay();
    }

    /**
     * The argument is not stored and the count still comes from the map size, so this only
     * refreshes the pages, and only when count is 1 to 10.
     */
    public void setCount(int count) {
        if (count > 0 && count <= 10) {
            notifyDataSetChanged();
        }
    }
}
