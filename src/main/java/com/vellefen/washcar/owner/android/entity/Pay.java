/*
 * A Serializable record of a payment mode and an amount.
 */
package com.vellefen.washcar.owner.android.entity;

import java.io.Serializable;

public class Pay implements Serializable {
	private static final long serialVersionUID = 2002126822424559769L;

    /**
     * A String, so compare it with equals.
     */
    String payMode = null;              // 支付方式, 见 Constants.PayType
    /**
     * In cents, e.g. 1999 is 19.99; null when not set.
     */
    Integer payAmount = null;           // 支付金额(分)

    public String getPayMode() {
        return payMode;
    }

    public void setPayMode(String payMode) {
        this.payMode = payMode;
    }

    public Integer getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(Integer payAmount) {
        this.payAmount = payAmount;
    }
}
