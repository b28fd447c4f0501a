package com.zalvazo.smartwristband.mobile.data.mode;

/**
 * One segment of a night: its sleep mode (1 light, 2 deep), its length in minutes and its start and
 * stop times.
 */
public class SleepTimeLineInfo{
	
	private int sleepMode;
	private long sleepDurationTime;
	private String startTime;
	private String stopTime;
	public int getSleepMode() {
		return sleepMode;
	}
	public void setSleepMode(int sleepMode) {
		this.sleepMode = sleepMode;
	}
	public long getSleepDurationTime() {
		return sleepDurationTime;
	}
	public void setSleepDurationTime(long sleepDurationTime) {
		this.sleepDurationTime = sleepDurationTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public void setStopTime(String stopTime) {
		this.stopTime = stopTime;
	}
	@Override
	public String toString() {
		return "SleepTimeLineInfo [sleepMode=" + sleepMode + ", sleepDurationTime="
				+ sleepDurationTime + ", startTime=" + startTime + ", stopTime=" + stopTime
				+ "]";
	}

}
