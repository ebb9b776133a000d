/*
 * Drives the order detail screen through an order's life, using the OrdersTestCase helpers that
 * log in with a parking place and submit a 25 元 wash. One test pays from the account balance, then
 * cancels, and checks that the balance comes back on the next order's pay screen. The other moves
 * one order from unpaid to paid, arranged and finished through backend calls. After each change it
 * reopens the detail screen and checks which operation rows are shown and what the service status
 * screen displays.
 */
package com.vellefen.washcar.owner.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.vellefen.washcar.owner.android.entity.Order;
import com.vellefen.washcar.owner.android.ui.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OrderDetailTest extends OrdersTestCase {

    @Test
    public void payByBalanceThenCancelRefundsIt() {
        loginWithPlace();
        // Amounts are in fen: 10000 shows as 100.0元 on a pay screen, and paying the 2500 wash
        // leaves 7500.
        backend.topUp(MOBILE, 10000);
        OrderActivity order = orderScreen();
        OrderDetailActivity detail = detail(submit(order, 8).getStringExtra("orderId"));
        assertTrue(text(detail).contains("普通洗车 25.0元") && text(detail).contains("成都 武侯区 桐梓林小区 露天 3栋"));
        detail.findViewById(R.id.payOrder).performClick();
        PayActivity pay = next(detail, PayActivity.class);
        PayResultActivity result = open(pay(pay), PayResultActivity.class);
        // The result screen is backed out of, and each result is then handed to the screen that
        // started it, innermost first; the pay row is checked only after both deliveries.
        result.onBackPressed();
        deliver(pay, result);
        deliver(detail, pay);
        assertEquals(View.GONE, detail.findViewById(R.id.payOperateLayout).getVisibility());

        detail.findViewById(R.id.orderOperateLayout).performClick();     // 取消订单
        // ok() confirms the cancel dialog. The wait then lasts until the reply replaces the
        // operate row with the next-step row.
        ok();
        waitUntil(() -> detail.findViewById(R.id.orderNextLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.orderOperateLayout).getVisibility());
        // A fresh order's pay screen shows the full 100.0元 again, because the 25.0元 taken for the
        // cancelled order was returned.
        assertTrue(text(open(submit(order, 9), PayActivity.class)).contains("账户金额 100.0元"));   // refunded
    }

    @Test
    public void operationsFollowStatusFromPayToWashPictures() {
        loginWithPlace();
        Intent payIntent = submit(orderScreen(), 8);
        String id = payIntent.getStringExtra("orderId");
        // Just after submit the order is unpaid, so the pay-and-cancel row is shown and the
        // next-step row is hidden.
        OrderDetailActivity unpaid = detail(id);
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.payOperateLayout).getVisibility());   // pay, cancel
        assertEquals(View.GONE, unpaid.findViewById(R.id.orderNextLayout).getVisibility());

        payCash(open(payIntent, PayActivity.class));
        OrderDetailActivity paid = detail(id);
        assertEquals(View.VISIBLE, paid.findViewById(R.id.orderOperateLayout).getVisibility());   // cancel
        // The server moves the order on while the open screen still shows it as paid. The cancel
        // tapped next is therefore refused, and only the failure toast comes back.
        backend.arrange(id);                                          // the shop took it meanwhile
        paid.findViewById(R.id.orderOperateLayout).performClick();
        ok();
        waitUntil(() -> "取消订单失败".equals(ShadowToast.getTextOfLatestToast()));

        // Reopened so that it loads the arranged status; neither cancel nor comment is offered any
        // more.
        OrderDetailActivity arranged = detail(id);
        assertEquals(View.GONE, arranged.findViewById(R.id.orderOperateLayout).getVisibility());
        assertEquals(View.GONE, arranged.findViewById(R.id.commentSvcLayout).getVisibility());
        arranged.findViewById(R.id.serviceStatusLayout).performClick();
        ServiceStatusActivity status = next(arranged, ServiceStatusActivity.class);
        assertTrue(text(status).contains("社区洗车服务站: 02885550123"));
        status.findViewById(R.id.callImage).performClick();
        // The call icon starts a dial intent carrying the service station's number.
        assertEquals("tel:02885550123", shadowOf(status).getNextStartedActivity().getData().toString());

        // The order is finished on the server with two picture names.
        backend.finish(id, "front.png", "back.png");
        OrderDetailActivity finished = detail(id);
        finished.findViewById(R.id.serviceStatusLayout).performClick();
        ServiceStatusActivity pictures = next(finished, ServiceStatusActivity.class);
        assertTrue(text(pictures).contains("亲，该订单已服务完毕，请尽快完成付款"));           // cash not handed over yet
        ImageView second = pictures.findViewById(R.id.pictureShow2);
        waitUntil(() -> second.getDrawable() != null);
        assertEquals(240, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());  // the picture, not its thumbnail
        assertEquals(View.GONE, pictures.findViewById(R.id.pictureShow3).getVisibility());
        finished.findViewById(R.id.serviceStatusLayout).performClick();
        // Takes the order from the status intent of the second tap and doubles its comma-separated
        // picture list from two names to four. This tests the third slot without another backend
        // change.
        Intent four = shadowOf(finished).getNextStartedActivity();
        Order washed = (Order) four.getSerializableExtra("order");
        washed.setImgPath(washed.getImgPath() + "," + washed.getImgPath());   // four pictures: three are shown
        ServiceStatusActivity more = open(four.putExtra("order", washed), ServiceStatusActivity.class);
        assertEquals(View.VISIBLE, more.findViewById(R.id.pictureShow3).getVisibility());
        // Once the order is finished, the comment row leads to the comment screen.
        finished.findViewById(R.id.commentSvcLayout).performClick();
        next(finished, CommentActivity.class);
    }
}
