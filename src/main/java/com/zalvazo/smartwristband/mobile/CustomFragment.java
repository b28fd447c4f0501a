/*
 * Base class for screens shown over MainActivity. While alive it disables the sliding menu,
 * registers itself as the activity's key listener and wires the activity's title bar, whose back
 * arrow pops the fragment back stack. onDestroy undoes the menu and listener changes, so
 * subclasses that override these lifecycle methods must call super.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalvazo.smartwristband.mobile.common.CustomFragmentOnKeyDown;

public abstract class CustomFragment extends SherlockFragment implements CustomFragmentOnKeyDown{
	public MainActivity hostActivity;
	private View rootView;
	private TextView mTextTitle = null;
	private ImageView mTitleBack = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, because any other activity fails this cast.
		hostActivity = (MainActivity)activity;
		hostActivity.setCustomFragmentListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// The title views belong to the host's layout, not this fragment's view, so they can be
		// found here before onCreateView runs. Subclasses rely on this when they call setTitle
		// from onCreateView.
		mTextTitle = (TextView) hostActivity.findViewById(R.id.text_title);
		mTitleBack = (ImageView) hostActivity.findViewById(R.id.image_back);
		mTitleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hostActivity.getSupportFragmentManager().popBackStack();
			}
		});
		hostActivity.getSlidingMenu().setSlidingEnabled(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.test_fragment_layout, null);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		hostActivity.getSlidingMenu().setSlidingEnabled(true);
		hostActivity.setCustomFragmentListener(null);
	}

	public void setTitle(int resId, final int leftpadding){
		if(mTextTitle!=null){
			// The left padding is the given one, and the other three sides keep their current values.
			mTextTitle.setPadding(leftpadding, mTextTitle.getPaddingTop(), mTextTitle.getPaddingRight(), mTextTitle.getPaddingBottom());
			mTextTitle.setText(resId);
		}
	}

	public void setTitle(int resId){
		if(mTextTitle!=null){
			mTextTitle.setText(resId);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true only for the first event of a back-key press, never for its auto-repeats.
		return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
	}
	
}
