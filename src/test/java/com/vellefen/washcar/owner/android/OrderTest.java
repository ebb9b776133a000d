/*
 * Walks through the order screen: picking a parking place, a service time on the wheel pickers and
 * a service item, then submitting. It also checks the refusal alert for each missing piece. The
 * time picker is driven two ways: by dragging its wheels with synthetic touch events, and by
 * calling updateSvcCnt directly with a fixed clock and per-hour remaining counts, so the hour
 * rules can be tested at a chosen time of day. Service items are checked per car type and against
 * promotion date windows. Results are confirmed on screen and, for the submitted order, in the
 * server's order history.
 */
package com.vellefen.washcar.owner.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellefen.washcar.owner.android.entity.CarProperty;
import com.vellefen.washcar.owner.android.entity.CarStopPosition;
import com.vellefen.washcar.owner.android.entity.ServiceItem;
import com.vellefen.washcar.owner.android.entity.ServiceItemContent;
import com.vellefen.washcar.owner.android.ui.AddressActivity;
import com.vellefen.washcar.owner.android.ui.OrderActivity;
import com.vellefen.washcar.owner.android.ui.PayActivity;
import com.vellefen.washcar.owner.android.ui.ServiceTimeActivity;
import com.vellefen.washcar.owner.android.ui.ServiceTitleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class OrderTest extends OrderSteps {

    /**
     * Both values are in milliseconds. DAY turns now into "tomorrow", both for times passed in and
     * for the date label the test expects.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    @Test
    public void orderFromMainTabOpensPayForWaitPayOrder() throws Exception {
        OrderActivity order = openOrder("13800000501", "川A50501");
        // The two labels are joined, and the car text carries a trailing space.
        assertEquals("13800000501 川A50501 轿车 ", text(order, R.id.carOwnerText) + text(order, R.id.carInfoText));
        AddressActivity addr = open(order, R.id.addressImage, AddressActivity.class);
        waitUntil(() -> text(addr, R.id.communityText).length() > 0);
        type(addr, R.id.carPositionEdit, "B2-018");
        addr.findViewById(R.id.communitySaveBut).performClick();
        waitUntil(addr::isFinishing);
        // The address screen finishes on save, but its result reaches the order screen only when
        // it is delivered here.
        deliver(order, addr);

        ServiceTimeActivity time = open(order, R.id.timeImage, ServiceTimeActivity.class);
        // the three days' replies come in any order; the loading dialog closes on the third day's
        java.lang.reflect.Field tomorrow = ServiceTimeActivity.class.getDeclaredField("tomorrowData");
        tomorrow.setAccessible(true);
        waitUntil(() -> { try { return tomorrow.get(time) != null; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
        // One step on the date wheel selects tomorrow. Two steps on the start wheel from the first
        // offered hour of 8时 land on 10时, which is checked below as 10:00-11:00.
        drag(time, R.id.date, 1);                       // tomorrow: the backend offers 8时 to 19时
        drag(time, R.id.start, 2);
        time.findViewById(R.id.back).performClick();
        deliver(order, time);
        // Built from the same current time plus one day that the picker used, in its MM-dd form.
        String day = new SimpleDateFormat("MM-dd").format(new Date(System.currentTimeMillis() + DAY));
        assertEquals(day + ", 10:00-11:00", text(order, R.id.svcTimeText));

        ServiceTitleActivity title = open(order, R.id.serviceImage, ServiceTitleActivity.class);
        AbsListView list = title.findViewById(R.id.serviceTitleList);
        waitUntil(() -> list.getAdapter() != null);
        // Picks the first row, the promoted ordinary wash, whose label shows 15.0元 next to the
        // struck-through 25.0元.
        list.performItemClick(null, 0, 0);
        deliver(order, title);
        Spanned service = (Spanned) ((TextView) order.findViewById(R.id.serviceText)).getText();
        assertEquals("开业特惠普通洗车 25.0元 15.0元", service.toString());
        // The range 0 to 99 covers the whole label, which is far shorter.
        Object s = service.getSpans(0, 99, StrikethroughSpan.class)[0];       // the price before the promotion
        assertEquals("25.0元", service.subSequence(service.getSpanStart(s), service.getSpanEnd(s)).toString());

        type(order, R.id.svcRemarkEdit, "请洗内饰");
        order.findViewById(R.id.submitOrder).performClick();
        waitUntil(() -> shadowOf(order).peekNextStartedActivity() != null);
        next(order, PayActivity.class);
        // Reads the newest order on the first history page. Its orderAmount of 1500 is the
        // promotion price in fen, not the list price of 2500.
        JSONObject held = call("userOrder/history", "&cPage=1&pageSize=10").getJSONArray("datas").getJSONObject(0);
        assertEquals("wait_pay 1500 请洗内饰 成都 武侯区 桐梓林小区 露天 B2-018", held.get("status") + " "
                + held.get("orderAmount") + " " + held.get("remark") + " " + held.get("stopPosition"));
    }

    @Test
    public void submitRefusesEachMissingStep() {
        // With nobody logged in, the first check fails on the missing owner information.
        Robolectric.buildActivity(OrderActivity.class).setup().get().findViewById(R.id.submitOrder).performClick();
        assertEquals("请先添加车主信息!", alert());

        login("13800000502", "");                       // an account with no car
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class).setup().get();
        ArrayList<CarProperty> car = new ArrayList<CarProperty>();
        car.add(JSON.parseObject("{carNumber:'川A50502',carType:'轿车'}", CarProperty.class));
        ArrayList<CarStopPosition> place = new ArrayList<CarStopPosition>();
        place.add(JSON.parseObject("{cityName:'成都',communityId:111,position:'A1'}", CarStopPosition.class));
        long start = System.currentTimeMillis() + DAY;
        // Each row holds three things: the alert expected while that piece is still missing, the
        // button that opens its picker, and the result intent that picker would return.
        Object[][] steps = {
                {"请先添加车辆信息!", R.id.carInfoImage, new Intent().putParcelableArrayListExtra("result", car)},
                {"请先添加车辆停放位置!", R.id.addressImage, new Intent().putParcelableArrayListExtra("result", place)},
                {"请选择服务时间!", R.id.timeImage, new Intent().putExtra("start", start).putExtra("end", start + HOUR)},
                {"请选择服务项目!", R.id.serviceImage, new Intent().putExtra("result",
                        JSON.parseObject("{price:{id:3,name:'精致洗车',price:4000,carType:1}}", ServiceItemContent.class))}};
        // The rounds depend on this order. Each submit must fail on the next missing piece,
        // because the earlier pieces were filled by the rounds before it.
        for (Object[] step : steps) {
            order.findViewById(R.id.submitOrder).performClick();
            assertEquals(step[0], alert());
            order.findViewById((Integer) step[1]).performClick();
            // -1 is Activity.RESULT_OK. Taking the started intent also removes it, so the next
            // round's getNextStartedActivity sees the next picker.
            shadowOf(order).receiveResult(shadowOf(order).getNextStartedActivity(), -1, (Intent) step[2]);
        }
        // Builds 257 copies of one character, one more than the 256 limit the alert names.
        type(order, R.id.svcRemarkEdit, new String(new char[257]).replace('\0', '洗'));
        order.findViewById(R.id.submitOrder).performClick();
        assertEquals("您的嘱咐最多仅能输入256个字符", alert());
    }

    /** At 9:40 the 9时 slot loses its end; start and end follow each other; a full range is refused. */
    @Test
    public void timePickerHourRules() {
        login("13800000503", "川A50503");
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ServiceTimeActivity.class).putExtra("communityId", 999);
        ServiceTimeActivity time = Robolectric.buildActivity(ServiceTimeActivity.class, in).setup().get();
        // Community 999 has no hours, so the loading dialog closes with nothing offered and going
        // back is refused.
        waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());   // no such community: no hours
        time.findViewById(R.id.back).performClick();
        assertEquals("已经不再服务范围内容，请选择其他时间!", alert());
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 19);
        now.set(Calendar.MINUTE, 40);
        // The map holds remaining slots per hour, and the clock is fixed at 19:40. Neither an
        // empty map nor one offering only the current hour 19 leaves a bookable hour. Each round
        // therefore shows the out-of-range text, refuses to go back and keeps the screen open.
        for (String hour : new String[] {null, "19"}) {   // no hour left today, or only the current one past its half
            HashMap<String, Integer> left = new HashMap<String, Integer>();
            if (hour != null) left.put(hour, 2);
            time.updateSvcCnt(0, left, now.getTimeInMillis());
            assertEquals("已经不再服务范围内容，请选择其他时间段!", text(time, R.id.svcAbilityText1));
            time.findViewById(R.id.back).performClick();
            assertEquals("已经不再服务范围内容，请选择其他时间!", alert());
            assertFalse(time.isFinishing());
        }
        now.set(Calendar.HOUR_OF_DAY, 9);
        now.set(Calendar.MINUTE, 40);
        HashMap<String, Integer> left = new HashMap<String, Integer>();
        // Each entry is parsed as hour:remaining, giving 12→2, 9→1, 10→0 and 11→0.
        for (String hour : "12:2 9:1 10:0 11:0".split(" "))
            left.put(hour.split(":")[0], Integer.valueOf(hour.split(":")[1]));
        time.updateSvcCnt(0, left, now.getTimeInMillis());
        // At 9:40 the end wheel's visible rows run from 11时 to 13时.
        assertEquals("11时\n12时\n13时\n", screen(time.findViewById(R.id.end)));
        drag(time, R.id.date, 1);                       // tomorrow: the server gave it no hours
        time.findViewById(R.id.back).performClick();
        assertEquals("已经不再服务范围内容，请选择其他时间!", alert());
        // Returns to today, whose hours were set above; tomorrow has none.
        drag(time, R.id.date, -1);

        // Three steps on the start wheel reach 12时, and the end wheel follows to 13时.
        drag(time, R.id.start, 3);
        assertEquals("12时 13时", chosen(time, R.id.start) + " " + chosen(time, R.id.end));
        // Dragging the end back two steps pulls the start down with it to 10时-11时. That hour has 0
        // remaining, so the status reads full and going back is refused.
        drag(time, R.id.end, -2);
        assertEquals("10时 11时 当前时段已排满", chosen(time, R.id.start) + " " + chosen(time, R.id.end)
                + " " + text(time, R.id.svcAbilityText1));
        time.findViewById(R.id.back).performClick();
        assertEquals("你选择的时段已经排满, 请重新选择时段!", alert());
        assertFalse(time.isFinishing());

        // Two steps forward on the end keep the start at 10时 and end at 13时. That range is
        // bookable, and the returned extras read 10:00-13:00.
        drag(time, R.id.end, 2);
        assertEquals("当前时段可以预约", text(time, R.id.svcAbilityText1));
        time.findViewById(R.id.back).performClick();
        Intent result = shadowOf(time).getResultIntent();
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        assertEquals("10:00-13:00", hm.format(new Date(result.getLongExtra("start", 0)))
                + "-" + hm.format(new Date(result.getLongExtra("end", 0))));
    }

    /** Items for the car's type only; a promotion applies when the wash starts and ends within its dates. */
    @Test
    public void serviceItemsByCarTypeAndPromotionDates() {
        login("13800000504", "川A50504");
        // An SUV (越野车) gets only its own items, priced at 30.0元 and 50.0元.
        assertEquals("普通洗车 30.0元,精致洗车 50.0元,", services("越野车", System.currentTimeMillis() + DAY));

        ServiceItem svc = JSON.parseObject("{itemData:[{id:1,price:2500},{id:3,price:4000}],"
                + "promotionData:[{id:7,serviceItemId:1,price:1500,startDate:1000,endDate:2000}]}", ServiceItem.class);
        StringBuilder promoted = new StringBuilder();
        // Each end is paired with a start 500 ms earlier, giving the windows 499-999, 500-1000,
        // 1500-2000 and 1501-2001, against a promotion that runs from 1000 to 2000. Every window
        // yields both items, so eight characters come out in all. Only 1500-2000 lies inside the
        // promotion, so item 1 there reports the promotion's id, 7. The other windows start before
        // 1000 or end after 2000.
        for (long end : new long[] {999, 1000, 2000, 2001})
            for (ServiceItemContent item : svc.getItems(end - 500, end))
                promoted.append(item.isPromotion() ? item.getId() : "-");
        assertEquals("----7---", promoted.toString());
    }

    /**
     * Opens the item list for a one-hour wash that ends at end. Once the loaded data has set the
     * adapter, it returns each item's string followed by a comma.
     */
    private String services(String carType, long end) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ServiceTitleActivity.class).putExtra("carType", carType)
                .putExtra("carNumber", "川A50504").putExtra("communityId", 111).putExtra("start", end - HOUR).putExtra("end", end);
        AbsListView list = Robolectric.buildActivity(ServiceTitleActivity.class, in).setup().get().findViewById(R.id.serviceTitleList);
        waitUntil(() -> list.getAdapter() != null);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.append(list.getAdapter().getItem(i)).append(',');
        return out.toString();
    }

    /** The hour in a wheel's middle slot. */
    private static String chosen(ServiceTimeActivity time, int wheel) {
        ViewGroup view = time.findViewById(wheel);
        // With five children the middle index is 5/2 = 2, the third row.
        return ((TextView) view.getChildAt(view.getChildCount() / 2)).getText().toString();
    }

    /** Drags a wheel up (down when negative) by a number of items. */
    private static void drag(ServiceTimeActivity time, int wheel, int items) {
        View view = time.findViewById(wheel);
        // A wheel's height is taken to hold five rows, so each item is a fifth of it. On a
        // 500-pixel wheel, items = 2 moves from y 400 to y 200. Positive counts drag upward,
        // toward later entries.
        float y = 400, to = y - items * view.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, action == MotionEvent.ACTION_DOWN ? y : to, 0));
    }
}
