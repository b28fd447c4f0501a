/*
 * Hands out the app's main screen fragments by kind. A single shared instance keeps a map keyed by
 * the FragmentBuilder name constants. Each getter returns the fragment stored under its key, or
 * otherwise one newly built by FragmentBuilder. Callers get a SherlockFragment and never see the
 * concrete class.
 */
package com.zalvazo.smartwristband.mobile;

import android.content.Context;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.HashMap;
import java.util.Map;

public class FragmentWareHouse {
	private static FragmentWareHouse mInstance;
	private Map<String, SherlockFragment> mFragments = new HashMap<String, SherlockFragment>();
	private Context mContext;
	
	private FragmentWareHouse(Context context){
		mContext = context;
	}
	
	/**
	 * The Context from the first call is kept for the life of the process. Later calls return the
	 * same instance and ignore their argument.
	 */
	public static FragmentWareHouse getInstance(Context context){
		if(mInstance == null){
			mInstance = new FragmentWareHouse(context);
		}
		return mInstance;
	}
	
	public SherlockFragment getSportReviewFragment(){
		// Every getter follows this pattern: a stored fragment wins, and on a miss a new one comes
		// from FragmentBuilder. Two misses therefore return two distinct objects.
		SherlockFragment fragment = mFragments.get(FragmentBuilder.SPORT_REVIEW_FRAGMENT);
		if(fragment == null){
			fragment = FragmentBuilder.getSportReviewFragment();
		}
		return fragment;
	}
	
	public SherlockFragment getSleepReviewFragment(){
		SherlockFragment fragment = mFragments.get(FragmentBuilder.SLEEP_REVIEW_FRAGMENT);
		if(fragment == null){
			fragment = FragmentBuilder.getSleepReviewFragment();
		}
		return fragment;
	}
	
	public SherlockFragment getSportGoalFragment(){
		SherlockFragment fragment = mFragments.get(FragmentBuilder.SPORT_GOAL_FRAGMENT);
		if(fragment == null){
			fragment = FragmentBuilder.getSportGoalFragment();
		}
		return fragment;
	}
	
	public SherlockFragment getSportTrendFragment(){
		SherlockFragment fragment = mFragments.get(FragmentBuilder.SPORT_TREND_FRAGMENT);
		if(fragment == null){
			fragment = FragmentBuilder.getSportTrendFragment();
		}
		return fragment;
	}
	
	public SherlockFragment getMyApplicationFragment(){
		SherlockFragment fragment = mFragments.get(FragmentBuilder.MY_APPLICATION_FRAGMENT);
		if(fragment == null){
			fragment = FragmentBuilder.getMyApplicationFragment();
		}
		return fragment;
	}
	
	public SherlockFragment getSettingsFragment(){
		SherlockFragment fragment = mFragments.get(FragmentBuilder.SETTINGS_FRAGMENT);
		if(fragment == null){
			fragment = FragmentBuilder.getSettingsFragment();
		}
		return fragment;
	}
	
	/**
	 * A static factory with one key constant and one creator per screen. Each creator builds a new
	 * object on every call; for example, getSettingsFragment returns a fresh SettingsFragment each
	 * time.
	 */
	public static class FragmentBuilder{
		public static final String SPORT_REVIEW_FRAGMENT = "SPORT_REVIEW_FRAGMENT";
		public static final String SLEEP_REVIEW_FRAGMENT = "SLEEP_REVIEW_FRAGMENT";
		public static final String SPORT_GOAL_FRAGMENT = "SPORT_GOAL_FRAGMENT";
		public static final String SPORT_TREND_FRAGMENT = "SPORT_TREND_FRAGMENT";
		public static final String MY_APPLICATION_FRAGMENT = "MY_APPLICATION_FRAGMENT";
		public static final String SETTINGS_FRAGMENT = "SETTINGS_FRAGMENT";
		
		
		public static SherlockFragment getSportReviewFragment(){
			return new SportReviewFrament();
		}
		
		public static SherlockFragment getSleepReviewFragment(){
			return new SleepReviewFrament();
		}
		
		public static SherlockFragment getSportGoalFragment(){
			return new SportGoalFragment();
		}
		
		public static SherlockFragment getSportTrendFragment(){
			return new SportTrendFragment();
		}
		
		public static SherlockFragment getMyApplicationFragment(){
			return new MyApplicationFragment();
		}
		
		public static SherlockFragment getSettingsFragment(){
			return new SettingsFragment();
		}
	}
}
