/*
 * Pairs each service price with a promotion that applies to a given time window. getItems walks
 * itemData in order. For each entry it picks the first promotion in PromotionData whose service
 * item id matches and whose dates enclose the requested range, and wraps both in a
 * ServiceItemContent.
 */
package com.vellefen.washcar.owner.android.entity;

import java.util.ArrayList;
import java.util.List;

public class ServiceItem {

    List<ServicePrice> itemData;        // 服务项目价格
    List<Promotion> PromotionData;      // 活动价格

    public List<ServicePrice> getItemData() {
        return itemData;
    }

    public void setItemData(List<ServicePrice> itemData) {
        this.itemData = itemData;
    }

    public List<Promotion> getPromotionData() {
        return PromotionData;
    }

    public void setPromotionData(List<Promotion> promotionData) {
        PromotionData = promotionData;
    }

    /**
     * Both lists must be set first, since a null list throws NullPointerException. Example: a
     * promotion running from 100 to 500 matches a request for 200 to 400, but not 50 to 400,
     * because 50 falls before its start. With no match the content gets a null promotion and falls
     * back to the plain price.
     */
    public List<ServiceItemContent> getItems(Long startDate, Long endDate) {
        List<ServiceItemContent> contents = new ArrayList<ServiceItemContent>();

        for (int i = 0; i < itemData.size(); i++) {
            ServiceItemContent item = new ServiceItemContent();

            item.setPrice(itemData.get(i));

            int index = -1;

            // 查找有效的优惠活动
            for (int j = 0; j < PromotionData.size(); j++) {
                if (PromotionData.get(j).getServiceItemId() == itemData.get(i).getId() &&
                        endDate <= PromotionData.get(j).getEndDate() &&
                        startDate >= PromotionData.get(j).getStartDate()) {

                    index = j;
                    break;
                }
            }

            if (index >= 0) {
                // 该项目有优惠
                item.setPromotion(PromotionData.get(index));
            } else {
                item.setPromotion(null);
            }

            contents.add (item);
        }

        return contents;
    }
}
