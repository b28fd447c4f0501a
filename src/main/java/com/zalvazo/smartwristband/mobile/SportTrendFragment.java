/*
 * The "tendency" screen of the side menu: the week and month calorie bars (SportTrendItemFragment)
 * above the week and month sleep bars (SleepTrendItemFragment), in one scrolling column. The two
 * pages are child fragments, each in its own container laid out in code. Like the other side-menu
 * screens it sets the action bar title, hides the bottom panel while shown, and its home button
 * toggles the side menu.
 */
package com.zalvazo.smartwristband.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.actionbarsherlock.view.MenuItem;

public class SportTrendFragment extends OriginalFragment {
	private static final String KEY_SPORT_PAGE_ID = "sport_page_id";
	private static final String KEY_SLEEP_PAGE_ID = "sleep_page_id";

	/**
	 * Ids of the two page containers; kept across a state restore, where the child fragment manager
	 * looks the restored pages' containers up by these ids.
	 */
	private int mSportPageId;
	private int mSleepPageId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState == null) {
			mSportPageId = View.generateViewId();
			mSleepPageId = View.generateViewId();
			getChildFragmentManager().beginTransaction()
					.add(mSportPageId, new SportTrendItemFragment())
					.add(mSleepPageId, new SleepTrendItemFragment()).commit();
		} else {
			mSportPageId = savedInstanceState.getInt(KEY_SPORT_PAGE_ID);
			mSleepPageId = savedInstanceState.getInt(KEY_SLEEP_PAGE_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout column = new LinearLayout(inflater.getContext());
		column.setOrientation(LinearLayout.VERTICAL);
		column.addView(newPageContainer(mSportPageId));
		column.addView(newPageContainer(mSleepPageId));

		ScrollView scrollView = new ScrollView(inflater.getContext());
		scrollView.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return scrollView;
	}

	private FrameLayout newPageContainer(int id) {
		FrameLayout page = new FrameLayout(getActivity());
		page.setId(id);
		page.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return page;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		hostActivity.setActionBarTitlePadding(0);
		hostActivity.setActionBarTitle(R.string.sport_trend_title);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hidden while this screen is resumed, shown again when it is destroyed, as on the goal screen.
		hostActivity.setBottomPanelVisibility(View.GONE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_SPORT_PAGE_ID, mSportPageId);
		outState.putInt(KEY_SLEEP_PAGE_ID, mSleepPageId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hostActivity.setBottomPanelVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			hostActivity.toggle();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
