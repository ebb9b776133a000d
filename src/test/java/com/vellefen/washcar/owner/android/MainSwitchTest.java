/*
 * Drives MainSwitchActivity's tab buttons and reads the text the tab container shows, once with an
 * owner logged in and once as a visitor. tab clicks a button and collects the container's text
 * through screen. In the visitor test the login screen's result is fed back to the host, the same
 * way the framework would after the host is stopped and restarted.
 */
package com.vellefen.washcar.owner.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import com.vellefen.washcar.owner.android.ui.LoginActivity;
import com.vellefen.washcar.owner.android.ui.MainSwitchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The tabs: main, orders, profile, more; orders and profile ask for login first. */
public class MainSwitchTest extends AppTestCase {

    private static ActivityController<MainSwitchActivity> tabs() {
        return Robolectric.buildActivity(MainSwitchActivity.class).setup();
    }

    /** Taps a tab button; answers what the tab container shows. */
    private static String tab(MainSwitchActivity main, int button) {
        main.findViewById(button).performClick();
        waitUntil(() -> true);
        return screen(main.findViewById(R.id.container));
    }

    @Test
    public void loggedInOwnerSwitchesBetweenTheFourTabs() {
        login("13800000021", "川A12345");
        MainSwitchActivity main = tabs().get();
        assertTrue(tab(main, R.id.historyOrderBtn).contains("我的订单"));
        assertTrue(tab(main, R.id.myProfileBtn).contains("13800000021"));
        assertTrue(tab(main, R.id.moreBtn).contains("当前版本"));
        assertTrue(tab(main, R.id.mainPageBtn).contains("你当前账户余额"));
        // Switching between all four tabs while logged in starts no separate activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void ordersAndProfileAskAVisitorToLogInThenShowTheMainTab() {
        ActivityController<MainSwitchActivity> controller = tabs();
        MainSwitchActivity main = controller.get();
        RadioButton mainButton = main.findViewById(R.id.mainPageBtn);
        for (int button : new int[] {R.id.historyOrderBtn, R.id.myProfileBtn}) {
            // For a visitor, each protected tab shows a login prompt and starts LoginActivity. A
            // cancelled result sends the selection back to the main tab.
            assertTrue(tab(main, button).contains("赶快登录"));
            Intent asked = shadowOf(main).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), asked.getComponent().getClassName());
            shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
            assertTrue(mainButton.isChecked());
        }

        // This time the login is completed. The host is paused and stopped as if the login screen
        // covered it, the login result is delivered, and then the host restarts.
        tab(main, R.id.myProfileBtn);
        Intent asked = shadowOf(main).getNextStartedActivity();
        controller.pause().stop();
        LoginActivity login = login("13800000022", "川A12345");
        deliver(main, login);
        controller.restart().resume();
        assertTrue(mainButton.isChecked());
        // Back on the main tab, the new account shows a balance of 0.0, and the profile tab then
        // shows its number.
        assertTrue(screen(main.findViewById(R.id.container)).contains("你当前账户余额: 0.0 元"));
        assertTrue(tab(main, R.id.myProfileBtn).contains("13800000022"));
    }
}
