/*
 * Wraps one service price with an optional promotion and decides which one applies: whenever the
 * promotion is non-null, its id and price are used instead of the base price's. toString renders
 * the discount as HTML markup. Both referenced types must themselves be serializable for
 * serialization of this class to succeed.
 */
package com.vellefen.washcar.owner.android.entity;

import java.io.Serializable;

public class ServiceItemContent implements Serializable {
	private static final long serialVersionUID = -7146660608397534781L;

	ServicePrice price;     // 服务项目
    Promotion promotion;    // 其否有活动优惠

    public ServicePrice getPrice() {
        return price;
    }

    public void setPrice(ServicePrice price) {
        this.price = price;
    }

    public Promotion getPromotion() {
        return promotion;
    }

    public void setPromotion(Promotion promotion) {
        this.promotion = promotion;
    }

    public Integer getId() { return (promotion != null) ? promotion.getId() : price.getId(); }       // 有优惠时返回优惠ID

    public Boolean isPromotion() {
        return (promotion != null);
    }

    public Integer getPriceValue () {
        return (promotion != null) ? promotion.getPrice() : price.getPrice();
    }

    @Override
    public String toString() {

        if (promotion == null) {
            return price.toString();
        }

        // Prices are in hundredths: 2500 becomes 25.0元 through intValue divided by 100 as a
        // double. The promotion's description comes first, then the base price greyed and struck
        // through, then the promotion price in red.
        return promotion.getDesc() + " " +
                "<font color='#ababab'><s>" +
                new Double (price.getPrice().intValue()*1.0/100 ).toString() + "元" +
                "</s></font>" + " " +
                "<font color='#c1272d'>" +
                new Double (promotion.getPrice().intValue()*1.0/100).toString() + "元" +
                "</font>"
                ;


    }
}
