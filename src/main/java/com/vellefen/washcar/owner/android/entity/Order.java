/*
 * A Serializable order record: car details held as text, the chosen service, the amount in cents,
 * and booking and audit times as epoch milliseconds.
 */
package com.vellefen.washcar.owner.android.entity;

import java.io.Serializable;

public class Order implements Serializable {
	/**
	 * Fixed, so serialized orders stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 100442833709071429L;

    /**
     * Every field is boxed or a String, so anything missing from the source stays null instead of
     * taking a default such as 0.
     */
    Integer id = null;                  // 订单ID
    /**
     * Kept as a String, so comparisons with status values must use equals, not ==.
     */
    String status = null;               // 订单状态, 见 Constants.OrderStatus
    String carNumber = null;            // 车牌号
    /**
     * Unlike CarProperty, where carType is text, here it is a numeric code.
     */
    Integer carType = null;             // 1: 轿车, 2: 越野车
    String carMode = null;              // 车型
    String carColor = null;             // 颜色、品牌
    String stopPosition = null;         // 停车位置
    String serviceItem = null;          // 服务项目
    /**
     * In cents: 2500 means 25.00.
     */
    Integer orderAmount = null;         // 订单金额(分)
    String remark = null;               // 车主嘱咐
    /**
     * In milliseconds, so dividing by 1000 gives seconds; e.g. 3600000 between reserveStart and
     * reserveEnd is a one-hour window.
     */
    Long reserveStart = null;           // 预约开始时间(毫秒)
    Long reserveEnd = null;             // 预约结束时间(毫秒)
    Long gmtCreate = null;              // 下单时间(毫秒)
    Long gmtModify = null;              // 最后修改时间(毫秒)
    /**
     * Kept as one comma-separated string; nothing here splits it.
     */
    String imgPath = null;              // 服务图片, 逗号分隔的路径对

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public Integer getCarType() {
        return carType;
    }

    public void setCarType(Integer carType) {
        this.carType = carType;
    }

    public String getCarMode() {
        return carMode;
    }

    public void setCarMode(String carMode) {
        this.carMode = carMode;
    }

    public String getCarColor() {
        return carColor;
    }

    public void setCarColor(String carColor) {
        this.carColor = carColor;
    }

    public String getStopPosition() {
        return stopPosition;
    }

    public void setStopPosition(String stopPosition) {
        this.stopPosition = stopPosition;
    }

    public String getServiceItem() {
        return serviceItem;
    }

    public void setServiceItem(String serviceItem) {
        this.serviceItem = serviceItem;
    }

    public Integer getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(Integer orderAmount) {
        this.orderAmount = orderAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getReserveStart() {
        return reserveStart;
    }

    public void setReserveStart(Long reserveStart) {
        this.reserveStart = reserveStart;
    }

    public Long getReserveEnd() {
        return reserveEnd;
    }

    public void setReserveEnd(Long reserveEnd) {
        this.reserveEnd = reserveEnd;
    }

    public Long getGmtCreate() {
        return gmtCreate;
    }

    public void setGmtCreate(Long gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public Long getGmtModify() {
        return gmtModify;
    }

    public void setGmtModify(Long gmtModify) {
        this.gmtModify = gmtModify;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }
}
