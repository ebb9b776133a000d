/*
 * A Serializable promotion: which service item it prices, its text, a price in cents and a
 * validity window in epoch milliseconds.
 */
package com.vellefen.washcar.owner.android.entity;

import java.io.Serializable;

public class Promotion implements Serializable {
	private static final long serialVersionUID = 2412057817790768552L;

    Integer id = null;                  // 活动ID
    /**
     * A primitive int, unlike the other fields, so it is 0 rather than null when never set.
     */
    int serviceItemId;                  // 对应的服务项目ID
    String desc = null;                 // 活动说明
    /**
     * In cents: 1500 means 15.00.
     */
    Integer price = null;               // 活动价格(分)
    /**
     * Both bounds are boxed, so either can be null, and nothing here checks that start comes
     * before end.
     */
    Long startDate = null;              // 活动开始时间(毫秒)
    Long endDate = null;                // 活动结束时间(毫秒)

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getServiceItemId() {
        return serviceItemId;
    }

    public void setServiceItemId(int serviceItemId) {
        this.serviceItemId = serviceItemId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }
}
