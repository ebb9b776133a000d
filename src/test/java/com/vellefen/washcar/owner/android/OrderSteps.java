/*
 * Gives the order, car and place tests a logged-in route to the order screen, a tap-and-follow
 * helper, a text reader and a direct backend query. The query lets tests check what the server
 * stored, not only what the screens show.
 */
package com.vellefen.washcar.owner.android;


import android.app.Activity;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellefen.washcar.owner.android.ui.MainActivity;
import com.vellefen.washcar.owner.android.ui.MainSwitchActivity;
import com.vellefen.washcar.owner.android.ui.OrderActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Steps shared by the order, car and parking-place tests. */
abstract class OrderSteps extends AppTestCase {

    /** Logs in, then opens the order screen by the main tab's order button. */
    protected OrderActivity openOrder(String mobile, String plate) {
        login(mobile, plate);
        MainSwitchActivity tabs = Robolectric.buildActivity(MainSwitchActivity.class).setup().get();
        // The main tab lives inside the switch activity's local activity manager under "mainPage",
        // so it is fetched from there rather than built on its own.
        MainActivity main = (MainActivity) tabs.getLocalActivityManager().getActivity("mainPage");
        main.findViewById(R.id.orderWashBtn).performClick();
        return next(main, OrderActivity.class);
    }

    /** Taps a view and opens the screen it starts. */
    protected static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        from.findViewById(id).performClick();
        return next(from, type);
    }



    protected static String text(Activity activity, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    /** What the backend holds for the logged-in account (query: "&name=value..."). */
    protected static JSONObject call(String path, String query) throws Exception {
        Account a = ((AppContext) RuntimeEnvironment.getApplication()).getAccount();
        // The account's userId and token always come first, so query must begin with "&". An empty
        // query asks with just those two values.
        URL url = new URL("https://service.example/washcar/mobile/" + path + "?userId=" + a.getUserId() + "&token=" + a.getToken() + query);
        try (InputStream in = url.openStream()) {
            // The reply's "content" field is itself a JSON string, so it is parsed twice; the
            // second parse gives the object returned.
            return JSON.parseObject(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("content"));
        }
    }
}
