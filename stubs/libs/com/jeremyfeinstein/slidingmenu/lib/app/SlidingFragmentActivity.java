/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity
 * (com.jeremyfeinstein.slidingmenu.lib.app), written from the app's calls only. The layout given to
 * setContentView is laid into a SlidingMenu together with the menu from setBehindContentView, and
 * that SlidingMenu becomes the content handed to ActionBarSherlock, so the action bar stays above
 * both.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

    private SlidingMenu mSlidingMenu;

    /** The side menu; made on first use, so fragments restored in onCreate can reach it too. */
    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
        }
        return mSlidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID,
                getSlidingMenu().getContentFrame(), false));
    }

    @Override
    public void setContentView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        setContentView(view, params);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        SlidingMenu slidingMenu = getSlidingMenu();
        slidingMenu.setContent(view);
        super.setContentView(slidingMenu, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Lays the given layout in as the menu behind the content. */
    public void setBehindContentView(int layoutResID) {
        SlidingMenu slidingMenu = getSlidingMenu();
        slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID,
                slidingMenu.getMenuFrame(), false));
    }

    /** Opens the menu when the content shows, else closes it. */
    public void toggle() {
        getSlidingMenu().toggle();
    }
}
