/*
 * Shows a pager of per-day sport review pages built from ten dated titles, from nine days ago up
 * to today, and adds share, tips and jump-to-today actions to the action bar. The ordered title
 * map is built in onCreate and handed to the adapter. The code treats the adapter's last page as
 * today, so a pager position becomes a map key by counting back from that last page. A static flag
 * picks the tips icon each time the menu is prepared. It is refreshed from the application on
 * attach and on push notifications, and opening the tips screen clears it. Sharing sums the
 * selected day's database rows into text for OnekeyShare.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.smartwristband.mobile.adapter.SportReviewFragmentAdapter;
import com.zalvazo.smartwristband.mobile.common.OnDatasTransferListenner;
import com.zalvazo.smartwristband.mobile.common.TimeUtils;
import com.zalvazo.smartwristband.mobile.common.TitleTimePackage;
import com.zalvazo.smartwristband.mobile.data.mode.ResultInfo;
import com.zalvazo.smartwristband.mobile.data.mode.TipSuggestInfo;
import com.zalvazo.smartwristband.mobile.data.mode.TipsInfo;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.mobile.view.PageIndicator;
import com.zalvazo.smartwristband.mobile.view.TitlePageIndicator;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class SportReviewFrament extends OriginalFragment implements ViewPager.OnPageChangeListener, OnDatasTransferListenner{
	
	/**
	 * Pattern for the visible title of days two and older; TimeFormatBase is the form of the date
	 * stored as each title's time, which sharing passes to the sports query.
	 */
	private static final String	 TimeFormatDisplay		= "E, MM月 dd";
	private static final String	 TimeFormatBase		= "yyyy-MM-dd";
    /**
     * Menu item ids; onOptionsItemSelected switches on these same values, so they must stay
     * distinct from each other and from android.R.id.home.
     */
    private static final int     MENU_TODAY                         = 4;
    private static final int     MENU_IDEA                          = 3;
    private static final int     MENU_SHARE                          = 2;
    
    private ViewPager			mPager;
    private PageIndicator		mIndicator;
    private SportReviewFragmentAdapter		mAdapter;

    /**
     * Keyed by days before today: 0 is today, 1 yesterday, up to 9. LinkedHashMap keeps insertion
     * order, so iteration yields keys 0 to 9; this same instance is passed to the adapter in
     * onCreate.
     */
    private Map<Integer, TitleTimePackage> mTimeTitles = new LinkedHashMap<Integer, TitleTimePackage>();
    private View                      rootView;
    private Drawable mNavTipIcon;
    private Drawable mNavTipIconNew;
    private TipsInfo mTipsInfo = null;
    
    /**
     * Static, so the value is shared by every instance of this fragment and outlives a single
     * instance; it mirrors the application's push-tips flag between checkTipInfo and
     * goTipFragment.
     */
    private static boolean mIsNewTipArravied = false;
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	
    	//首先确定是否有新的运动提示，有则添加红点标识
    	this.checkTipInfo();
    	
    	// Paired with the removal in onDestroy; while registered, OnPushNotification re-checks the
    	// tip flag.
    	hostActivity.addOnDatasTransferListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        // Titles are built before the view exists, so onCreateView can use the adapter count when
        // it selects the last page.
        mAdapter = new SportReviewFragmentAdapter(getChildFragmentManager());
        initTimeTitles();
        mAdapter.setTitles(mTimeTitles);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Inflated without a parent, so layout params from the container are not applied to the
    	// root.
    	rootView = inflater.inflate(R.layout.sport_review_layout, null);
    	mPager = (ViewPager) rootView.findViewById(R.id.ViewPager);
        mPager.setAdapter(mAdapter);
    	mIndicator = (TitlePageIndicator) rootView.findViewById(R.id.TitleIndicator);
    	mIndicator.setViewPager(mPager);
    	mIndicator.setOnPageChangeListener(this);
    	
    	// Starts on the last page, which the title mapping treats as today, key 0.
    	mIndicator.setCurrentItem(mAdapter.getCount() - 1);
    	
    	// Loaded here for onPrepareOptionsMenu, which swaps the tips item between the normal and
    	// the new-tip drawable.
    	mNavTipIcon =  getResources().getDrawable(R.drawable.selector_menu_idea);
    	mNavTipIconNew = getResources().getDrawable(R.drawable.ic_idea_new);
    	return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    }

    @Override
	public void onResume() {
        super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving this screen puts the sliding menu in mode 1, the same mode onPageSelected sets
		// for page 0.
		hostActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
        
        hostActivity.removeOnDatasTransferListener(this);
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem shareItem = menu.add(Menu.NONE, MENU_SHARE, 0, "share").setIcon(R.drawable.share_selector);
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		MenuItem tipItem = menu.add(Menu.NONE, MENU_IDEA, 0, "tips").setIcon(R.drawable.selector_menu_idea);
		tipItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		MenuItem dateItem = menu.add(Menu.NONE, MENU_TODAY, 0, "today").setIcon(R.drawable.selector_menu_time);
		dateItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	// Runs after every invalidateOptionsMenu call, such as the one in checkTipInfo, so the
    	// tips icon follows the static flag.
    	if (mIsNewTipArravied) {
    		menu.findItem(MENU_IDEA).setIcon(mNavTipIconNew);
		} else {
			menu.findItem(MENU_IDEA).setIcon(mNavTipIcon);
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            hostActivity.toggle();
            break;
        case MENU_TODAY:
        	// Same page as selected on creation: the last one, today.
        	mIndicator.setCurrentItem(mAdapter.getCount() - 1);
            break;
        case MENU_IDEA:
        	goTipFragment();
        	break;
        case MENU_SHARE:
        	// Converts the pager position to a map key by counting back from the last page: with a
        	// count of 10, position 9 gives key 0 (today) and position 7 gives key 2; that title's
        	// base-format date selects the rows to share.
        	shareSportInfo(mTimeTitles.get(mAdapter.getCount() - mPager.getCurrentItem() - 1).getTime());
       	    break;
        }
        // Reached for every item, including the ones handled above, so the base class always sees
        // the selection too.
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onPageScrollStateChanged(int arg0) {
    	
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Only the first page, the oldest day, uses sliding menu mode 1; every other page sets
		// mode 0.
		switch (position) {
		case 0:
			hostActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			break;

		default:
			hostActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			break;
		}
	}

	private void testUploadFile() {
		AppServerManager appServerManager = AppServerManager.getInstance((AppApplication)getActivity().getApplication());
		File file = new File("/mnt/sdcard/bg_tb_ble.png");
		appServerManager.updatePortrait(file, new AppServerManager.PostDataCallback() {
			
			@Override
			public void PostDataSucc(Object datas) {
				Log.i("Test", "------------------- updatePortrait succ");
			}
			
			@Override
			public void PostDataError(ResultInfo result) {
				Log.i("Test", "------------------- updatePortrait fail");
			}
		});
	}
	
	private void testRegister() {
		AppServerManager appServerManager = AppServerManager.getInstance((AppApplication)getActivity().getApplication());
		appServerManager.userRegister("DemoUser", "<password>", "demo.user@mail.example", new AppServerManager.PostDataCallback() {
			
			@Override
			public void PostDataSucc(Object datas) {
				Log.i("Test", "------------------- register succ");
			}
			
			@Override
			public void PostDataError(ResultInfo result) {
				Log.i("Test", "------------------- register fail");
			}
		});
	}
	
	private void checkTipInfo() {
    	// Copies the application's flag into the static field, then invalidates the menu so
    	// onPrepareOptionsMenu picks the matching icon.
    	AppApplication appApplication = (AppApplication) hostActivity.getApplication();
    	mIsNewTipArravied = appApplication.isPushSportTipsNew();
    	hostActivity.invalidateOptionsMenu();//更新tip按钮图标
	}
	/**
	 * 点击进入想法建议fragment
	 */
	private void goTipFragment() {
    	AppApplication appApplication = (AppApplication) hostActivity.getApplication();
    	// Clearing both the static field and the application flag means a later checkTipInfo also
    	// reports no new tip until the application flag is set again.
    	mIsNewTipArravied = false;
    	appApplication.setPushSportTipsNew(mIsNewTipArravied);
    	
		TipsFragment tipsFragment = new TipsFragment();
		
		// Built once per instance and reused afterwards; it holds the fallback tip text and a
		// single page of suggestion content with empty next and previous page values.
		if (mTipsInfo == null) {
			mTipsInfo = new TipsInfo();
			mTipsInfo.setTips(new String[]{hostActivity.getResources().getString(R.string.sport_hit)});
			TipSuggestInfo sg = new TipSuggestInfo();
			sg.setContent(new String[]{hostActivity.getResources().getString(R.string.suggest_content)});
			sg.setPageCount(1);
			sg.setNextPage("");
			sg.setPrevPage("");
			mTipsInfo.setAdvise(sg);
		}
		
		Bundle bundle = new Bundle();
		// Passed as fragment arguments; putSerializable requires the TipsInfo object to be
		// Serializable.
		bundle.putInt("TipType", 2);
		bundle.putSerializable("TipObject", mTipsInfo);
		tipsFragment.setArguments(bundle);

		hostActivity.switchHomeAsUpFragment(tipsFragment, true);
	}

    private void initTimeTitles() {
    	mTimeTitles.clear();
    	//将今天和昨天两天的称呼单独处理，不用计算得来
    	mTimeTitles.put(0, new TitleTimePackage(TimeUtils.getLastDays(0, TimeFormatBase), hostActivity.getResources().getString(R.string.today)));
    	mTimeTitles.put(1, new TitleTimePackage(TimeUtils.getLastDays(1, TimeFormatBase), hostActivity.getResources().getString(R.string.lastday)));
	    // Days 2 to 9 get their title from the date itself; the bound 10 fixes how many titles,
	    // and so how many days, exist.
	    for (int i = 2; i < 10; i++) {
	    	mTimeTitles.put(i, new TitleTimePackage(TimeUtils.getLastDays(i, TimeFormatBase), TimeUtils.getLastDays(i, TimeFormatDisplay)));
		}
	}

	@Override
	public void OnDatasTransfered() {
		
	}

	@Override
	public void OnPushNotification() {
		this.checkTipInfo();
	}	
	
    /**
     * 传递当天所有运动数据以作分享
     * @param time 时间
     */
    private void shareSportInfo(String time) {
    	SqliteHelper sqliteHelper = SqliteHelper.peekInstance();
    	float dtc = 0;
	    float css = 0;
    	//获取指定时间运动数据总和
    	Cursor cursor = sqliteHelper.querySportsTable(2, time);
		if(cursor != null){
			// Example: rows with distance 1.25 and 0.5 and caloric 30 and 12 end with dtc 1.75 and
			// css 42, which the text below formats as 1.8 and 42.0.
			while (cursor.moveToNext()) {
				dtc += cursor.getFloat(cursor.getColumnIndex("distance"));
				css += cursor.getFloat(cursor.getColumnIndex("caloric"));       				
			}
			cursor.close();
		}    	
		// Only calories decide whether there is anything to share; a day with distance but zero
		// calories still gets the no-sport toast.
		if (css == 0) {
			Toast.makeText(hostActivity, R.string.sport_share_no_sport, Toast.LENGTH_SHORT).show();
		} else {
			//构造分享文本
			StringBuilder stringBuilder = new StringBuilder();
			// Uses the same position-to-key mapping as onOptionsItemSelected, so the label names
			// the day whose rows were summed, as long as the page has not changed in between.
			stringBuilder.append(mTimeTitles.get(mAdapter.getCount() - mPager.getCurrentItem() - 1).getTimeDisplay());
			stringBuilder.append(hostActivity.getResources().getString(R.string.sport_share_tip));  
			stringBuilder.append(String.format("%.1f", dtc));
			stringBuilder.append(hostActivity.getResources().getString(R.string.mileage_result));
			stringBuilder.append("  ");
			stringBuilder.append(hostActivity.getResources().getString(R.string.about_consumption)); 
			stringBuilder.append(String.format("%.1f", css)); 
			stringBuilder.append(hostActivity.getResources().getString(R.string.caloric_name)); 
			stringBuilder.append(" ");
			stringBuilder.append("http://brand.example");
			// Called as silent with no platform, so showShare skips setPlatform.
			showShare(true, null, stringBuilder.toString());
		}
		
	}
	
    /**
     * 调用ShareSDK一键分享
     * @param silent
     * @param platform
     * @param share_content 分享内容
     */
    private void showShare(boolean silent, String platform, String share_content) {
		// Each call builds a fresh OnekeyShare, fills in the app name, title resources and the
		// caller's text, and only then shows it.
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.notification_logo, hostActivity.getResources().getString(R.string.app_name));
		oks.setTitle(hostActivity.getResources().getString(R.string.evenote_title));//分享标题
		oks.setTitleUrl("http://brand.example");
		//分享的内容text
		oks.setText(share_content);
		oks.setUrl("http://www.sharesdk.cn");
		oks.setSite(hostActivity.getResources().getString(R.string.app_name));
		oks.setSiteUrl("http://brand.example");
		oks.setVenueName("Vigor");
		oks.setVenueDescription(hostActivity.getResources().getString(R.string.evenote_title));
		
		// 是否直接分享（true则直接分享）
		oks.setSilent(silent);
	    //指定分享平台，和silent一起使用可以直接分享到指定的平台
		if (platform != null) {
			 oks.setPlatform(platform);
		}
		// show takes the host activity as its context, so every setting above has to be applied
		// before this call.
		oks.show(hostActivity);
	}
}
