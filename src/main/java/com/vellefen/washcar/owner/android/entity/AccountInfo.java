/*
 * A plain holder for account state: the login token with its expiry, the user id, gender,
 * lastName, the basic account record, and the lists of car stop positions and car property
 * records. Every field starts as null and has no access modifier, so classes in this package can
 * read or set it directly as well as through the accessors. Nothing here checks or derives a
 * value.
 */
package com.vellefen.washcar.owner.android.entity;

import java.util.List;

public class AccountInfo {

    List<CarStopPosition> positionsData = null;     // 车辆停放信息
    List<CarProperty> propertiesData = null;        // 车辆归属信息

    UserAccount accountData = null;         // 用户基本信息

    String lastName = null;                 // 上次登录输入的手机号

    String token = null;            // 登录认证
    Integer userId = null;
    String gender = null;           // 用户性别

    /**
     * This is a boxed Long, so an unset value is null rather than zero, and callers must check for
     * null before unboxing.
     */
    Long expireIn = null;           // 认证超时时间

    public List<CarStopPosition> getPositionsData() {
        return positionsData;
    }

    public void setPositionsData(List<CarStopPosition> positionsData) {
        this.positionsData = positionsData;
    }

    public List<CarProperty> getPropertiesData() {
        return propertiesData;
    }

    public void setPropertiesData(List<CarProperty> propertiesData) {
        this.propertiesData = propertiesData;
    }

    public UserAccount getAccountData() {
        return accountData;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Long getExpireIn() {
        return expireIn;
    }

    public void setExpireIn(Long expireIn) {
        this.expireIn = expireIn;
    }

    public void setAccountData(UserAccount accountData) {
        this.accountData = accountData;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
