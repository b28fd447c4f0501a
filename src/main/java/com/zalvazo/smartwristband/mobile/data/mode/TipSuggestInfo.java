/*
 * Serializable page of suggestion strings with previous and next page strings and a page count,
 * copyable through a clone that duplicates the content array.
 */
package com.zalvazo.smartwristband.mobile.data.mode;

import java.io.Serializable;
import java.util.Arrays;

public class TipSuggestInfo implements Serializable, Cloneable{
	private static final long serialVersionUID = 1L;

	private String[] Content;
	private String PrevPage;
	private String NextPage;
	private int PageCount;
	
	
	public String[] getContent() {
		return Content;
	}
	public void setContent(String[] content) {
		Content = content;
	}
	public String getPrevPage() {
		return PrevPage;
	}
	public void setPrevPage(String prevPage) {
		PrevPage = prevPage;
	}
	public String getNextPage() {
		return NextPage;
	}
	public void setNextPage(String nextPage) {
		NextPage = nextPage;
	}
	public int getPageCount() {
		return PageCount;
	}
	public void setPageCount(int pageCount) {
		PageCount = pageCount;
	}
	/**
	 * Builds a new object instead of calling super.clone. It copies the page strings and the
	 * count, and it clones the Content array, so replacing a slot in the copy leaves the original
	 * array untouched, while the string elements themselves are shared.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		TipSuggestInfo tips = new TipSuggestInfo();
		tips.PrevPage = this.PrevPage;
		tips.NextPage = this.NextPage;
		tips.PageCount = this.PageCount;
		tips.Content = this.Content.clone();
		return tips;
	}
	@Override
	public String toString() {
		return "TipSuggestInfo [Content=" + Arrays.toString(Content)
				+ ", PrevPage=" + PrevPage + ", NextPage=" + NextPage
				+ ", PageCount=" + PageCount + "]";
	}
	
	
}
