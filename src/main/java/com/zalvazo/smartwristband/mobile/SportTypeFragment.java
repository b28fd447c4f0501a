/*
 * Shows sport-type radio buttons and reports the label of the checked one. onCreateView must run
 * first, since init finds the views there; each getSportType call also installs a listener that
 * keeps sprotType in step with later checks.
 */
package com.zalvazo.smartwristband.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SportTypeFragment extends CustomFragment {
	
	private RadioGroup radioGroup;
	private RadioButton radio_sleep;
	private RadioButton radio_foot;
	private RadioButton radio_running;
	private RadioButton radio_cycle;
	private RadioButton radio_swimming;
	private RadioButton radio_backetball;
	/**
	 * Holds the displayed text of the checked button, so its value follows the app's current
	 * strings rather than an id; it is null when nothing is checked.
	 */
	private String sprotType;
	private View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.sport_type, null);
		init();
		setTitle(R.string.sport_type);
		return view;
	}
	
	public void init() {
		radioGroup  = (RadioGroup)view.findViewById(R.id.radioGroup_sport_type);
		radio_sleep = (RadioButton)view.findViewById(R.id.radio_sleep);
		radio_foot = (RadioButton)view.findViewById(R.id.radio_foot);
		radio_running  = (RadioButton)view.findViewById(R.id.radio_running);
		radio_cycle = (RadioButton)view.findViewById(R.id.radio_cycle);
		radio_swimming = (RadioButton)view.findViewById(R.id.radio_swimming);
		radio_backetball = (RadioButton)view.findViewById(R.id.radio_backetball);
		radioGroup.setEnabled(false);
	}
	
	/**
	 * Each call replaces the listener from any previous call, because a RadioGroup holds only one
	 * change listener.
	 */
	public String getSportType() {
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio_sleep:
					sprotType = radio_sleep.getText().toString();
					break;
				case R.id.radio_foot:
					sprotType = radio_foot.getText().toString();
					break;
				case R.id.radio_running:
					sprotType = radio_running.getText().toString();
					break;
				case R.id.radio_cycle:
					sprotType = radio_cycle.getText().toString();
					break;
				case R.id.radio_swimming:
					sprotType = radio_swimming.getText().toString();
					break;
				case R.id.radio_backetball:
					sprotType = radio_backetball.getText().toString();
					break;
				}
			}
		});
		// the listener sees later changes only: the type checked now is read here
		View checked = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
		// With nothing checked the group reports -1, the lookup finds no view and null is
		// returned; otherwise the returned value is the button's text.
		sprotType = checked == null ? null : ((RadioButton) checked).getText().toString();
		return sprotType;
	}
}
