// Stand-in for the Alipay payment SDK (a billing service, not served by any registry).
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Takes a signed order string and answers in the Alipay result format. It answers unpaid
 * (6001, cancelled by the user) unless a test has called setPaid(true).
 */
public class PayTask {
	private static volatile boolean paid;
	private static volatile String lastOrder;

	public PayTask(Activity activity) {
	}

	/** Test hook: whether later payments answer paid (9000) or unpaid (6001). */
	public static void setPaid(boolean paid) {
		PayTask.paid = paid;
	}

	/** Test hook: the last order string handed to pay, or null. */
	public static String getLastOrder() {
		return lastOrder;
	}

	/**
	 * Returns at once, showing no payment screen, unlike the real SDK's blocking flow.
	 */
	public String pay(String orderInfo) {
		lastOrder = orderInfo;
		if (paid)
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
