/*
 * Tests the car-info screen opened from the order screen. The first test enters a plate by
 * province and number, picks a type and a description, saves them to the account, then reuses a
 * car from the usual list. The second covers the plate format check, the car-type check and a save
 * with the backend stopped.
 */
package com.vellefen.washcar.owner.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSONArray;
import com.vellefen.washcar.owner.android.ui.CarsInfoActivity;
import com.vellefen.washcar.owner.android.ui.OrderActivity;

import android.widget.AbsListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CarsInfoTest extends OrderSteps {

    @Test
    public void savedCarIsHeldAndUsualCarIsPicked() throws Exception {
        OrderActivity order = openOrder("13800000601", "川A60601");
        CarsInfoActivity cars = open(order, R.id.carInfoImage, CarsInfoActivity.class);
        cars.findViewById(R.id.provinceLayout).performClick();
        pick(R.id.gridProvince, 5);                     // 粤
        cars.findViewById(R.id.carCfgLayout).performClick();
        pick(R.id.carCfgMenu, 1);                       // 越野车
        // The number is typed in lower case; the order text below expects it upper-cased.
        type(cars, R.id.carNumberEdit, "b12345");
        type(cars, R.id.carColorEdit, "白色 大众");
        cars.findViewById(R.id.okBtn).performClick();
        waitUntil(cars::isFinishing);
        deliver(order, cars);
        assertEquals("粤B12345 越野车 白色 大众", text(order, R.id.carInfoText));
        JSONArray held = call("user/userAccountInfo", "").getJSONArray("propertiesData");
        // Two cars are held and the new one is second; carType 2 matches the second type menu
        // entry.
        assertEquals(2, held.size());
        assertEquals("粤B12345", held.getJSONObject(1).getString("carNumber"));
        assertEquals("2", held.getJSONObject(1).getString("carType"));

        // Row 1 of the usual list is the plate given to openOrder. The order text shows it as a
        // sedan with an empty description, hence the trailing space.
        cars = open(order, R.id.carInfoImage, CarsInfoActivity.class);
        ((AbsListView) cars.findViewById(R.id.normalCarView)).performItemClick(null, 1, 1);
        deliver(order, cars);
        assertEquals("川A60601 轿车 ", text(order, R.id.carInfoText));
    }

    @Test
    public void plateCheckRefusesMalformedPlates() {
        OrderActivity order = openOrder("13800000602", "川A60602");
        CarsInfoActivity cars = open(order, R.id.carInfoImage, CarsInfoActivity.class);
        String refused = "输入车牌号格式错误, 请重新输入!例如:川A00000";
        // Each plate must fail the format check: no province, too few digits, too many digits, and
        // a digit before the letter.
        for (String plate : new String[] {"A12345", "川A1234", "川A123456", "川1A2345"}) {
            boolean province = plate.startsWith("川");
            if (province) {
                cars.findViewById(R.id.provinceLayout).performClick();
                pick(R.id.gridProvince, 25);            // 川
            }
            // The province comes from the grid, so only the rest of the plate goes into the edit
            // field.
            type(cars, R.id.carNumberEdit, province ? plate.substring(1) : plate);
            cars.findViewById(R.id.okBtn).performClick();
            assertEquals(plate, refused, alert());
        }
        type(cars, R.id.carNumberEdit, "a12345");       // lower case passes the plate check
        cars.findViewById(R.id.okBtn).performClick();
        // A well-formed plate gets past the plate check and stops at the car-type check, so the
        // screen stays open.
        assertEquals("请选择车辆类型!", alert());
        assertFalse(cars.isFinishing());

        cars.findViewById(R.id.carCfgLayout).performClick();
        pick(R.id.carCfgMenu, 0);
        type(cars, R.id.carColorEdit, "白色");
        backend.stop();                                 // a save that fails keeps the screen open
        cars.findViewById(R.id.okBtn).performClick();
        waitUntil(() -> "保存车辆信息失败，请检查网络配置".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cars.isFinishing());
    }
}
