/*
 * Treats null and whitespace-only strings alike, e.g. "  " counts as empty.
 */
package com.vellefen.android.common.utils;

public class StringUtil {

	// 非 null 且去掉首尾空白后不为空
	public static boolean notEmpty(String str) {
		return str != null && str.trim().length() > 0;
	}
}
