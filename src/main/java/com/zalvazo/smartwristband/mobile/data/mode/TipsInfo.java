/*
 * Tip strings plus one TipSuggestInfo, filled from JSON by Gson through the field names Tips and
 * Advise, and deep-copied by clone.
 */
package com.zalvazo.smartwristband.mobile.data.mode;

import com.google.gson.Gson;

import java.io.Serializable;

public class TipsInfo implements Serializable,Cloneable{
	private static final long serialVersionUID = 1L;
	private String[] Tips;
	private TipSuggestInfo Advise;
	
	public static TipsInfo parse(String json){
		Gson gson = new Gson();
		return gson.fromJson(json, TipsInfo.class);
	}
	public String[] getTips() {
		return Tips;
	}
	public void setTips(String[] tips) {
		Tips = tips;
	}
	public TipSuggestInfo getAdvise() {
		return Advise;
	}
	public void setAdvise(TipSuggestInfo advise) {
		Advise = advise;
	}
	
	/**
	 * Copies the Tips array and clones Advise through its own clone. If that throws
	 * CloneNotSupportedException, the trace is printed and null is returned instead of a partial
	 * copy.
	 */
	@Override
	public Object clone() {
		TipsInfo tipsInfo  =new TipsInfo();
		tipsInfo.Tips = this.Tips.clone();
		try {
			tipsInfo.Advise = (TipSuggestInfo) this.Advise.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			tipsInfo = null;
		}
		return tipsInfo;
	}
}
