/*
 * Abstract base giving subclasses a public endtime and an ascending natural ordering by it.
 */
package com.zalvazo.smartwristband.mobile.data.mode;

public abstract class BasicInfo implements Comparable<BasicInfo>{
	public long endtime;

	public long getEndtime() {
		return endtime;
	}

	public void setEndtime(long endtime) {
		this.endtime = endtime;
	}

	/**
	 * Compares the longs directly and returns -1, 0 or 1, so an endtime of 5 against 9 gives -1.
	 */
	public int compareTo(BasicInfo entity) {
		return this.endtime < entity.endtime ? -1 : (this.endtime == entity.endtime ? 0 : 1);
	}

	@Override
	public String toString() {
		return "BasicInfo [endtime=" + endtime + "]";
	}
	
	
}
