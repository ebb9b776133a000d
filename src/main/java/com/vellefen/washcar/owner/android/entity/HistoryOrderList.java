/*
 * Holds one page of Order items and how many pages there are in all.
 */
package com.vellefen.washcar.owner.android.entity;

import java.util.List;

public class HistoryOrderList {

    /**
     * Either field is null when not set, so a caller checks before use.
     */
    List<Order> datas = null;           // 当前页的订单
    Integer totalPage = null;           // 总页数

    public List<Order> getDatas() {
        return datas;
    }

    public void setDatas(List<Order> datas) {
        this.datas = datas;
    }

    public Integer getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(Integer totalPage) {
        this.totalPage = totalPage;
    }
}
