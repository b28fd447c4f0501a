/*
 * Models the two tip switches of a push message, sport and sleep, which Gson reads from JSON.
 * containKeyWords is a cheap text test that callers can run before parsing.
 */
package com.zalvazo.smartwristband.jpush;

import com.google.gson.Gson;

import java.io.Serializable;

//{"SportTips":true,"SleepTips":true}
public class PushCategory implements Serializable{
	private static final long serialVersionUID = 1L;
	private boolean SportTips;
	private boolean SleepTips;
	
	/**
	 * Gson matches JSON keys to field names, so the fields keep the capitalised SportTips and
	 * SleepTips spelling. A missing key leaves its field false, and a null string returns null.
	 */
	public static PushCategory parse(String json){
		Gson gson = new Gson();
		return gson.fromJson(json, PushCategory.class);
	}
	
	public boolean isSportTips() {
		return SportTips;
	}
	public void setSportTips(boolean sportTips) {
		this.SportTips = sportTips;
	}
	public boolean isSleepTips() {
		return SleepTips;
	}
	public void setSleepTips(boolean sleepTips) {
		this.SleepTips = sleepTips;
	}
	
	/**
	 * This only tests substrings, so any text that merely mentions either key passes, and null
	 * fails.
	 */
	public static boolean containKeyWords(String s) {
		if(s!=null && (s.contains("SportTips") || s.contains("SleepTips"))){
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "PushCategory [SportTips=" + SportTips + ", SleepTips="
				+ SleepTips + "]";
	}
}
