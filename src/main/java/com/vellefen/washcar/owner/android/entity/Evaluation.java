/*
 * A Serializable pair of a rating code and free text.
 */
package com.vellefen.washcar.owner.android.entity;

import java.io.Serializable;

public class Evaluation implements Serializable {
	private static final long serialVersionUID = -1718289774149539269L;

    /**
     * Boxed, so an unrated evaluation has a null level rather than 0, which would mean the top
     * rating.
     */
    Integer level = null;               // 0: 非常好, 1: 好, 2: 一般, 3: 差
    String remark = null;               // 评价内容

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
