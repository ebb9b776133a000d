/*
 * Robolectric tests of the splash screen: each case stores an account through login, then restart
 * relaunches WelcomeActivity on that stored state and returns what the main tabs show once the
 * splash has moved on. The first case checks a token login showing a topped-up balance. The second
 * checks that an expired token, or one the backend refuses, is wiped from TokenKeeper. The third
 * checks that Account.valueOf rejects a toMap map missing any field except mobile.
 */
package com.vellefen.washcar.owner.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.vellefen.android.common.utils.TokenKeeper;
import com.vellefen.washcar.owner.android.ui.MainSwitchActivity;
import com.vellefen.washcar.owner.android.ui.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The splash: a stored account logs in by its token; an expired or refused one is cleared. */
public class WelcomeTest extends AppTestCase {

    private static final String MOBILE = "13800000011";

    private static AppContext app() {
        return (AppContext) RuntimeEnvironment.getApplication();
    }

    /** Starts the app again on what its storage holds; answers what the tabs show after the splash. */
    private static String restart(Runnable duringSplash) {
        // The in-memory logged-in flag is cleared before the splash starts, so it cannot carry
        // over from the login done earlier in the same test.
        app().setLogined(false);
        app().refreshAccount();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The check runs after setup and before the 2000 ms idle, so it sees the app before that
        // time passes.
        duringSplash.run();
        idleFor(2000);
        return screen(next(welcome, MainSwitchActivity.class).getWindow().getDecorView());
    }

    private static void store(String key, String value) {
        TokenKeeper.writeAccessToken(app(), Collections.singletonMap(key, value), "washcar");
    }

    /** Also for a login saved with its last name and gender unset. */
    @Test
    public void storedAccountLogsInByTokenAndTheMainTabShowsItsBalance() {
        login(MOBILE, "川A12345");
        app().getAccount().setLastName(null);
        app().getAccount().setGender(null);
        app().setAccount(app().getAccount());
        backend.topUp(MOBILE, 1234);
        String screen = restart(() -> waitUntil(app()::isLogined));
        // The 1234 fen topped up above must show as 12.34 yuan.
        assertTrue(screen, screen.contains("你当前账户余额: 12.34 元"));
    }

    @Test
    public void expiredOrRefusedStoredAccountIsClearedAndTheSplashGoesOn() {
        login(MOBILE, "川A12345");
        // An expireIn one second before now makes the stored token already expired.
        store("expireIn", String.valueOf(System.currentTimeMillis() - 1000));
        String screen = restart(() -> assertNull(app().getAccount()));
        assertTrue(screen, screen.contains("赶快登录"));
        assertNull(TokenKeeper.readAccessToken(app(), "washcar").get("token"));

        login("13800000012", "川A12345");   // the helper reads the last code: a new number
        // The backend's user check refuses a token it never issued with 401 and this message,
        // which the splash shows as the toast asserted below.
        store("token", "stale");
        screen = restart(() -> waitUntil(() -> app().getAccount() == null));
        assertEquals("同步服务数据失败, 原因:认证失败，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(screen, screen.contains("赶快登录"));
        assertNull(TokenKeeper.readAccessToken(app(), "washcar").get("token"));
    }

    /** The splash's stored account is toMap's map read back by valueOf, which refuses a map missing a field. */
    @Test
    public void storedAccountMapMissingAFieldIsRefusedButMobileIsOptional() {
        Account account = new Account();
        account.setUserId(7);
        account.setToken("t0k");
        account.setExpireIn(System.currentTimeMillis());
        account.setGender("femal");
        account.setLastName("王");
        // Each pass removes one key from a fresh copy of the map. Without any of the five required
        // keys valueOf must give null, while without mobile it gives an account whose mobile is
        // the empty string.
        for (String key : new String[] {"expireIn", "gender", "lastName", "token", "userId", "mobile"}) {
            Map<String, String> map = new HashMap<String, String>(account.toMap());
            map.remove(key);
            assertEquals(key, key.equals("mobile") ? "" : null,
                    Account.valueOf(map) == null ? null : Account.valueOf(map).getMobile());
        }
    }
}
