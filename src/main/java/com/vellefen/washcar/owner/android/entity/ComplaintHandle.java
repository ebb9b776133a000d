/*
 * Records how a complaint was settled: a mode code and two amounts in cents.
 */
package com.vellefen.washcar.owner.android.entity;

import java.io.Serializable;

public class ComplaintHandle implements Serializable {
	private static final long serialVersionUID = -3655162336003280299L;

    Integer repayMode = null;           // 1: 返款, 2: 和解
    /**
     * Amounts are whole cents, e.g. 1050 means 10.50; they are boxed, so an amount that was not
     * given stays null rather than 0.
     */
    Integer repayAmount = null;         // 账户返款额(分)
    Integer offlineRepay = null;        // 现金赔偿额(分)

    public Integer getRepayMode() {
        return repayMode;
    }

    public void setRepayMode(Integer repayMode) {
        this.repayMode = repayMode;
    }

    public Integer getRepayAmount() {
        return repayAmount;
    }

    public void setRepayAmount(Integer repayAmount) {
        this.repayAmount = repayAmount;
    }

    public Integer getOfflineRepay() {
        return offlineRepay;
    }

    public void setOfflineRepay(Integer offlineRepay) {
        this.offlineRepay = offlineRepay;
    }
}
