/*
 * Supplies the tip pager with as many pages as the current tips' advice reports, building each
 * page from the tip type, its position and the shared tips object. setTipInfo must be called
 * before the pager reads the count.
 */
package com.zalvazo.smartwristband.mobile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvazo.smartwristband.mobile.TipsContentFragment;
import com.zalvazo.smartwristband.mobile.data.mode.TipsInfo;

//fragment adpter for tips
public class TipsFragmentAdapter extends FragmentStatePagerAdapter {
    private TipsInfo mTipsInfo;
    private int tipType;

    public TipsFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Each page keeps the tip type in effect when it is created.
        return TipsContentFragment.newInstance(tipType, position, mTipsInfo);
    }

    /** Every page is made again after notifyDataSetChanged, so fetched tips replace the shown ones. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mTipsInfo.getAdvise().getPageCount();
    }

    public void setTipInfo(TipsInfo tipInfo) {
        mTipsInfo = tipInfo;
    }
    
    /**
     * Only pages created after this call see the new type; notifyDataSetChanged rebuilds the pages
     * already shown.
     */
    public void setTipType(int tipType) {
        this.tipType = tipType;
    }
}
