/*
 * Checks the main tab as hosted in MainSwitchActivity, against the test backend. It covers the
 * poster carousel and its offline cache; the buttons that call, open the service page and start an
 * order; and the update check that offers, downloads and installs a new package. mainTab builds a
 * new tab host each time and keeps it in main, and started activities are read from that host.
 * Offline cases stop the backend or put an HTML server on its port, and the last case clears what
 * TokenKeeper holds under washcar so that no posters can be shown.
 */
package com.vellefen.washcar.owner.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.vellefen.android.common.utils.Net;
import com.vellefen.android.common.utils.TokenKeeper;
import com.vellefen.washcar.owner.android.common.Constants;
import com.vellefen.washcar.owner.android.ui.LoginActivity;
import com.vellefen.washcar.owner.android.ui.MainActivity;
import com.vellefen.washcar.owner.android.ui.MainSwitchActivity;
import com.vellefen.washcar.owner.android.ui.OrderActivity;
import com.vellefen.washcar.owner.android.ui.ServiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The main tab: posters (cached for offline use), update check, call, service page, order. */
public class MainTest extends AppTestCase {

    /**
     * Set by mainTab. Checks on started activities read this host, not the tab activity.
     */
    private MainSwitchActivity main;

    /** The tabs as the splash opens them (external storage mounted, as on a device); answers the main tab. */
    private MainActivity mainTab() {
        main = Robolectric.buildActivity(MainSwitchActivity.class).setup().get();
        return (MainActivity) main.getLocalActivityManager().getActivity("mainPage");
    }

    @Test
    public void mainTabShowsPostersAndOpensCallServicePageAndOrder() {
        MainActivity tab = mainTab();
        // Three posters load and show.
        assertEquals(3, posters(tab));
        ViewPager pager = tab.findViewById(R.id.vp);       // left on the last poster; every 8 s the next, wrapping
        for (int page = 0; page < 3; page++) {
            // Each 8 s step moves the pager one page. From the last page (2) it wraps to 0, then
            // goes to 1, then 2.
            idleFor(8000);
            assertEquals(page, pager.getCurrentItem());
        }
        tab.findViewById(R.id.callServiceBtn).performClick();
        // The call button starts a dial intent for the configured service number.
        assertEquals("tel:" + Constants.serviceTel, shadowOf(main).getNextStartedActivity().getDataString());
        tab.findViewById(R.id.orderServiceBtn).performClick();
        WebView page = next(main, ServiceActivity.class).findViewById(R.id.webView1);
        assertEquals(Constants.SERVICEPAGE_URL, shadowOf(page).getLastLoadedUrl());
        tab.findViewById(R.id.orderWashBtn).performClick();
        OrderActivity order = next(main, OrderActivity.class);
        order.findViewById(R.id.carOwnerImage).performClick();   // a visitor logs in first
        next(order, LoginActivity.class);
    }

    @Test
    public void updateCheckOffersTheNewVersionThenDownloadsAndInstallsIt() {
        mainTab();
        // Opening the tab runs the update check, and its offer dialog appears once the backend
        // answers.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\n修复已知问题，优化预约流程。\n", shadowOf(offer).getMessage().toString());
        // Accepting downloads the package. The install intent points at the downloaded file by
        // path, and that file must already hold all 22 bytes when the intent starts.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(22, new File(install.getData().getPath()).length());
    }

    @Test
    public void aFailedUpdateDownloadClosesItsProgressAndSaysSo() {
        mainTab();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // With the backend stopped before accepting, the download cannot succeed.
        backend.stop();
        ok();   // the button's listener runs on the main looper, which shows the progress
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // The progress dialog must be closed before the failure toast is checked.
        waitUntil(() -> !progress.isShowing());
        assertEquals("版本更新失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onMobileDataWithoutExtraInfoTheNetworkStateIsEmpty() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A mobile network with subtype 0, available and connected, but with no extra info.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("", new Net(RuntimeEnvironment.getApplication()).getNetState());
    }

    @Test
    public void offlinePostersComeFromTheCacheAndWithoutOneTheCarouselStaysEmpty() throws Exception {
        // The first, online load fills the poster cache. A fresh tab with the backend stopped
        // still shows all 3 posters.
        posters(mainTab());
        backend.stop();
        assertEquals(3, posters(mainTab()));
        // Binds the port the backend used, read from the backend.port system property, so the
        // app's requests reach this server. Stopping it in finally frees the port even when the
        // assertion fails.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("backend.port")), 0);
        page.createContext("/", exchange -> {       // a server answering a web page, not the app's JSON: as offline
            byte[] body = "<html><body>请登录</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            assertEquals(3, posters(mainTab()));
        } finally {
            page.stop(0);
        }

        // With the backend still down and TokenKeeper's washcar entry cleared, the tab shows a
        // failure toast and the pager is given no adapter.
        TokenKeeper.clear(RuntimeEnvironment.getApplication(), "washcar");
        MainActivity empty = mainTab();
        waitUntil(() -> "获取图片失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((ViewPager) empty.findViewById(R.id.vp)).getAdapter());
    }
}
