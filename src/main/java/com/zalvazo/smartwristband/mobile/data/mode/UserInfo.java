/*
 * Holds a user's int uid, a remember flag and a head icon URL string. parse fills only the uid and
 * the icon from a JSON response stream and reads the top-level fields UId and HeadIcon. It never
 * sets the remember flag, so that flag stays false until setRemember is called.
 */
package com.zalvazo.smartwristband.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

public class UserInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	private int mUid;
	
	private boolean mIsRemember;
	
	private String mHeadIconUrl;
	
	public int getUid() {
		return mUid;
	}

	public void setUid(int mUid) {
		this.mUid = mUid;
	}

	public boolean isUserRemember() {
		return mIsRemember;
	}

	public void setRemember(boolean isRemember) {
		this.mIsRemember = isRemember;
	}

	public String getHeadIconUrl() {
		return mHeadIconUrl;
	}

	public void setHeadIconUrl(String mHeadIconUrl) {
		this.mHeadIconUrl = mHeadIconUrl;
	}

	public static UserInfo parse(InputStream is){
		UserInfo info = new UserInfo();
		int Uid = 0;
		// When UId or HeadIcon is absent, the fields fall back to 0 and an empty string.
		String mHeadIcon = new String("");
		JsonReader reader = new JsonReader(new InputStreamReader(is));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String tag = reader.nextName();
				if (tag.equals("UId")) {
					Uid = reader.nextInt();
				} else if(tag.equals("HeadIcon")){
					mHeadIcon = reader.nextString();
				}else{
					reader.skipValue();
				}
			}
			info.setUid(Uid);
			info.setHeadIconUrl(mHeadIcon);
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}

	@Override
	public String toString() {
		return "UserInfo [mUid=" + mUid + ", mIsRemember=" + mIsRemember
				+ ", mHeadIconUrl=" + mHeadIconUrl + "]";
	}
	
	
}
