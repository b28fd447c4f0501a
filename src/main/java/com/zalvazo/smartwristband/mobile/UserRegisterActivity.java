/*
 * Runs the registration form. Email and password are checked when they lose focus, and all three
 * fields are checked again on submit. A successful server registration opens
 * UserRegisterInformationActivity with the new uid and nickname as request 200; when it returns,
 * the stored head icon is cleared and a success toast shows. The exit and experience buttons both
 * return an EXIT_CODE result so that UserLoginActivity knows whether to stay open.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.common.AppUtils;
import com.zalvazo.smartwristband.mobile.common.StringUtils;
import com.zalvazo.smartwristband.mobile.data.mode.ResultInfo;
import com.zalvazo.smartwristband.mobile.data.mode.UserInfo;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.mobile.view.LoadingBar;

public class UserRegisterActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener {

	private EditText mRegisterEmail;
	private EditText mRegisterPasswd;
	private EditText mRegisterNickName;
	private TextView mRegisterErrText;

	private Button mRegisterExit;
	private Button mRegisterButton;
	private Button mLoginExperience;

	private LoadingBar mLoadingBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register_layout);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initView() {
		mRegisterEmail = (EditText) findViewById(R.id.register_email_et);
		mRegisterPasswd = (EditText) findViewById(R.id.register_passwd_et);
		mRegisterNickName = (EditText) findViewById(R.id.register_nickname);
		mRegisterErrText = (TextView) findViewById(R.id.register_error_message);
		mRegisterButton = (Button) findViewById(R.id.register_button);
		mRegisterExit = (Button) findViewById(R.id.register_exit);
		mLoginExperience = (Button) findViewById(R.id.login_experience);

		mRegisterEmail.setFocusable(true);
		mRegisterEmail.setFocusableInTouchMode(true);
		mRegisterPasswd.setFocusable(true);
		mRegisterPasswd.setFocusableInTouchMode(true);

		mRegisterButton.setOnClickListener(this);
		mLoginExperience.setOnClickListener(this);
		mRegisterExit.setOnClickListener(this);

		mRegisterEmail.setOnFocusChangeListener(this);
		mRegisterPasswd.setOnFocusChangeListener(this);
	}

	/**
	 * Only email and password are validated on focus loss, each showing its toast as the user
	 * leaves the field. The nickname is checked only on submit.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v.getId() == R.id.register_email_et) {
			if (!hasFocus) {
				checkEmail();
			}
		} else if (v.getId() == R.id.register_passwd_et) {
			if (!hasFocus) {
				checkPawd();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_exit:
			Intent it = new Intent();
			// UserLoginActivity stays open on 1001, so this acts as "back to login".
			it.putExtra("EXIT_CODE", 1001);
			setResult(Activity.RESULT_OK, it);
			this.finish();
			break;

		case R.id.register_button:
			registerUser();
			break;

		case R.id.login_experience:
			AppConfig config = AppConfig.getInstance(this);
			config.setConfig("user.sex", String.valueOf(1));
			config.setConfig("user.height", String.valueOf(170));
			config.setConfig("user.weight", String.valueOf(68));
			// Same default profile and user id as the login screen's experience button.
			config.setConfig("user.born.date", "1988/12/10");

			// 以体验方式启动，设置默认账号
			AppServerManager sm = AppServerManager.getInstance((AppApplication) getApplication());
			sm.setUserId(88888);

			Intent intent = new Intent(this.getApplication(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			Intent exit = new Intent();
			// Any code other than 1001 makes UserLoginActivity finish too, so it is not left under
			// MainActivity.
			exit.putExtra("EXIT_CODE", 1002);
			setResult(Activity.RESULT_OK, exit);
			this.finish();
			break;

		default:
			break;
		}
	}

	private void registerUser() {
		// Short-circuit order: a failing check stops the rest, so only one toast shows. The
		// nickname is checked only after email and password pass.
		if ((checkEmail() && checkPawd() && checkNickName())) {
			AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getApplication());
			showLoading(R.string.login_registering);
			// The nickname goes to the server as the user name, alongside the password and email.
			serverManager.userRegister(mRegisterNickName.getText().toString(), mRegisterPasswd.getText().toString(),
					mRegisterEmail.getText().toString(), new AppServerManager.PostDataCallback() {
						@Override
						public void PostDataSucc(Object datas) {
							hideLoading();

							UserInfo info = (UserInfo) datas;
							// A null result only hides the dialog; the form stays for another
							// attempt.
							if (info != null) {
								Intent intent = new Intent(getApplicationContext(), UserRegisterInformationActivity.class);
								intent.putExtra("Uid", ((UserInfo) datas).getUid());
								intent.putExtra("NickName", mRegisterNickName.getText().toString());
								// A form registration has no platform icon, so an empty head icon
								// is passed.
								intent.putExtra("HeadIcon", "");
								startActivityForResult(intent, 200);
							}
						}

						@Override
						public void PostDataError(ResultInfo result) {
							showToast(R.string.register_fail);
							hideLoading();
						}
					});
		}
	}

	/**
	 * Reports an empty field and a bad format with separate toasts. Returns true only when the
	 * field is non-empty and passes AppUtils.checkEmail.
	 */
	private boolean checkEmail() {
		boolean ifOk = false;

		if (StringUtils.isEmpty(mRegisterEmail.getText().toString())) {
			showToast(R.string.register_email_null);
		} else if (!AppUtils.checkEmail(mRegisterEmail.getText().toString())) {
			showToast(R.string.register_email_err);
		} else {
			ifOk = true;
		}

		return ifOk;
	}

	/**
	 * Same pattern for the password, validated by AppUtils.checkPasswd.
	 */
	private boolean checkPawd() {
		boolean ifOk = false;

		if (StringUtils.isEmpty(mRegisterPasswd.getText().toString())) {
			showToast(R.string.register_passwd_null);
		} else if (!AppUtils.checkPasswd(mRegisterPasswd.getText().toString())) {
			showToast(R.string.register_passwd_err);
		} else {
			ifOk = true;
		}
		return ifOk;
	}

	private boolean checkNickName() {
		boolean ifOk = false;

		if (StringUtils.isEmpty(mRegisterNickName.getText().toString())) {
			showToast(R.string.register_nickname_null);
		} else if (!AppUtils.checkNickName(mRegisterNickName.getText().toString())) {
			showToast(R.string.register_nickname_err);
		} else {
			ifOk = true;
		}
		return ifOk;
	}

	private void showToast(int id) {
		Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored and the dialog is created once by showDialog(0), which sets
		// mLoadingBar. It is non-cancelable while a request runs.
		Dialog dialog = new Dialog(this, R.style.LoginDialogTheme);
		dialog.setContentView(R.layout.login_bar_layout);
		dialog.setCancelable(false);
		mLoadingBar = (LoadingBar) dialog.findViewById(R.id.login_loading_bar);
		return dialog;
	}

	private void showLoading(int strId) {
		showDialog(0);
		// Needs showDialog first, because mLoadingBar is null until the dialog has been created
		// once.
		mLoadingBar.setText(getResources().getString(strId));
	}

	private void hideLoading() {
		dismissDialog(0);
		mLoadingBar.setText("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handled whatever the result code: the head icon is reset and success is shown, but this
		// activity stays open.
		if (requestCode == 200) {
			AppConfig.getInstance(this).setConfig("user.headicon", "");
			showToast(R.string.register_succ);
		}
	}
}
