/*
 * Feeds a view pager with one sport review page per map entry, in reverse key order so that page 0
 * shows the highest key; each page gets its own entry's time and display title.
 */
package com.zalvazo.smartwristband.mobile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvazo.smartwristband.mobile.SportReviewContentFragment;
import com.zalvazo.smartwristband.mobile.common.TitleTimePackage;

import java.util.Map;

//fragment adpter for sport review
public class SportReviewFragmentAdapter extends FragmentStatePagerAdapter {
    private Map<Integer, TitleTimePackage> mTitles;

    public SportReviewFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setTitles(Map<Integer, TitleTimePackage> mTitles) {
        this.mTitles = mTitles;
    }

    @Override
    public Fragment getItem(int position) {
        // With 4 entries, page 0 reads key 3 and page 3 reads key 0; keys must run 0..count-1 for
        // get to find an entry.
        return SportReviewContentFragment.newInstance(mTitles.get(getCount() - position - 1).getTime());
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
     * Only triggers a refresh, and only for counts 1 to 10; the count itself stays the map size.
     */
    public void setCount(int count) {
        if (count > 0 && count <= 10) {
            notifyDataSetChanged();
        }
    }
}
