/*
 * Serializable sleep record ordered by the endtime inherited from BasicInfo, holding a string uid,
 * the int values calorie, rollover and model, and a separate database id.
 */
package com.zalvazo.smartwristband.mobile.data.mode;

import java.io.Serializable;

public class SleepInfo extends BasicInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;

	private String uid;

	private int calorie;

	private int rollover;

	private int model;
	
	//数据库表自增Id
	private int _uid;
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getCalorie() {
		return calorie;
	}

	public void setCalorie(int calorie) {
		this.calorie = calorie;
	}

	public int getRollover() {
		return rollover;
	}

	public void setRollover(int rollover) {
		this.rollover = rollover;
	}

	public int getModel() {
		return model;
	}

	public void setModel(int model) {
		this.model = model;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * The database id is stored in _uid, which is separate from the string uid. getDbId returns
	 * it, and toString prints it under the name _uid.
	 */
	public void setDbId(int dbId) {
		this._uid = dbId;
	}
	
	public int getDbId() {
		return this._uid;
	}

	@Override
	public String toString() {
		return "SleepInfo [uid=" + uid + ", calorie=" + calorie + ", rollover="
				+ rollover + ", model=" + model + ", _uid=" + _uid + "]";
	}
	
	
}
