/*
 * Upgrade description filled from JSON by Gson into fields named VersionCode, Version, UpDescribe,
 * DownPath and UpModel, with accessors and a toString for logging.
 */
package com.zalvazo.smartwristband.mobile.data.mode;

import android.util.Log;

import com.google.gson.Gson;

public class UpgradeData{
	
	private int VersionCode;
	
	private String Version;
	
	private String UpDescribe;
	
	private String DownPath;
	
	private String UpModel;

	public int getVersionCode() {
		return VersionCode;
	}

	public void setVersionCode(int versionCode) {
		VersionCode = versionCode;
	}

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}

	public String getUpDescribe() {
		return UpDescribe;
	}

	public void setUpDescribe(String upDescribe) {
		UpDescribe = upDescribe;
	}

	public String getDownPath() {
		return DownPath;
	}

	public void setDownPath(String downPath) {
		DownPath = downPath;
	}

	public String getUpModel() {
		return UpModel;
	}

	public void setUpModel(String upModel) {
		UpModel = upModel;
	}
	
	public static UpgradeData parse(String json){
		Log.i("Test", "---> "+json);
		Gson gson = new Gson();
		// The gate is a plain substring match on the raw text for three key names. For example, a
		// body that never contains the text UpModel returns null without Gson being run, and any
		// body that contains all three names is handed to Gson.
		if(json.contains("VersionCode") && json.contains("DownPath") && json.contains("UpModel")){
			return gson.fromJson(json, UpgradeData.class);
		}else{
			return null;
		}
	}

	@Override
	public String toString() {
		return "UpgradeData [VersionCode=" + VersionCode + ", Version="
				+ Version + ", UpDescribe=" + UpDescribe + ", DownPath="
				+ DownPath + ", UpModel=" + UpModel + "]";
	}
	
	
	
}
