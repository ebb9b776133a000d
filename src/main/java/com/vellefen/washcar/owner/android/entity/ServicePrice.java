/*
 * Holds one service item's id, name, price in fen and car type, and is Serializable. toString
 * renders the name and the price in yuan as HTML markup for a coloured label.
 */
package com.vellefen.washcar.owner.android.entity;

import java.io.Serializable;

public class ServicePrice implements Serializable {
	private static final long serialVersionUID = 2246690929098035446L;

    Integer id = null;                  // 服务项目ID
    String name = null;                 // 服务项目名称
    Integer price = null;               // 价格(分)
    int carType;                        // 1: 轿车, 2: 越野车

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public int getCarType() {
        return carType;
    }

    public void setCarType(int carType) {
        this.carType = carType;
    }

    @Override
    public String toString() {
        // Fen become yuan through a double, so the text always shows at least one decimal: 2500
        // gives "25.0" and 2555 gives "25.55".
        return name + " " +
                "<font color='#c1272d'>" +
                new Double (price.intValue()*1.0/100).toString() + "元" +
                "</font>";
    }
}
