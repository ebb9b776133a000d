/*
 * Pulls the text between "resultStatus={" and the next "}" out of a raw answer.
 */
package com.vellefen.android.common.pay.alipay;

/**
 * An Alipay answer, resultStatus={..};memo={..};result={..}. getCode is the resultStatus, or null
 * when the answer cannot be read.
 */
public class Result {
	private static final String STATUS = "resultStatus={";
	private String code;

	public Result(String raw) {
		int start = raw == null ? -1 : raw.indexOf(STATUS);
		int end = start < 0 ? -1 : raw.indexOf('}', start);
		// For "resultStatus={12};memo={}" start is 0 and end is 16, giving code "12"; a null
		// answer, a missing key or a missing brace leaves end at -1 and code null.
		if (end > 0)
			code = raw.substring(start + STATUS.length(), end);
	}

	public String getCode() {
		return code;
	}
}
