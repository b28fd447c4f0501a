/*
 * Holds one sport record's values, which are filled in only through its setters; of its own
 * fields, only the database row id can be read back, through getDbId.
 */
package com.zalvazo.smartwristband.mobile.data.mode;

import java.io.Serializable;

/**
 * One sport record as uploaded to the server (Gson JSON in param Sports).
 */
public class SportInfo extends BasicInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;

	private String uid;

	private int calorie;

	private float distance;

	private int step;

	private int model;
	
	//数据库表自增Id
	private int _uid;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setCalorie(int calorie) {
		this.calorie = calorie;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public void setModel(int model) {
		this.model = model;
	}

	/**
	 * The id goes into _uid, and setDbId and getDbId are the only accessors of that field in this
	 * class.
	 */
	public void setDbId(int dbId) {
		this._uid = dbId;
	}
	
	public int getDbId() {
		return this._uid;
	}
}
