/*
 * Mutable holder for one sport entry: an int mode, a float calorie value, an int step value and a
 * duration kept as an unparsed string.
 */
package com.zalvazo.smartwristband.mobile.data.mode;

public class SportTimeLineInfo{
	
	private int sportMode;
	private float caloric;
	/**
	 * Kept as text, so no duration arithmetic happens here, and whatever the setter receives is
	 * returned and printed unchanged.
	 */
	private String durationTime; 
	private int step;
	public int getSportMode() {
		return sportMode;
	}
	public void setSportMode(int sportMode) {
		this.sportMode = sportMode;
	}
	public float getCaloric() {
		return caloric;
	}
	public void setCaloric(float caloric) {
		this.caloric = caloric;
	}
	public String getDurationTime() {
		return durationTime;
	}
	public void setDurationTime(String durationTime) {
		this.durationTime = durationTime;
	}
	public int getStep() {
		return step;
	}
	public void setStep(int step) {
		this.step = step;
	}
	@Override
	public String toString() {
		return "SportTimeLineInfo [sportMode=" + sportMode + ", caloric="
				+ caloric + ", step=" + step + ", durationTime=" + durationTime
				+ "]";
	}

}
