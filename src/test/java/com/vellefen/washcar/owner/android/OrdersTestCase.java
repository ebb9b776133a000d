/*
 * Shared setup for the pay, orders-tab and order-detail tests. One fixed account gets a parking
 * place in a served community. Orders are submitted by feeding the order screen the results its
 * time and item pickers would return. Each following screen is built directly from the intent the
 * previous screen started, so the intent that submit returns is what open, pay and detail work
 * from.
 */
package com.vellefen.washcar.owner.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.vellefen.washcar.owner.android.entity.*;
import com.vellefen.washcar.owner.android.ui.*;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** Helpers of the pay, orders tab and order detail tests: an account with a place, orders made on the order screen. */
abstract class OrdersTestCase extends AppTestCase {

    static final String MOBILE = "13800000008";

    static AppContext app() {
        return (AppContext) RuntimeEnvironment.getApplication();
    }

    /** Logs in; the account gets a place in a served community, as the place screen would give it. */
    void loginWithPlace() {
        login(MOBILE, "川A12345");
        // The place is added straight to the account's list; no place screen is involved.
        app().getAccount().getCarsStopPosition().add(JSON.parseObject("{cityId:1,cityName:'成都',districtId:11,districtName:'武侯区',"
                + "communityId:111,communityName:'桐梓林小区',parkName:'露天',parkType:0,position:'3栋'}", CarStopPosition.class));
    }

    /** Submits a 25 元 wash tomorrow at the hour (time and item as their screens return them); the pay screen's intent. */
    static Intent submit(OrderActivity order, int hour) {
        Calendar start = Calendar.getInstance();
        // Tomorrow at hour:00:00.000, so the slot is always in the future, whatever the time of
        // day the test runs.
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        order.findViewById(R.id.timeImage).performClick();
        // The time screen is never built. Its start and end extras, one hour apart, are delivered
        // as its OK result.
        shadowOf(order).receiveResult(shadowOf(order).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("start", start.getTimeInMillis()).putExtra("end", start.getTimeInMillis() + 3600000L));
        order.findViewById(R.id.serviceImage).performClick();
        ServiceItemContent item = new ServiceItemContent();
        // A price of 2500 fen, shown as 25.0元.
        item.setPrice(JSON.parseObject("{id:1,name:'普通洗车',price:2500,carType:1}", ServicePrice.class));
        shadowOf(order).receiveResult(shadowOf(order).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("result", item));
        order.findViewById(R.id.submitOrder).performClick();
        // The pay screen's intent appears only after the submit reply. It is therefore peeked at
        // until it is present, then taken.
        waitUntil(() -> shadowOf(order).peekNextStartedActivity() != null);
        return shadowOf(order).getNextStartedActivity();
    }

    static OrderActivity orderScreen() {
        return Robolectric.buildActivity(OrderActivity.class).setup().get();
    }

    static <T extends Activity> T open(Intent intent, Class<T> type) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent payCash(PayActivity pay) {
        pay.findViewById(R.id.cashModeText).performClick();
        return pay(pay);
    }

    /** Taps pay (confirming a balance payment); the result screen's intent. */
    static Intent pay(PayActivity pay) {
        pay.findViewById(R.id.payBtn).performClick();
        // A balance payment asks for confirmation first; when the latest alert is that
        // confirmation, it is accepted.
        if (alert().startsWith("确认支付"))
            ok();
        waitUntil(() -> shadowOf(pay).peekNextStartedActivity() != null);
        return shadowOf(pay).getNextStartedActivity();
    }

    static OrderDetailActivity detail(String orderId) {
        OrderDetailActivity detail = open(new Intent(app(), OrderDetailActivity.class).putExtra("orderId", orderId), OrderDetailActivity.class);
        // The detail screen loads the order behind a dialog. Returning before the dialog closes
        // would let tests read the screen before the order is shown.
        waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return detail;
    }




    static String text(Activity activity) {
        // Collects the text of the whole window, which tests then search with contains.
        return screen(activity.getWindow().getDecorView());
    }
}
