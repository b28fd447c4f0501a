/*
 * Settings screen with four buttons: three open the user data, recommend and feedback screens
 * through the host activity, and the fourth logs the user out. onAttach keeps the host as
 * MainActivity, which the other methods rely on for navigation, the action bar title, the bottom
 * panel and the side menu. The bottom panel is hidden in onResume and shown again in onDestroy, so
 * those two calls must stay paired. Logging out clears stored share-platform accounts and the app
 * server session, then refreshes the user info in the navigation fragment.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;

public class SettingsFragment extends OriginalFragment implements View.OnClickListener {
  
    private static final int MENU_IDEA = 4;

    private static final int MENU_TIME = 3;

    private View rootView;

    private FragmentWareHouse mFragmentWareHouse;

    private Button btn_user_data, btn_recommend, btn_feedback, btn_exitLogin;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is any other activity; every later use of
        // hostActivity assumes MainActivity.
        hostActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would not receive onOptionsItemSelected, and the home button
        // would not toggle the side panel.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.setting_layout, null);
        init();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        hostActivity.setBottomPanelVisibility(View.GONE);
    }

    /**
     * Must run after rootView is inflated, since the buttons are looked up in it; all four share
     * onClick.
     */
    public void init() {
        btn_user_data = (Button) rootView.findViewById(R.id.btn_user_data);
        btn_recommend = (Button) rootView.findViewById(R.id.btn_recommend);
        btn_feedback = (Button) rootView.findViewById(R.id.btn_feedback);
        btn_exitLogin = (Button) rootView.findViewById(R.id.setting_exit_login);
        btn_user_data.setOnClickListener(this);
        btn_recommend.setOnClickListener(this);
        btn_feedback.setOnClickListener(this);
        btn_exitLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_user_data:
                // A fresh fragment is built on every tap, so no state carries over between visits.
                hostActivity.switchHomeAsUpFragment(new UserDataFragment(), true);
                break;
            case R.id.btn_recommend:
                hostActivity.switchHomeAsUpFragment(new RecommendFragment(), true);
                break;
            case R.id.btn_feedback:
                hostActivity.switchHomeAsUpFragment(new FeedbackFragment(), true);
                break;
            case R.id.setting_exit_login:
                // Removes stored authorization only for platforms that report a valid account, so
                // later shares start without a stored account.
                for (Platform plat : ShareSDK.getPlatformList(hostActivity)) {
                    if (plat.isValid()) {
                        plat.removeAccount();
                    }
                }

                // Login state is read before loginOut so the success toast appears only if a
                // session existed; pressing exit while logged out still clears accounts and
                // refreshes the drawer, but shows nothing.
                boolean loginStatus = AppServerManager.getInstance((AppApplication) hostActivity.getApplication())
                        .isLogining();
                AppServerManager.getInstance((AppApplication) hostActivity.getApplication()).loginOut();
                hostActivity.mNavigateFrament.displayUserInfo();
                if (loginStatus) {
                    Toast.makeText(hostActivity, R.string.login_exit_succ, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Replaces the main content frame with a fade transition; no back stack entry is added, so
     * Back does not return to this screen.
     */
    private void changeMainFramentContent(SherlockFragment fragment) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_frame, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    private void initDatas() {
        // Passes the application context rather than the activity to the singleton.
        mFragmentWareHouse = FragmentWareHouse.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set here because the activity's action bar must already exist.
        hostActivity.setActionBarTitle(R.string.setting);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the bottom panel that onResume hid.
        hostActivity.setBottomPanelVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                hostActivity.toggle(); // 这里将会触发侧边滑动面板的显示或隐藏
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
