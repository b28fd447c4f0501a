package com.zalvazo.smartwristband.mobile.data.mode;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * The user's profile on the server: sent as Gson JSON in param AddUserInfo and read back from
 * GetUserInfo by parse. The field names are the JSON keys.
 */
public class UserInformation implements Serializable{
	private static final long serialVersionUID = 1L;
	private String UId;
	private int Age;
	/** 1 man, 2 woman */
	private int Sex;
	private float Height;
	private float Weight;
	private String NickName;
	private String HeadIcon;
	/** "y/M/d" */
	private String BornDate;
	/** key of the local cache copy; not part of the JSON */
	private transient String cacheKey;
	
	public static UserInformation parse(String json){
		Gson gson = new Gson();
		return gson.fromJson(json, UserInformation.class);
	}
	public void setUid(String uid) {
		UId = uid;
	}
	public void setAge(int age) {
		Age = age;
	}
	public int getSex() {
		return Sex;
	}
	public void setSex(int sex) {
		Sex = sex;
	}
	public float getHeight() {
		return Height;
	}
	public void setHeight(float height) {
		Height = height;
	}
	public float getWeight() {
		return Weight;
	}
	public void setWeight(float weight) {
		Weight = weight;
	}
	public void setNickname(String nickname) {
		NickName = nickname;
	}
	public String getHeadIcon() {
		return HeadIcon;
	}
	public void setHeadIcon(String headIcon) {
		HeadIcon = headIcon;
	}
	public String getBornDate() {
		return BornDate;
	}
	public void setBornDate(String bornDate) {
		BornDate = bornDate;
	}
	/**
	 * Marks this profile as the one cached locally under key (AppServerManager writes the file).
	 */
	public void setCache(String key) {
		cacheKey = key;
	}
	@Override
	public String toString() {
		return "UserInformation [UId=" + UId + ", Age=" + Age + ", Sex=" + Sex
				+ ", Height=" + Height + ", Weight=" + Weight + ", NickName="
				+ NickName + ", HeadIcon=" + HeadIcon + ", BornDate=" + BornDate
				+ ", cacheKey=" + cacheKey + "]";
	}
}
