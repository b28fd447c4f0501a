/*
 * Runs the login screen, which offers four ways in: account/password login, a preset "experience"
 * profile, a hand-off to the registration screen, and third-party sign-in through ShareSDK. For
 * third-party sign-in, authorize() asks the platform for the user's profile. The SDK callbacks
 * forward the outcome through UIHandler to handleMessage, which calls loginToServer with the
 * platform's user name as account and its user id as password. If the server reports code 10000,
 * the account is registered, UserRegisterInformationActivity runs (request 200), and
 * onActivityResult repeats the login using mPlatform. A successful login stores the name and
 * chains into getUserInfo, which finishes this screen and opens MainActivity only when mStartMode
 * is 1.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.common.StringUtils;
import com.zalvazo.smartwristband.mobile.data.mode.ResultInfo;
import com.zalvazo.smartwristband.mobile.data.mode.UserInfo;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.mobile.view.LoadingBar;

import java.util.HashMap;

public class UserLoginActivity extends Activity implements View.OnClickListener, PlatformActionListener,
		Handler.Callback {

	private EditText mLoginEmailEt;
	private EditText mLoginPasswdEt;
	private Button mLoginButton;
	private Button mLoginExperience;
	private Button mLoginRegister;

	private ImageButton mLoginSinaWeibo;
	private ImageButton mLoginTencentWeixin;
	private ImageButton mLoginTencentWeibo;
	private ImageButton mLoginTencentQQ;

	/**
	 * Assigned only inside onCreateDialog, so it stays null until the first showLoading;
	 * handleMessage tests it before hiding the dialog.
	 */
	private LoadingBar mLoadingBar = null;

	/**
	 * Read from the "StartMode" extra. 1 means a finished login must open MainActivity itself; any
	 * other value just finishes and returns to the caller.
	 */
	private int mStartMode = 0;

	// 处理handler消息返回类型
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR = 4;
	private static final int MSG_AUTH_COMPLETE = 5;

	/**
	 * Set in authorize() and cleared by the SDK callbacks, so it is true only while a platform
	 * sign-in is still pending.
	 */
	private boolean mAuthorizeIng = false;

	private AppApplication mAppApplication = null;
	/**
	 * Kept after a third-party registration so that onActivityResult can log in again with the
	 * same platform identity.
	 */
	private Platform mPlatform = null; // 保存第三方登录信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login_layout);

		mAppApplication = (AppApplication) getApplication();
		ShareSDK.initSDK(this); // 初始化socialshare sdk

		// An Intent with no "StartMode" extra counts as mode 1, so the remembered-login shortcut
		// below applies.
		mStartMode = getIntent().getIntExtra("StartMode", 1);
		initViews();

		// started as the launcher with a remembered login: go on as a login does
		if (mStartMode == 1 && AppServerManager.getInstance(mAppApplication).isLogining()) {
			Intent intent = new Intent(getApplication(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onResume() {

		// 判断3方登录是否完成
		if (mAuthorizeIng) {
			// When the user comes back from the platform's sign-in page before the callback
			// arrives, the non-cancelable loading dialog blocks the screen. MSG_AUTH_ERROR or
			// MSG_AUTH_CANCEL hides it again, and MSG_AUTH_COMPLETE hands it over to the login
			// request.
			showLoading(R.string.login_logining);
		}

		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
		mLoginEmailEt = (EditText) findViewById(R.id.login_email_et);
		mLoginPasswdEt = (EditText) findViewById(R.id.login_passwd_et);
		mLoginButton = (Button) findViewById(R.id.login_button);
		mLoginExperience = (Button) findViewById(R.id.login_experience);
		mLoginRegister = (Button) findViewById(R.id.login_register);

		mLoginSinaWeibo = (ImageButton) findViewById(R.id.login_sina_weibo);
		mLoginTencentWeibo = (ImageButton) findViewById(R.id.login_tencent_weibo);
		mLoginTencentQQ = (ImageButton) findViewById(R.id.login_tencent_qq);

		mLoginRegister.setEnabled(true);

		mLoginButton.setOnClickListener(this);
		mLoginExperience.setOnClickListener(this);
		mLoginRegister.setOnClickListener(this);

		mLoginSinaWeibo.setOnClickListener(this);
		mLoginTencentWeibo.setOnClickListener(this);
		mLoginTencentQQ.setOnClickListener(this);
	}

	/**
	 * Checks the account first and the password second. Only the first empty field gets a toast
	 * and focus, and a request is sent only when both are non-empty.
	 */
	private void userLogin() {
		if (StringUtils.isEmpty(mLoginEmailEt.getText().toString())) {
			showToast(R.string.login_no_account);
			mLoginEmailEt.requestFocus();
		} else if (StringUtils.isEmpty(mLoginPasswdEt.getText().toString())) {
			showToast(R.string.login_no_passwd);
			mLoginPasswdEt.requestFocus();
		} else {
			loginToServer(mLoginEmailEt.getText().toString(), mLoginPasswdEt.getText().toString(), true, null);
		}
	}

	/**
	 * When isLocalAccount is false, the platform is dereferenced for its icon or identity, so
	 * third-party callers always pass one. Global toasts are turned off for the request when a
	 * platform is given, and both callbacks turn them back on.
	 */
	private void loginToServer(final String account, final String passwd, final boolean isLocalAccount,
			final Platform platform) {
		AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getApplication());
		showLoading(R.string.login_logining);

		// 第三方登录时暂时关闭全局提示
		if (platform != null) {
			mAppApplication.ifShowGlobalToast(false);
		}

		serverManager.userLogin(account, passwd, new AppServerManager.PostDataCallback() {
			@Override
			public void PostDataSucc(Object datas) {
				// 通过第三方登录需要保存用户的name和头像到本地
				AppConfig.getInstance(UserLoginActivity.this).setConfig("user.name", account);
				if (!isLocalAccount) {
					AppConfig.getInstance(UserLoginActivity.this).setConfig("user.headicon",
							platform.getDb().getUserIcon());
				}
				// The loading dialog stays up here; getUserInfo hides it once the profile request
				// returns.
				getUserInfo();
				if (platform != null) {
					mAppApplication.ifShowGlobalToast(true);
				}
			}

			@Override
			public void PostDataError(ResultInfo result) {
				hideLoading();
				if (platform != null) {
					mAppApplication.ifShowGlobalToast(true);
				}

				// 10000: 帐户不存在
				if (result.getResultCode() == 10000) {
					// 通过第三方帐户登录，但未注册的用户需要完成注册
					if (!isLocalAccount) {
						// Registers with the same user name and id that the login just used, with
						// an empty email, so the retry in onActivityResult sends matching
						// credentials.
						registerUser(platform.getDb().getUserName(), platform.getDb().getUserId(), "", platform);
					}
				} else {
					hideLoading();
					mLoginPasswdEt.setText("");
					mLoginEmailEt.requestFocus();
				}
			}
		});
	}

	/**
	 * Both outcomes hide the dialog and finish this activity. A failed profile fetch never opens
	 * MainActivity, even in mode 1.
	 */
	private void getUserInfo() {
		// 获取用户用户信息
		AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getApplication());
		serverManager.getUserInformation(new AppServerManager.PostDataCallback() {
			@Override
			public void PostDataSucc(Object datas) {
				hideLoading();

				// 异步操作， 只有当从LoginActivity中start activity才需要执行
				if (mStartMode == 1) {
					Intent intent = new Intent(UserLoginActivity.this.getApplication(), MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				UserLoginActivity.this.finish();
			}

			@Override
			public void PostDataError(ResultInfo result) {
				hideLoading();
				UserLoginActivity.this.finish();
			}
		}, true);
	}

	/**
	 * Only a platform registration continues after success, to the profile form on request 200;
	 * with a null platform, success just hides the dialog. A failure finishes the whole login
	 * screen.
	 */
	private void registerUser(String userName, String pwd, String email, final Platform platfrom) {
		AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getApplication());
		showLoading(R.string.login_registering);

		serverManager.userRegister(userName, pwd, email, new AppServerManager.PostDataCallback() {
			@Override
			public void PostDataSucc(Object datas) {
				hideLoading();
				if (platfrom != null) {
					Intent intent = new Intent(getApplicationContext(), UserRegisterInformationActivity.class);
					intent.putExtra("Uid", ((UserInfo) datas).getUid());
					intent.putExtra("NickName", platfrom.getDb().getUserName());
					intent.putExtra("HeadIcon", platfrom.getDb().getUserIcon());
					startActivityForResult(intent, 200);
					// Stored after the form is started; onActivityResult reads it when request 200
					// returns.
					mPlatform = platfrom;
				}
			}

			@Override
			public void PostDataError(ResultInfo result) {
				hideLoading();
				finish();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored. showDialog(0) builds this dialog once and reuses it, which is why
		// mLoadingBar is captured here. It is non-cancelable, so Back cannot dismiss it while a
		// request runs.
		Dialog dialog = new Dialog(this, R.style.LoginDialogTheme);
		dialog.setContentView(R.layout.login_bar_layout);
		dialog.setCancelable(false);
		mLoadingBar = (LoadingBar) dialog.findViewById(R.id.login_loading_bar);
		return dialog;
	}

	private void showToast(int id) {
		Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
	}

	private void showLoading(int strId) {
		showDialog(0);
		// Must follow showDialog, because mLoadingBar is only assigned when the dialog is first
		// created.
		mLoadingBar.setText(getResources().getString(strId));
	}

	private void hideLoading() {
		dismissDialog(0);
		mLoadingBar.setText("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_button:
			userLogin();
			break;

		case R.id.login_experience:
			// Writes a fixed default profile and user id locally, then opens MainActivity without
			// any server call.
			AppConfig config = AppConfig.getInstance(this);
			config.setConfig("user.sex", String.valueOf(1));
			config.setConfig("user.height", String.valueOf(170));
			config.setConfig("user.weight", String.valueOf(68));
			config.setConfig("user.born.date", "1988/12/10");

			// 以体验方式启动，设置默认账号
			AppServerManager sm = AppServerManager.getInstance((AppApplication) getApplication());
			sm.setUserId(88888);

			Intent intent = new Intent(this.getApplication(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			this.finish();
			break;

		case R.id.login_register:
			Intent registerIntent = new Intent(this.getApplication(), UserRegisterActivity.class);
			// Request 1000 lets onActivityResult decide from EXIT_CODE whether this screen stays
			// open.
			startActivityForResult(registerIntent, 1000);
			break;

		case R.id.login_sina_weibo:
			// Each tap builds a fresh platform object; authorize() attaches this activity as its
			// listener.
			authorize(new SinaWeibo(this));
			break;

		case R.id.login_tencent_weibo:
			authorize(new TencentWeibo(this));
			break;

		case R.id.login_tencent_qq:
			authorize(new QZone(this));
			break;

		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the UI thread, because the SDK callbacks post here through UIHandler. Returning
		// false leaves the message to any other handling.
		switch (msg.what) {
		case MSG_USERID_FOUND: {
			Toast.makeText(this, R.string.login_userid_found, Toast.LENGTH_SHORT).show();
		}
			break;

		case MSG_AUTH_COMPLETE: {
			// the sign-in is over: the login's own loading dialog follows, not onResume's
			mAuthorizeIng = false;
			Platform platform = (Platform) msg.obj;
			loginToServer(platform.getDb().getUserName(), platform.getDb().getUserId(), false, platform);
		}
			break;

		case MSG_AUTH_ERROR: {
			// onResume may have shown the loading dialog while the sign-in ran
			if (mLoadingBar != null) {
				hideLoading();
			}
			Toast.makeText(this, R.string.auth_error, Toast.LENGTH_SHORT).show();
		}
			break;

		case MSG_AUTH_CANCEL: {
			if (mLoadingBar != null) {
				hideLoading();
			}
			Toast.makeText(this, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
		}
			break;
		}

		// No case consumes the message for the Handler.
		return false;
	}

	/**
	 * SSO authorize
	 * 
	 * @param plat
	 *            the platform
	 */
	private void authorize(Platform plat) {

		if (plat == null) {
			Log.i("Test", "Platform is null");
			return;
		}

		// 如果已授权，先清除之前的帐户
		if (plat.isValid()) {
			String userId = plat.getDb().getUserId();
			if (userId != null) {
				plat.removeAccount();
			}
		}
		// Set before showUser so that onResume, when the user returns from the sign-in page, shows
		// the loading dialog.
		mAuthorizeIng = true;

		plat.setPlatformActionListener(this);
		// true不使用SSO授权，false使用SSO授权
		plat.SSOSetting(true);
		// 获取用户资料
		plat.showUser(null);
	}

	// 8: 获取用户资料的操作
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		// Only the profile request that authorize() issues is forwarded. The platform travels in
		// msg.obj so handleMessage can read its stored name and id.
		if (action == Platform.ACTION_USER_INFOR) {
			Message msg = new Message();
			msg.what = MSG_AUTH_COMPLETE;
			msg.obj = platform;

			UIHandler.sendMessage(msg, this);
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
		t.printStackTrace();
		// The flag is cleared whatever the action, unlike the message, which is sent only for
		// ACTION_USER_INFOR.
		mAuthorizeIng = false;
	}

	@Override
	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
		mAuthorizeIng = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 200 ends the third-party profile form whatever its result code. The icon is
		// saved and the login is retried, and this time the account exists.
		if (requestCode == 200) {
			if (mPlatform != null) {
				AppConfig.getInstance(this).setConfig("user.headicon", mPlatform.getDb().getUserIcon());
				loginToServer(mPlatform.getDb().getUserName(), mPlatform.getDb().getUserId(), false, mPlatform);
			}
		} else if (requestCode == 1000 && data != null) {
			// UserRegisterActivity sends 1001 from its exit button, so the login screen stays.
			// 1002 from its experience button, or a missing extra (0), finishes this screen. A
			// null data, such as after Back, also leaves it open.
			int exitcode = data.getIntExtra("EXIT_CODE", 0);
			// 点击其他登录页面
			if (exitcode != 1001) {
				finish();
			}
		}
	}
}
