/*
 * Shows one page of sport or sleep tips: a title and image chosen by type, then the joined tip
 * lines and the joined advice lines. Data come from newInstance, or from the arguments after
 * re-creation. onAttach then starts a server fetch for every page except position 0. The reply
 * replaces the shown copy and writes the next and previous page links back into the metadata
 * object; onCreateView shows whichever copy is current.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalvazo.smartwristband.mobile.data.mode.ResultInfo;
import com.zalvazo.smartwristband.mobile.data.mode.TipsInfo;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;

public class TipsContentFragment extends SherlockFragment {
	private TextView mTipTitle;
	private TextView mTipContent;
	private TextView mTipSuggestTitle;
	private TextView mTipSuggestContent;
	private ImageView mTipImage;
	private View mRootView;
	private int mTipType;
	private int mPosition;
	/**
	 * mTipsInfo is the copy shown on screen; mMetaData supplies the fetch link, and when set in
	 * newInstance it is the caller's own object, not a copy.
	 */
	private TipsInfo mTipsInfo;
	private TipsInfo mMetaData;

	public static TipsContentFragment newInstance(int tipType, int position, TipsInfo obj) {
		TipsContentFragment f = new TipsContentFragment();
		f.mTipType = tipType;
		f.mPosition = position;
		f.mTipsInfo = (TipsInfo)obj.clone();
		f.mMetaData = obj;
		// kept as arguments too, for a page re-created through the empty constructor
		Bundle args = new Bundle();
		args.putInt("TipType", tipType);
		args.putInt("Position", position);
		args.putSerializable("TipObject", obj);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// mMetaData is null only when the page was re-created without newInstance, so the fields
		// are then restored from the arguments.
		if (mMetaData == null) {
			mTipType = getArguments().getInt("TipType");
			mPosition = getArguments().getInt("Position");
			mMetaData = (TipsInfo) getArguments().getSerializable("TipObject");
			mTipsInfo = (TipsInfo) mMetaData.clone();
		}
		// Runs on every attach, before onCreateView, so the reply may arrive before or after the
		// views exist.
		getTipInfo();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.tips_content_layout, null);
		
		initViews();
		
		return mRootView;
	}

	private void initViews() {
		mTipTitle = (TextView)mRootView.findViewById(R.id.tips_title);
		mTipContent = (TextView)mRootView.findViewById(R.id.tips_content);
		mTipSuggestTitle = (TextView)mRootView.findViewById(R.id.tips_suggests_title);
		mTipSuggestContent = (TextView)mRootView.findViewById(R.id.tips_suggest_content);
		mTipImage = (ImageView)mRootView.findViewById(R.id.tips_image);
		
		// Types 2 and 3 pick sport or sleep; any other value keeps the layout's own title and
		// image.
		if (mTipType == 2) {
			mTipTitle.setText(R.string.sport_tips_title);
			mTipImage.setImageResource(R.drawable.sport);
		} else if (mTipType == 3) {
			mTipTitle.setText(R.string.sleep_tips_title);
			mTipImage.setImageResource(R.drawable.sleep);
		}
		
		showContent();
	}
	
	/**
	 * Entries are joined with no separator, so {"A.", "B."} shows as "A.B."; the builder is then
	 * emptied and reused for the advice.
	 */
	private void showContent() {
		StringBuilder strBuilder = new StringBuilder();
		for (int i = 0; i < mTipsInfo.getTips().length; i++) {
			strBuilder.append(mTipsInfo.getTips()[i]);
		}
		mTipContent.setText(strBuilder.toString());
		
		strBuilder.delete(0, strBuilder.length());
		for (int i = 0; i < mTipsInfo.getAdvise().getContent().length; i++) {
			strBuilder.append(mTipsInfo.getAdvise().getContent()[i]);
		}
		mTipSuggestContent.setText(strBuilder.toString());
	}
	
	private void getTipInfo() {
		String strUrl = mMetaData.getAdvise().getNextPage();
		// Position 0 shows the data it was given as is; other positions request the page named by
		// the metadata's next-page link.
		if (mPosition != 0) {
			showPDialog();
			AppServerManager serverMgr = AppServerManager.getInstance((AppApplication)getActivity().getApplication());
			serverMgr.getTipInfo(new AppServerManager.PostDataCallback() {
				
				@Override
				public void PostDataSucc(Object datas) {
					TipsInfo tipsInfo = (TipsInfo)datas;
					hidePDialog();
					if (tipsInfo != null) {
						mTipsInfo = tipsInfo;
						// Storing the reply's links in mMetaData means a later fetch from this
						// object uses the reply's next-page link.
						mMetaData.getAdvise().setNextPage(tipsInfo.getAdvise().getNextPage());
						mMetaData.getAdvise().setPrevPage(tipsInfo.getAdvise().getPrevPage());
						// the page's views may not be made yet (onCreateView shows mTipsInfo then)
						if (mTipContent != null)
							showContent();
					}
				}
				
				@Override
				public void PostDataError(ResultInfo result) {
					// On failure only the indicator is hidden, and the page keeps the data it was
					// given.
					hidePDialog();
				}
			}, strUrl);
		}
	}

	private void showPDialog() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgress(10000);
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}
	}
	
	private void hidePDialog() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}
}
