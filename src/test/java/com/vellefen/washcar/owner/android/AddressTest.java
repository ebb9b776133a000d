/*
 * Robolectric tests of the address picker opened from the order screen, built on the helpers
 * inherited from OrderSteps and on AppTestCase's backend. One test walks the city, district and
 * community pickers and saves a place. It checks the order text and the account data the backend
 * holds, reuses the place from the usual-address list, then saves with the backend stopped. The
 * other test feeds an empty city list straight into updateCities.
 */
package com.vellefen.washcar.owner.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vellefen.washcar.owner.android.entity.City;
import com.vellefen.washcar.owner.android.ui.AddressActivity;
import com.vellefen.washcar.owner.android.ui.OrderActivity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.AbsListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class AddressTest extends OrderSteps {

    /** City, district and community cascade: a new city starts again at its first district. */
    @Test
    public void savedPlaceIsHeldAndUsualPlaceIsPicked() throws Exception {
        OrderActivity order = openOrder("13800000701", "川A70701");
        AddressActivity addr = open(order, R.id.addressImage, AddressActivity.class);
        // The screen starts on the first city's first district and community; that default must
        // appear before anything is changed.
        waitUntil(() -> text(addr, R.id.communityText).equals("桐梓林小区"));
        addr.findViewById(R.id.districtText).performClick();
        pick(R.id.carCfgMenu, 1);                       // 成都 高新区
        waitUntil(() -> text(addr, R.id.communityText).equals("天府软件园"));
        addr.findViewById(R.id.cityAddrText).performClick();
        pick(R.id.carCfgMenu, 1);                       // 重庆
        // A new city reloads districts and communities from the backend. Both texts are awaited,
        // and the district is asserted once the community has followed.
        waitUntil(() -> text(addr, R.id.cityAddrText).equals("重庆") && text(addr, R.id.communityText).equals("解放碑小区"));
        assertEquals("渝中区", text(addr, R.id.districtText));
        addr.findViewById(R.id.communityText).performClick();
        pick(R.id.carCfgMenu, 1);                       // 大坪花园
        addr.findViewById(R.id.belowText).performClick();
        type(addr, R.id.carPositionEdit, "B2-018");
        addr.findViewById(R.id.communitySaveBut).performClick();
        waitUntil(addr::isFinishing);
        deliver(order, addr);
        assertEquals("重庆 渝中区 大坪花园 地下 B2-018", text(order, R.id.addressText));
        // Reads the account back from the backend: exactly one saved position, holding city 2,
        // district 21, community 212, park type 1 and the typed position.
        JSONArray held = call("user/userAccountInfo", "").getJSONArray("positionsData");
        assertEquals(1, held.size());
        JSONObject place = held.getJSONObject(0);
        assertEquals("2 21 212 1 B2-018", place.get("cityId") + " " + place.get("districtId") + " "
                + place.get("communityId") + " " + place.get("parkType") + " " + place.get("position"));

        AddressActivity again = open(order, R.id.addressImage, AddressActivity.class);
        // The usual-address list fills asynchronously, so the click waits until its adapter is
        // set.
        waitUntil(() -> ((AbsListView) again.findViewById(R.id.normalAddrView)).getAdapter() != null);
        ((AbsListView) again.findViewById(R.id.normalAddrView)).performItemClick(null, 0, 0);
        deliver(order, again);
        assertEquals("重庆 渝中区 大坪花园 地下 B2-018", text(order, R.id.addressText));

        AddressActivity failed = open(order, R.id.addressImage, AddressActivity.class);
        waitUntil(() -> text(failed, R.id.communityText).equals("桐梓林小区"));
        type(failed, R.id.carPositionEdit, "A1");
        backend.stop();                                 // a save that fails keeps the screen open
        failed.findViewById(R.id.communitySaveBut).performClick();
        waitUntil(() -> "保存地址信息失败，请检查网络配置".equals(ShadowToast.getTextOfLatestToast()));
        // A failed save shows the network toast but does not finish the screen.
        assertFalse(failed.isFinishing());
    }

    /** A server that serves no city: the loading dialog closes and saving asks for a city. */
    @Test
    public void emptyCityListClosesTheLoadingDialog() {
        OrderActivity order = openOrder("13800000702", "川A70702");
        AddressActivity addr = open(order, R.id.addressImage, AddressActivity.class);
        // reduce((a, b) -> b) keeps the last ProgressDialog shown, which is the one opened while
        // cities are requested.
        Dialog loading = ShadowDialog.getShownDialogs().stream().filter(ProgressDialog.class::isInstance).reduce((a, b) -> b).get();
        assertTrue(loading.isShowing());
        addr.updateCities(new ArrayList<City>());       // the cities' reply, an empty list
        assertFalse(loading.isShowing());
        type(addr, R.id.carPositionEdit, "B2-018");
        addr.findViewById(R.id.communitySaveBut).performClick();
        // With no city chosen, saving stops at the city check before any request is sent.
        assertEquals("请选择所在城市!", alert());
    }
}
