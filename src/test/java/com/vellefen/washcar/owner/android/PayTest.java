/*
 * Checks the three ways the pay screen settles an order: from the account balance, through PayTask
 * and in cash. The balance test follows the result screen's read-order button back through every
 * screen to the orders tab. The PayTask test verifies the signed order string against Keys.PUBLIC,
 * then sets PayTask's paid flag to reach the result screen. The last test shows that the balance
 * must cover the full price.
 */
package com.vellefen.washcar.owner.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.alipay.sdk.app.PayTask;
import com.vellefen.android.common.pay.alipay.Keys;
import com.vellefen.washcar.owner.android.ui.*;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class PayTest extends OrdersTestCase {

    @Test
    public void balancePaymentThenReadOrderOpensOrdersTab() {
        loginWithPlace();
        backend.topUp(MOBILE, 10000);
        MainSwitchActivity tabs = Robolectric.buildActivity(MainSwitchActivity.class).setup().get();
        MainActivity main = (MainActivity) tabs.getLocalActivityManager().getActivity("mainPage");
        shadowOf(main).setParent(tabs);     // the device's part: Robolectric leaves a tab activity's getParent() null
        main.findViewById(R.id.orderWashBtn).performClick();
        OrderActivity order = next(main, OrderActivity.class);
        PayActivity pay = open(submit(order, 9), PayActivity.class);
        assertTrue(text(pay).contains("账户金额 100.0元"));
        PayResultActivity result = open(pay(pay), PayResultActivity.class);
        assertTrue(text(result).contains("支付成功"));
        // The 10000 fen topped up, less the 2500 wash, leaves 7500.
        assertEquals(7500, app().getAccount().getAccountData().getAmount().intValue());

        result.findViewById(R.id.ReadOrderBtn).performClick();
        // The read-order choice travels back as results, delivered innermost screen first. After
        // the last delivery, the switch activity's order-list tab shows the new order.
        deliver(pay, result);
        deliver(order, pay);
        deliver(main, order);
        waitUntil(() -> tabs.getLocalActivityManager().getActivity("orderlist") instanceof HistoryOrderActivity
                && text(tabs.getLocalActivityManager().getActivity("orderlist")).contains("待派单"));
    }

    @Test
    public void alipaySignsWithServerKeyAndOpensResultOnlyWhenPaid() throws Exception {
        loginWithPlace();
        PayActivity pay = open(submit(orderScreen(), 10), PayActivity.class);
        pay.findViewById(R.id.alipayModeText).performClick();
        pay.findViewById(R.id.payBtn).performClick();
        // While the paid flag is off, the first attempt ends in the failure alert.
        waitUntil(() -> alert().startsWith("本次支付失败"));

        String sent = PayTask.getLastOrder();
        assertTrue(sent, sent.contains("out_trade_no=\"" + pay.getIntent().getStringExtra("orderId") + "\"&")
                && sent.contains("total_fee=\"25.0\""));
        // Everything before &sign=" is the signed text. The signature is the quoted, URL-encoded
        // Base64 value after it.
        int at = sent.indexOf("&sign=\"");
        Signature check = Signature.getInstance("SHA1withRSA");
        check.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(Keys.PUBLIC))));
        check.update(sent.substring(0, at).getBytes("UTF-8"));
        // at + 7 skips the seven characters of &sign=", and the value runs up to the next double
        // quote.
        assertTrue(check.verify(Base64.getDecoder().decode(URLDecoder.decode(sent.substring(at + 7, sent.indexOf('"', at + 7)), "UTF-8"))));

        // The paid flag is static, so the finally resets it and later tests start from not paid.
        PayTask.setPaid(true);
        try {
            assertTrue(text(open(pay(pay), PayResultActivity.class)).contains("线上支付"));
        } finally {
            PayTask.setPaid(false);
        }
    }

    @Test
    public void balanceMustCoverPriceElseCash() {
        loginWithPlace();
        OrderActivity order = orderScreen();
        PayActivity pay = open(submit(order, 11), PayActivity.class);
        pay.findViewById(R.id.payBtn).performClick();
        assertEquals("当前余额不足，请先充值或使用其他支付方式!", alert());    // no balance at all
        String cash = text(open(payCash(pay), PayResultActivity.class));
        assertTrue(cash, cash.contains("现金支付") && cash.contains("预约成功"));

        // 2500 fen covers exactly one 25.0元 wash, leaving nothing for the order at 13.
        backend.topUp(MOBILE, 2500);
        assertTrue(text(open(pay(open(submit(order, 12), PayActivity.class)), PayResultActivity.class)).contains("支付成功"));
        PayActivity shortOf = open(submit(order, 13), PayActivity.class);
        shortOf.findViewById(R.id.payBtn).performClick();
        assertEquals("当前余额不足，请先充值或使用其他支付方式!", alert());
        // A refused balance payment starts no result screen.
        assertNull(shadowOf(shortOf).peekNextStartedActivity());
    }
}
