/*
 * An id and name pair; toDistrictList parses a JSON array string with fastjson into one District
 * per element.
 */
package com.vellefen.washcar.owner.android.entity;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class District {

    Integer id = null;
    String name = null;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static List<District> toDistrictList(String json) {
        return JSON.parseArray(json, District.class);
    }
}
