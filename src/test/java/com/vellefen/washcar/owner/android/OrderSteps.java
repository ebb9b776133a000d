package com.vellefen.washcar.owner.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellefen.washcar.owner.android.ui.MainActivity;
import com.vellefen.washcar.owner.android.ui.MainSwitchActivity;
import com.vellefen.washcar.owner.android.ui.OrderActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Steps shared by the order, car and parking-place tests. */
abstract class OrderSteps extends AppTestCase {

    /** Logs in, then opens the order screen by the main tab's order button. */
    protected OrderActivity openOrder(String mobile, String plate) {
        login(mobile, plate);
        MainSwitchActivity tabs = Robolectric.buildActivity(MainSwitchActivity.class).setup().get();
        MainActivity main = (MainActivity) tabs.getLocalActivityManager().getActivity("mainPage");
        main.findViewById(R.id.orderWashBtn).performClick();
        return next(main, OrderActivity.class);
    }

    /** Taps a view and opens the screen it starts. */
    protected static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        from.findViewById(id).performClick();
        return next(from, type);
    }

    /** Hands a finished screen's result to the screen that started it. */
    protected static void deliver(Activity to, Activity from) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Taps an entry of the list in the pop-up shown last, which closes it. */
    protected static void pick(int listId, int position) {
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        ((AbsListView) pop.getContentView().findViewById(listId)).performItemClick(null, position, position);
        assertFalse(pop.isShowing());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** What the backend holds for the logged-in account (query: "&name=value..."). */
    protected static JSONObject call(String path, String query) throws Exception {
        Account a = ((AppContext) RuntimeEnvironment.getApplication()).getAccount();
        URL url = new URL("http://service.example/washcar/mobile/" + path + "?userId=" + a.getUserId() + "&token=" + a.getToken() + query);
        try (InputStream in = url.openStream()) {
            return JSON.parseObject(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("content"));
        }
    }
}
