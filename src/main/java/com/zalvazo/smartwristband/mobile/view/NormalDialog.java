/*
 * Builds a custom dialog from the normal_dialog layout, looking up its title, message, loading,
 * password, checkbox and button views once in the constructor and keeping them in fields that the
 * setters fill in. Each content setter also makes its section visible, so callers configure only
 * the parts they need and then call show. show, dismiss and isShowing check the activity state and
 * whether the dialog is already up. A static helper separately shows a stock OK/Cancel alert on
 * the UI thread.
 */
package com.zalvazo.smartwristband.mobile.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvazo.smartwristband.mobile.R;

public class NormalDialog {
	
	private Activity mContext;
	private LayoutInflater mInflater;
	private TextView mTitleText;
	private TextView mMessageText;
	private View mLoadingProgressView;
	private TextView mLoadingText;
	private EditText mPasswordEdit;
	private View mButtonLayout;
	private Button mLeftButton;
	private Button mRightButton;
	
	private LinearLayout mPasswordLayout;
	private CheckBox mCheckBox;
	
	private boolean mBackEnable;
	
	Dialog mDialog;
	
	/**
	 * Checks the activity before posting, then builds and shows the alert on the UI thread; any
	 * exception raised while showing is swallowed by tryOnUiThread, so the caller gets no error if
	 * the dialog cannot appear.
	 */
	public static void commonDialog(final Activity activity, final int title, final int text, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener) {
        if (!activity.isFinishing()) {
        	tryOnUiThread(activity, new Runnable() {
    			
    			@Override
    			public void run() {
    				 new AlertDialog.Builder(activity)  
    		         .setTitle(title)  
    		         .setMessage(text) 
    		         .setIcon(android.R.drawable.ic_dialog_alert)  
    		         .setPositiveButton(android.R.string.ok, okListener)  
    		         .setNegativeButton(android.R.string.cancel,cancelListener).show().setOwnerActivity(activity);  
    			}
    		});
        }
    }
	
	/**
	 * Posts the runnable to the activity's UI thread, running it at once if already on that
	 * thread, and discards any exception it throws.
	 */
	private static void tryOnUiThread(Activity activity, final Runnable runnable) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try{
					runnable.run();
				}catch (Exception e) {
					// failures while showing the dialog are ignored
				}
			}
		});
	}
	
	public NormalDialog(final Activity context){
		mContext = context;
		mInflater = LayoutInflater.from(context);
		final View dialogView = mInflater.inflate(R.layout.normal_dialog, null);
		
		mTitleText = (TextView) dialogView.findViewById(R.id.text_title);
		mMessageText = (TextView) dialogView.findViewById(R.id.text_message);
		mLoadingProgressView = dialogView.findViewById(R.id.layout_loading_progress);
		mLoadingText = (TextView) dialogView.findViewById(R.id.loading_view_text);
		
		mPasswordEdit = (EditText) dialogView.findViewById(R.id.edit_password);
		
		mButtonLayout = dialogView.findViewById(R.id.layout_button);
		mLeftButton = (Button) dialogView.findViewById(R.id.button_left);
		mRightButton = (Button) dialogView.findViewById(R.id.button_right);
		
		mPasswordLayout = (LinearLayout) dialogView.findViewById(R.id.layout_password);
		mCheckBox = (CheckBox) dialogView.findViewById(R.id.checkbox_select);
		
		mDialog = new Dialog(context, R.style.Normal_Dialog);
		mDialog.setContentView(dialogView);
		
		// With back enabled, the back key dismisses the dialog and also finishes the owning
		// activity; other keys, or back while disabled, are not consumed and get the dialog's
		// default handling.
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean isconsumed = false;
				if (mBackEnable && keyCode == KeyEvent.KEYCODE_BACK) {
					mDialog.dismiss();
					context.finish();
					isconsumed = true;
				}
				return isconsumed;
			}
		});
	}
	
	public void setBackEnable(boolean enable){
		mBackEnable = enable;
	}
	
	public void setTitle(String text){
		mTitleText.setText(text);
	}
	
	public void setTitle(int textId){
		mTitleText.setText(mContext.getString(textId));
	}
	
	public void setMessage(int textId){
		setMessage(textId, true);
	}
	
	public void setMessage(String text){
		setMessage(text, true);
	}
	
	/**
	 * The message view is made visible on every call; centring is horizontal only, and false
	 * aligns the text left.
	 */
	public void setMessage(String text,boolean isWordCenter){
		mMessageText.setVisibility(View.VISIBLE);
		mMessageText.setText(text);
		if(isWordCenter){
			mMessageText.setGravity(Gravity.CENTER_HORIZONTAL);
		}else{
			mMessageText.setGravity(Gravity.LEFT);
		}
	}
	
	public void setMessage(int textId,boolean isWordCenter){
		mMessageText.setVisibility(View.VISIBLE);
		mMessageText.setText(mContext.getString(textId));
		if(isWordCenter){
			mMessageText.setGravity(Gravity.CENTER_HORIZONTAL);
		}else{
			mMessageText.setGravity(Gravity.LEFT);
		}
	}
	
	/**
	 * Makes the loading progress view visible before setting the text.
	 */
	public void setLoadingText(String text){
		mLoadingProgressView.setVisibility(View.VISIBLE);
		mLoadingText.setText(text);
	}
	
	public void setLoadingText(int textId){
		mLoadingProgressView.setVisibility(View.VISIBLE);
		mLoadingText.setText(mContext.getString(textId));
	}
	
	public void setEditTextVisibile(boolean flag){
		if(flag){
			mPasswordLayout.setVisibility(View.VISIBLE);
		}else{
			mPasswordLayout.setVisibility(View.GONE);
		}
	}
	
	public EditText getEdit(){
		return mPasswordEdit;
	}

	/**
	 * Adds rather than replaces, so each call stacks another watcher on the password field.
	 */
	public void setEditTextChangeListener(TextWatcher watcher){
		mPasswordEdit.addTextChangedListener(watcher);
	}
	
	public void setCheckListener(CompoundButton.OnCheckedChangeListener listener){
		mCheckBox.setOnCheckedChangeListener(listener);
	}
	
	/**
	 * The custom background set here is replaced if setLeftButtonEnable is called later, since
	 * that method also sets the background.
	 */
	public void setLeftButton(int textId,int resId){
		setLeftButton(textId);
		mLeftButton.setBackgroundResource(resId);
	}
	
	/**
	 * Shows the whole button row, not just the left button.
	 */
	public void setLeftButton(String text){
		mButtonLayout.setVisibility(View.VISIBLE);
		mLeftButton.setText(text);
	}
	
	public void setLeftButton(int textId){
		mButtonLayout.setVisibility(View.VISIBLE);
		mLeftButton.setText(mContext.getString(textId));
	}
	
	/**
	 * Swaps the background to mark the state as well as enabling or disabling clicks.
	 */
	public void setLeftButtonEnable(boolean enable){
		if (enable) {
			mLeftButton.setBackgroundResource(R.drawable.btn_normal_selector);
		} else {
			mLeftButton.setBackgroundResource(R.drawable.tv_collection_focus);
		}
		mLeftButton.setEnabled(enable);
	}
	
	public void setRightButtonEnable(boolean enable){
		if (enable) {
			mRightButton.setBackgroundResource(R.drawable.btn_normal_selector);
		} else {
			mRightButton.setBackgroundResource(R.drawable.tv_collection_focus);
		}
		mRightButton.setEnabled(enable);
	}
	
	/**
	 * Only the right button's own visibility changes here; the surrounding button row is made
	 * visible by the left-button setters.
	 */
	public void setRightButton(String text){
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setText(text);
	}
	
	public void setRightButton(int textId){
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setText(mContext.getString(textId));
	}
	
	/**
	 * A which of 0 targets the left button and 1 the right; any other value is ignored.
	 */
	public void setButtonListener(int which,View.OnClickListener listener){
		switch (which) {
		case 0:
			mLeftButton.setOnClickListener(listener);
			break;
		case 1:
			mRightButton.setOnClickListener(listener);
		default:
			break;
		}
	}
	
	
	public void show(){
		// Skipped while the activity is finishing or when the dialog is already up, so repeated
		// calls do nothing.
		if(!mContext.isFinishing() && mDialog != null && !mDialog.isShowing()){
			mDialog.show();
		}
	}
	
	public void dismiss(){
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
	}
	
	public boolean isShowing() {
		// Reports false once the activity is finishing, even if the dialog window is still up.
		if(!mContext.isFinishing() && mDialog != null && mDialog.isShowing()){
			return true;
		}
		return false;
	}
	
}
