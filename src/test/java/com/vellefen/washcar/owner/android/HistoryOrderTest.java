/*
 * Drives the orders tab of the tabbed main screen against the test backend and checks each order
 * row's status and action text through the list's adapter. ordersTab opens the tab by clicking its
 * button and takes the hosted HistoryOrderActivity from the local activity manager. row and status
 * build a row's view straight from the adapter, skipping the header at position 0. Each test logs
 * in and submits orders first, then waits on adapter counts while the rows load, because the count
 * is always the orders plus one header and one footer.
 */
package com.vellefen.washcar.owner.android;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vellefen.washcar.owner.android.ui.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HistoryOrderTest extends OrdersTestCase {

    @Test
    public void ordersTabPaysCancelsAndOpensDetail() {
        loginWithPlace();
        submit(orderScreen(), 8);
        HistoryOrderActivity list = ordersTab();
        ListView rows = list.findViewById(R.id.orderList);
        waitUntil(() -> rows.getAdapter().getCount() == 3);          // header, the order, footer
        assertEquals("待付款|立即付款", status(rows, 0));

        // On an unpaid row the operate button leads to the pay screen. After paying cash and
        // reading the order, the two deliver calls hand results back up the chain in this order,
        // result to pay and then pay to list, before the row is checked again.
        row(rows, 0).findViewById(R.id.orderOperate).performClick();
        PayActivity pay = next(list, PayActivity.class);
        PayResultActivity result = open(payCash(pay), PayResultActivity.class);
        result.findViewById(R.id.ReadOrderBtn).performClick();
        deliver(pay, result);
        deliver(list, pay);
        assertEquals("待派单|取消订单", status(rows, 0));

        // On a row awaiting dispatch the same button cancels. After ok() answers the prompt, the
        // wait ends when the row shows the cancelled status with an empty action.
        row(rows, 0).findViewById(R.id.orderOperate).performClick();
        ok();
        waitUntil(() -> status(rows, 0).equals("已跳单|"));
        // Adapter position 1 is the first order after the header, so it matches the view from
        // row(rows, 0).
        rows.performItemClick(row(rows, 0), 1, rows.getAdapter().getItemId(1));
        OrderDetailActivity detail = next(list, OrderDetailActivity.class);
        waitUntil(() -> text(detail).contains("(现金)"));
        assertEquals(View.GONE, detail.findViewById(R.id.orderOperateLayout).getVisibility());   // cancelled on the server
    }

    @Test
    public void lastPageHidesLoadMoreAndRefreshStartsAgain() {
        loginWithPlace();
        OrderActivity order = orderScreen();
        for (int hour = 8; hour < 19; hour++)
            submit(order, hour);                                      // 11 orders, pages of 10
        HistoryOrderActivity list = ordersTab();
        ListView rows = list.findViewById(R.id.orderList);
        View loadMore = list.findViewById(R.id.xlistview_footer_content);
        // Eleven orders with pages of 10 give 10 rows plus header and footer, so 12 rows, with
        // load-more still shown.
        waitUntil(() -> rows.getAdapter().getCount() == 12);
        assertEquals(View.VISIBLE, loadMore.getVisibility());

        loadMore.performClick();
        // The second page adds the 11th order, making 13 rows, and the footer hides because
        // nothing is left to load.
        waitUntil(() -> rows.getAdapter().getCount() == 13);
        assertEquals(View.GONE, loadMore.getVisibility());

        // A down at y 10 and an up at y 400 fifty ms later form the pull-down. The list then
        // starts again from the first page, so it is back to 12 rows with load-more visible.
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 400, 0));   // pulled down
        waitUntil(() -> rows.getAdapter().getCount() == 12);
        assertEquals(View.VISIBLE, loadMore.getVisibility());
    }

    @Test
    public void rowsOfferWhatEachStatusAllowsAndRefusedCancelKeepsRow() {
        loginWithPlace();
        OrderActivity order = orderScreen();
        String[] ids = new String[3];
        // Orders at hours 8, 9 and 10. The first stays unpaid and the other two are paid in cash.
        // Each id is read from the pay screen's orderId extra.
        for (int i = 0; i < 3; i++) {
            PayActivity pay = open(submit(order, 8 + i), PayActivity.class);
            ids[i] = pay.getIntent().getStringExtra("orderId");
            if (i > 0)
                payCash(pay);
        }
        // Moving the third order to arranged and then finished gives the three rows three
        // different statuses.
        backend.arrange(ids[2]);
        backend.finish(ids[2]);
        ListView rows = ordersTab().findViewById(R.id.orderList);
        // Three orders plus header and footer make 5 rows, with ids[2] in row 0.
        waitUntil(() -> rows.getAdapter().getCount() == 5);          // newest first
        assertEquals("已服务|", status(rows, 0));
        assertEquals("待派单|取消订单", status(rows, 1));
        assertEquals("待付款|立即付款", status(rows, 2));

        backend.arrange(ids[1]);                                      // the shop took it meanwhile
        row(rows, 1).findViewById(R.id.orderOperate).performClick();
        ok();
        // The backend refuses the cancel, so a failure toast shows, and the row is asserted to
        // keep its old status and button.
        waitUntil(() -> "取消订单失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("待派单|取消订单", status(rows, 1));
    }

    /**
     * Each call builds a new MainSwitchActivity, so the list loads afresh. After the click the
     * orders activity is looked up by the tag orderlist.
     */
    private static HistoryOrderActivity ordersTab() {
        MainSwitchActivity tabs = Robolectric.buildActivity(MainSwitchActivity.class).setup().get();
        tabs.findViewById(R.id.historyOrderBtn).performClick();
        return (HistoryOrderActivity) tabs.getLocalActivityManager().getActivity("orderlist");
    }

    /** The order row at index as the list binds it (after its header). */
    private static View row(ListView rows, int index) {
        // No view is passed for reuse, so the adapter binds its current data into a new view on
        // every read.
        return rows.getAdapter().getView(index + 1, null, rows);
    }

    /**
     * Joins the status text and the operate-button text with "|". A cancelled row with an empty
     * button gives its status followed by a bare "|".
     */
    private static String status(ListView rows, int index) {
        View row = row(rows, index);
        return ((TextView) row.findViewById(R.id.orderStatus)).getText() + "|" + ((TextView) row.findViewById(R.id.orderOperate)).getText();
    }
}
