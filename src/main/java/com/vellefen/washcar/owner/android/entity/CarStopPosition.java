/*
 * Holds a parking place as city, district and community names with their ids, plus park type and
 * spot text. It converts to JSON with fastjson and to Parcels for passing between components.
 */
package com.vellefen.washcar.owner.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType(ignores = "stability")     // Parcelable.getStability() 不属于数据
public class CarStopPosition implements Parcelable {

    /**
     * All numbers are boxed, so an unset id stays null in JSON and parcels instead of turning into
     * 0.
     */
    Integer id = null;
    Integer cityId = null;
    String cityName = null;             // 城市
    Integer districtId = null;
    String districtName = null;         // 区县
    Integer communityId = null;
    String communityName = null;        // 小区
    /**
     * parkName and parkType are stored separately, and nothing here keeps them in step, so setting
     * one does not change the other.
     */
    String parkName = null;             // 露天 / 地下
    Integer parkType = null;            // 0: 露天, 1: 地下
    String position = null;             // 具体停车位置

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getCityId() {
        return cityId;
    }

    public void setCityId(Integer cityId) {
        this.cityId = cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public Integer getDistrictId() {
        return districtId;
    }

    public void setDistrictId(Integer districtId) {
        this.districtId = districtId;
    }

    public String getDistrictName() {
        return districtName;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }

    public Integer getCommunityId() {
        return communityId;
    }

    public void setCommunityId(Integer communityId) {
        this.communityId = communityId;
    }

    public String getCommunityName() {
        return communityName;
    }

    public void setCommunityName(String communityName) {
        this.communityName = communityName;
    }

    public String getParkName() {
        return parkName;
    }

    public void setParkName(String parkName) {
        this.parkName = parkName;
    }

    public Integer getParkType() {
        return parkType;
    }

    public void setParkType(Integer parkType) {
        this.parkType = parkType;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String toJson() {
        // fastjson writes one key per getter and by default skips null values, so unset parts are
        // left out of the JSON.
        return JSON.toJSONString(this);
    }

    @Override
    public String toString() {
        // Ids and parkType are not printed, and an unset name shows as "null", e.g. a position
        // with only a city set prints the city followed by four "null" words.
        return cityName + " " + districtName + " " + communityName + " " + parkName + " " + position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ten fields go out in this order, Integers through writeValue so null survives and
        // Strings through writeString; createFromParcel must read them in exactly the same order
        // with the matching calls, since a Parcel stores no names.
        dest.writeValue(id);
        dest.writeValue(cityId);
        dest.writeString(cityName);
        dest.writeValue(districtId);
        dest.writeString(districtName);
        dest.writeValue(communityId);
        dest.writeString(communityName);
        dest.writeString(parkName);
        dest.writeValue(parkType);
        dest.writeString(position);
    }

    public static final Parcelable.Creator<CarStopPosition> CREATOR = new Parcelable.Creator<CarStopPosition>() {
        @Override
        public CarStopPosition createFromParcel(Parcel source) {
            // One class loader is shared by all the readValue calls, and each result is cast to
            // Integer, matching what was written.
            ClassLoader loader = Integer.class.getClassLoader();
            CarStopPosition addr = new CarStopPosition();
            addr.id = (Integer) source.readValue(loader);
            addr.cityId = (Integer) source.readValue(loader);
            addr.cityName = source.readString();
            addr.districtId = (Integer) source.readValue(loader);
            addr.districtName = source.readString();
            addr.communityId = (Integer) source.readValue(loader);
            addr.communityName = source.readString();
            addr.parkName = source.readString();
            addr.parkType = (Integer) source.readValue(loader);
            addr.position = source.readString();
            return addr;
        }

        @Override
        public CarStopPosition[] newArray(int size) {
            // Parcel uses this to build arrays of this type; the entries start as null.
            return new CarStopPosition[size];
        }
    };
}
