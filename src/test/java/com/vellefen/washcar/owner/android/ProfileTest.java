/*
 * Exercises the profile tab of the main switch screen: showing the account, editing name and
 * gender, logging out, adding cars and parking places, and rebinding the mobile number. The tab
 * activity is taken from the switch activity's local activity manager and given that activity as
 * its parent. Screens it opens are followed with next and closed with returned, which waits for
 * them to finish and delivers their result. The main field keeps the switch activity for the rest
 * of one test, so later tab lookups reuse it.
 */
package com.vellefen.washcar.owner.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.vellefen.washcar.owner.android.ui.AddressActivity;
import com.vellefen.washcar.owner.android.ui.CarsInfoActivity;
import com.vellefen.washcar.owner.android.ui.LoginActivity;
import com.vellefen.washcar.owner.android.ui.MainSwitchActivity;
import com.vellefen.washcar.owner.android.ui.ModifyMobileActivity;
import com.vellefen.washcar.owner.android.ui.SettingActivity;
import com.vellefen.washcar.owner.android.ui.UserInfoActivity;
import com.vellefen.washcar.owner.android.ui.WelcomeActivity;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestCase {

    /**
     * The application object is shared by the whole process; its account reflects each login, edit
     * and logout.
     */
    private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();
    /**
     * Null at the start of each test, because JUnit creates a new instance per test method. The
     * welcome flow or profileTab fills it.
     */
    private MainSwitchActivity main;

    @Test
    public void profileShowsTheAccountSavesNameAndGenderAndLogsOut() {
        login("13800000011", "川A12345");
        // 1234 fen shows as 余额 12.34元.
        backend.topUp("13800000011", 1234);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitUntil(() -> app.getAccount().getAccountData() != null);
        // After the account data has loaded, 2000 ms of idle time let the welcome screen move on
        // to the main switch screen.
        idleFor(2000);
        main = next(welcome, MainSwitchActivity.class);
        SettingActivity setting = profileTab();
        String shown = screen(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("13800000011\n"));
        assertTrue(shown, shown.contains("余额 12.34元\n") && shown.contains("川A12345 轿车"));

        setting.findViewById(R.id.editBtn).performClick();
        UserInfoActivity info = next(setting, UserInfoActivity.class);
        type(info, R.id.nameText, "王");
        info.findViewById(R.id.femalBtn).performClick();
        info.findViewById(R.id.nameOKBtn).performClick();
        returned(setting, info);
        // The name 王 with the female button shows as 王女士.
        assertTrue(screen(main.getWindow().getDecorView()).contains("王女士\n"));

        setting.findViewById(R.id.logoutBtn).performClick();
        confirm();
        // After the logout is confirmed, the account is gone and the tab no longer offers logout.
        // The profile button then leads to the login screen instead.
        assertNull(app.getAccount());
        assertFalse(screen(main.getWindow().getDecorView()).contains("退出登录"));
        main.findViewById(R.id.myProfileBtn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void carsAndPlacesSavedFromTheProfileJoinItsLists() {
        login("13800000012", "川A12345");
        SettingActivity setting = profileTab();
        // Type 1 saves as 越野车; type 0 below saves as 轿车.
        saveCar(setting, "B66666", 1, "白色");
        saveCar(setting, "a12345", 0, "红色");
        // The newest car comes first, and the lowercase plate that was typed shows upper-cased
        // with its province.
        assertEquals("川A12345 轿车 红色\n川B66666 越野车 白色\n", screen(setting.findViewById(R.id.addCar)));
        savePlace(setting, "A区12号");
        savePlace(setting, "B区3号");
        // Places are listed newest first, and the account's list matches the screen row for row.
        assertEquals(places("B区3号", "A区12号"), screen(setting.findViewById(R.id.addAddress)));
        assertEquals(places("B区3号", "A区12号"), app.getAccount().getCarsStopPosition().stream()
                .map(place -> place + "\n").collect(Collectors.joining()));   // the order screen's usual places
        for (String position : new String[] {"C1", "C2", "C3", "C4"})
            savePlace(setting, position);
        // at most five are shown: the sixth drops the fifth row, the account keeps all six
        assertEquals(places("C4", "C3", "C2", "C1", "B区3号"), screen(setting.findViewById(R.id.addAddress)));
        assertEquals(6, app.getAccount().getCarsStopPosition().size());
        // It comes back in the top row, and B区3号, the oldest row shown, falls off.
        savePlace(setting, "A区12号");                 // the sixth, which has no row, again
        assertEquals(places("A区12号", "C4", "C3", "C2", "C1"), screen(setting.findViewById(R.id.addAddress)));
    }

    /**
     * Builds the expected rows: each position after the same community text, one line each.
     */
    private static String places(String... positions) {
        StringBuilder out = new StringBuilder();
        for (String position : positions)
            out.append("成都 武侯区 桐梓林小区 露天 ").append(position).append('\n');
        return out.toString();
    }

    @Test
    public void rebindRefusesBadInputATakenNumberAndAnotherAccountsPlate() {
        // The other account is logged in first, so its number and plate already exist when this
        // account tries to take them.
        login("13800000014", "川B22222");
        login("13800000013", "川A11111");
        SettingActivity setting = profileTab();
        setting.findViewById(R.id.numberBtn).performClick();
        confirm();
        ModifyMobileActivity modify = next(setting, ModifyMobileActivity.class);
        // The checks below run in a fixed order: empty number, own number, a ten-digit number,
        // missing plate and short plate. Each toast is read right after the tap, with no wait.
        assertToast(modify, "请输入手机号");
        type(modify, R.id.numberText, "13800000013");
        assertToast(modify, " 不能绑定当前手机号");
        type(modify, R.id.numberText, "1380000001");
        assertToast(modify, "输入手机号格式错误，请重新输入");
        type(modify, R.id.numberText, "13800000014");
        assertToast(modify, "请输入车牌");
        type(modify, R.id.carNumber, "川A1111");
        assertToast(modify, "请输入车牌错误，请重新输入!");
        // A lowercase plate passes the format check, so the request is sent; it is refused because
        // the number belongs to the other account.
        type(modify, R.id.carNumber, "川a11111");
        answered(modify, "绑定失败,该手机号已被其他账户绑定");
        type(modify, R.id.numberText, "13800000015");
        // A free number, but with the other account's plate.
        type(modify, R.id.carNumber, "川B22222");
        answered(modify, "绑定失败,车牌不是该账户的车辆");
        type(modify, R.id.carNumber, "川A11111");
        answered(modify, "绑定成功");
        returned(setting, modify);
        assertEquals("13800000015", ((TextView) setting.findViewById(R.id.myPhone)).getText().toString());
        assertEquals("13800000015", app.getAccount().getMobile());

        setting.findViewById(R.id.numberBtn).performClick();
        confirm();
        ModifyMobileActivity offline = next(setting, ModifyMobileActivity.class);
        type(offline, R.id.numberText, "13800000016");
        type(offline, R.id.carNumber, "川A11111");
        // With the backend stopped the send fails, so the wait dialog closes and a toast starting
        // with the failure text appears.
        backend.stop();                                 // a failed send closes the wait for another try
        offline.findViewById(R.id.modifyMobileOK).performClick();
        waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("绑定失败,"));
    }

    private static void assertToast(Activity activity, String toast) {
        // Reset so that a toast left over from an earlier step cannot pass for this one.
        ShadowToast.reset();
        activity.findViewById(R.id.modifyMobileOK).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Sends the rebind and waits for the server's answer toast. */
    private static void answered(Activity modify, String toast) {
        ShadowToast.reset();
        modify.findViewById(R.id.modifyMobileOK).performClick();
        // The answer comes after a server round trip, so the test waits for any toast, then
        // compares it.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static void confirm() {
        ok();
        waitUntil(() -> true);
    }

    private static void saveCar(SettingActivity setting, String plate, int type, String colour) {
        setting.findViewById(R.id.addCarBtn).performClick();
        CarsInfoActivity car = next(setting, CarsInfoActivity.class);
        car.findViewById(R.id.provinceLayout).performClick();
        String[] provinces = car.getResources().getStringArray(R.array.provinceList);
        // The province is picked by its index in the app's own list, so the test does not depend
        // on where 川 sits in the array.
        pick(R.id.gridProvince, Arrays.asList(provinces).indexOf("川"));
        car.findViewById(R.id.carCfgLayout).performClick();
        // The type indexes the car-type menu.
        pick(R.id.carCfgMenu, type);
        type(car, R.id.carNumberEdit, plate);
        type(car, R.id.carColorEdit, colour);
        car.findViewById(R.id.okBtn).performClick();
        returned(setting, car);
    }

    private static void savePlace(SettingActivity setting, String position) {
        setting.findViewById(R.id.addAddressBtn).performClick();
        AddressActivity place = next(setting, AddressActivity.class);
        // Typing waits until the address screen has filled in its community text.
        waitUntil(() -> ((TextView) place.findViewById(R.id.communityText)).length() > 0);
        type(place, R.id.carPositionEdit, position);
        place.findViewById(R.id.communitySaveBut).performClick();
        returned(setting, place);
    }


    /** The profile tab of a fresh MainSwitchActivity, its parent set as the device sets it. */
    private SettingActivity profileTab() {
        // Built only if the test has no switch activity yet.
        if (main == null)
            main = Robolectric.buildActivity(MainSwitchActivity.class).setup().get();
        main.findViewById(R.id.myProfileBtn).performClick();
        SettingActivity setting = (SettingActivity) main.getLocalActivityManager().getActivity("setting");
        // Sets the parent, since Robolectric leaves a tab activity's getParent() null.
        shadowOf(setting).setParent(main);
        return setting;
    }

    /** Waits for a screen the profile opened to finish and hands its result back. */
    private static void returned(Activity setting, Activity opened) {
        // The opened screen finishes on its own after saving, so the test waits for that before
        // delivering the result.
        waitUntil(opened::isFinishing);
        deliver(setting, opened);
    }
}
