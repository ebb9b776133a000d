/*
 * Holds the account balance in fen, read from a JSON reply by fastjson; if the reply lacks amount,
 * the value stays null.
 */
package com.vellefen.washcar.owner.android.entity;

import com.alibaba.fastjson.JSON;

public class UserAccount {

    Integer amount = null;              // 账户余额(分)

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public static UserAccount parseUserAccount(String json) {
        return JSON.parseObject(json, UserAccount.class);
    }
}
