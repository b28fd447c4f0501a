/*
 * Hosts a pager of tip pages with a circle indicator, for sport (type 2) or sleep (type 3) tips.
 * The type and initial tips come from the arguments and fill the adapter when the view is built.
 * They are then replaced by a fresh server reply for that type. The host's bottom panel is hidden
 * while this page is resumed, and onPause shows it again.
 */
package com.zalvazo.smartwristband.mobile;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvazo.smartwristband.mobile.adapter.TipsFragmentAdapter;
import com.zalvazo.smartwristband.mobile.data.mode.ResultInfo;
import com.zalvazo.smartwristband.mobile.data.mode.TipsInfo;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.mobile.view.CirclePageIndicator;
import com.zalvazo.smartwristband.mobile.view.PageIndicator;

public class TipsFragment extends CustomFragment {
	private ViewPager mPager;
	private TipsFragmentAdapter mAdapter;
	private PageIndicator mIndicator;
	private View rootView;
	private int tipType;
	private TipsInfo mTipInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, tipType stays 0 and mTipInfo null, so onActivityCreated neither sets
		// a title nor fetches.
		if (getArguments() != null) {
			tipType = getArguments().getInt("TipType");
			mTipInfo = (TipsInfo) getArguments().getSerializable("TipObject");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.tips_fragment_layout, null);
		
		// The child fragment manager makes the tip pages belong to this fragment, so they go away
		// with it.
		mAdapter = new TipsFragmentAdapter(getChildFragmentManager());
		mAdapter.setTipType(tipType);
		mAdapter.setTipInfo(mTipInfo);
		
		mPager = (ViewPager)rootView.findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		
		mIndicator = (CirclePageIndicator)rootView.findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (tipType == 2) {
			setTitle(R.string.sport_recommand);
			getSportTipInfo();
		} else if (tipType == 3) {
			setTitle(R.string.sleep_recommand);
			getSleepTipInfo();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause, so the panel is hidden only while this page is in the foreground.
		hostActivity.setBottomPanelVisibility(View.GONE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		hostActivity.setBottomPanelVisibility(View.VISIBLE);
	}
	
	private void getSportTipInfo() {
		AppServerManager serverMgr = AppServerManager.getInstance((AppApplication)hostActivity.getApplication()); 
		serverMgr.getTipInfo(new AppServerManager.PostDataCallback() {
			
			@Override
			public void PostDataSucc(Object datas) {
				TipsInfo tipsInfo = (TipsInfo)datas;
				// A reply that arrives after the view is gone is dropped; otherwise both adapter
				// and indicator are notified, so the page count and the dots stay matched.
				if (tipsInfo != null && getView() != null) {
					mTipInfo = tipsInfo;
					mAdapter.setTipInfo(mTipInfo);
					mAdapter.notifyDataSetChanged();
					mIndicator.notifyDataSetChanged();
				}
			}
			
			// On error nothing changes, and the pager keeps the tips from the arguments.
			@Override
			public void PostDataError(ResultInfo result) {
				
			}
		}, "http://www.tips.example/Wrist/Tips?Action=SportTips");
	}
	
	/**
	 * Same flow as getSportTipInfo, for the sleep request.
	 */
	private void getSleepTipInfo() {
		AppServerManager serverMgr = AppServerManager.getInstance((AppApplication)hostActivity.getApplication()); 
		serverMgr.getTipInfo(new AppServerManager.PostDataCallback() {
			
			@Override
			public void PostDataSucc(Object datas) {
				TipsInfo tipsInfo = (TipsInfo)datas;
				if (tipsInfo != null && getView() != null) {
					mTipInfo = tipsInfo;
					mAdapter.setTipInfo(mTipInfo);
					mAdapter.notifyDataSetChanged();
					mIndicator.notifyDataSetChanged();
				}
			}
			
			@Override
			public void PostDataError(ResultInfo result) {
				
			}
		}, "http://www.tips.example/Wrist/Tips?Action=SleepTips");
	}
}
