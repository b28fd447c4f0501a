/*
 * Plain holder pairing an int image value with a string value, with no checking or conversion in
 * either accessor.
 */
package com.zalvazo.smartwristband.mobile.data.mode;

public class FootInfo {

	private int foot_image;
	
	private String foot_num;

	public int getFoot_image() {
		return foot_image;
	}

	public void setFoot_image(int foot_image) {
		this.foot_image = foot_image;
	}

	public String getFoot_num() {
		return foot_num;
	}

	public void setFoot_num(String foot_num) {
		this.foot_num = foot_num;
	}
}
