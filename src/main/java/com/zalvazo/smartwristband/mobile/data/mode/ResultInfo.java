/*
 * Reads an error block out of a JSON API response and carries its integer code and message. parse
 * walks the top-level object, hands the value under the error tag to parseResultInfo, and skips
 * every other field. parseResultInfo then reads the code and message fields of that nested object.
 * The result stays null unless the error tag appears.
 */
package com.zalvazo.smartwristband.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

public class ResultInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String RESULT_INFO_TAG = "ZalvaZo_Error";
	public static final String RESULT_INFO_TAG2 = "ZalvaZo_Code";
	public static final int ERROR_CODE_NO_REGISTER = 10000;

	/**
	 * 结果信息
	 */
	private int mResultCode;
	private String mResultMessage;

	public ResultInfo() {
	}

	public ResultInfo(int code, String message) {
		this.mResultCode = code;
		this.mResultMessage = message;
	}

	public int getResultCode() {
		return mResultCode;
	}

	public void setResultCode(int mResultCode) {
		this.mResultCode = mResultCode;
	}

	public String getResultMessage() {
		return mResultMessage;
	}

	public void setResultMessage(String mResultMessage) {
		this.mResultMessage = mResultMessage;
	}

	/**
	 * 解析请求返回结果中的错误信息
	 * 
	 * @param is
	 *            api请求返回的数据流
	 */
	public static ResultInfo parse(InputStream is) {
		// Stays null when the top-level object has no error tag; if the tag appears more than
		// once, the last one read wins.
		ResultInfo resultInfo = null;
		JsonReader reader = new JsonReader(new InputStreamReader(is));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String tag = reader.nextName();
				if (tag.equals(RESULT_INFO_TAG)) {
					resultInfo = parseResultInfo(reader);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resultInfo;
	}

	private static ResultInfo parseResultInfo(JsonReader reader) {
		ResultInfo resultInfo = new ResultInfo();
		try {
			reader.beginObject();
			String tag = null;
			// Missing fields fall back to code 0 and a null message, and the setters run only
			// after the whole nested object has been read.
			int resultCode = 0;
			String resultMessage = null;
			while (reader.hasNext()) {
				tag = reader.nextName();
				if (tag.equals(RESULT_INFO_TAG2)) {
					resultCode = reader.nextInt();
				} else if (tag.equals("ZalvaZo_ErrorInfo")) {
					resultMessage = reader.nextString();
				} else {
					reader.skipValue();
				}
			}
			resultInfo.setResultCode(resultCode);
			resultInfo.setResultMessage(resultMessage);
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resultInfo;
	}

	@Override
	public String toString() {
		return "ResultInfo [mResultCode=" + mResultCode + ", mResultMessage="
				+ mResultMessage + "]";
	}

}
