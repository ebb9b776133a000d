/*
 * A car record that goes to JSON through fastjson and between components as a Parcel, with a
 * getter and setter for each field.
 */
package com.vellefen.washcar.owner.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType(ignores = "stability")     // Parcelable.getStability() 不属于数据
public class CarProperty implements Parcelable {

    /**
     * Boxed, so a missing id stays null rather than 0.
     */
    Integer id = null;
    String carNumber = null;        // 车牌号
    String carType = null;          // 车辆类型
    String carMode = null;          // 车型
    String color = null;            // 颜色、品牌

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public String getCarMode() {
        return carMode;
    }

    public void setCarMode(String carMode) {
        this.carMode = carMode;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String toJson() {
        // fastjson writes one key per getter and by default leaves out null values.
        return JSON.toJSONString(this);
    }

    @Override
    public String toString() {
        // id and carMode are left out, and unset fields print as "null".
        return carNumber + " " + carType + " " + color;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that createFromParcel reads back in the same order,
        // since a Parcel stores no names; writeValue writes the Integer with a type tag, so null
        // comes back as null.
        dest.writeValue(id);
        dest.writeString(carNumber);
        dest.writeString(carType);
        dest.writeString(carMode);
        dest.writeString(color);
    }

    public static final Parcelable.Creator<CarProperty> CREATOR = new Parcelable.Creator<CarProperty>() {
        @Override
        public CarProperty createFromParcel(Parcel source) {
            CarProperty car = new CarProperty();
            // readValue needs a class loader; the cast holds because only an Integer or null was
            // written.
            car.id = (Integer) source.readValue(Integer.class.getClassLoader());
            car.carNumber = source.readString();
            car.carType = source.readString();
            car.carMode = source.readString();
            car.color = source.readString();
            return car;
        }

        @Override
        public CarProperty[] newArray(int size) {
            return new CarProperty[size];
        }
    };
}
