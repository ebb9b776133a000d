/*
 * A single-method listener that receives a Result object through updateResult.
 */
package com.vellefen.android.common.pay.alipay;

public interface AliPayCallback {
	void updateResult(Result result);
}
