/*
 * Base class for the Robolectric tests. Each test gets a fresh WashcarBackend on the port named by
 * backend.port, started before the test and stopped after it. The helpers drive screens as a
 * person and the system would: they build activities, open the screen a caller started from its
 * recorded intent, and hand results back with deliver. Replies arrive off the main looper, so the
 * helpers poll with waitUntil, which idles the looper between checks.
 */
package com.vellefen.washcar.owner.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.vellefen.washcar.owner.android.ui.LoginActivity;
import com.vellefen.washcar.owner.android.ui.MainActivity;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

import backend.WashcarBackend;

/**
 * The host for the tests and the start: the backend stand-in on the port that -Dbackend.port
 * names (the app's literal HTTPS URLs reach it through the -Dhttps.proxyPort setting), and the screens run as
 * the app runs them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public abstract class AppTestCase {

    /**
     * Tests stop it part-way through to make a save fail, then check the screen stays open.
     */
    protected WashcarBackend backend;

    @Before
    public void startBackend() {
        // the device's part: its external storage is mounted, where the app keeps its cache
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Integer.getInteger yields null when -Dbackend.port is absent, so the run must set that
        // property.
        backend = WashcarBackend.start(Integer.getInteger("backend.port"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds, while requests are answered off it. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Polls for at most 15 s. Each round idles the main looper, checks the condition, then
        // sleeps 20 ms so backend threads can answer, which is about 750 rounds before fail.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The condition is checked only after idling, so posted callbacks run first. Even a
            // condition that is already true costs one idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Lets the main looper's clock run on, for delayed posts such as the splash. */
    protected static void idleFor(long ms) {
        // Advances the paused looper's clock: idleFor(2000) runs every post delayed by up to 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** The carousel's page count, once a swipe through it shows a poster on each page. */
    protected static int posters(MainActivity tab) {
        ViewPager pager = tab.findViewById(R.id.vp);
        // The page count is read only after the adapter exists; until then getAdapter() is null.
        waitUntil(() -> pager.getAdapter() != null);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Without smooth scrolling each page becomes current at once. The wait then holds
            // until every attached page's first child ImageView has a drawable and at least one
            // page is attached.
            pager.setCurrentItem(i, false);
            waitUntil(() -> {
                for (int j = 0; j < pager.getChildCount(); j++)
                    if (((ImageView) ((ViewGroup) pager.getChildAt(j)).getChildAt(0)).getDrawable() == null)
                        return false;
                return pager.getChildCount() > 0;
            });
        }
        return pager.getAdapter().getCount();
    }

    /** Opens the activity that `from` started last, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so a later call sees the next
        // start or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the caller's intent keeps its extras, so the opened screen reads what its
        // caller put there.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts a person sees in a view tree, one per line. */
    protected static String screen(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Invisible and gone views are skipped together with all their children; empty texts add
        // no line.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Logs in through LoginActivity as a person does: code, then the plate; a new number is
     * offered quick login (a new account with that plate as its car), which is accepted.
     */
    protected LoginActivity login(String mobile, String plate) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.numberText, mobile);
        // The code held before the request is remembered. The wait then ends only on a newly
        // issued code, not one left by an earlier login with the same number.
        String before = backend.lastCode(mobile);
        login.findViewById(R.id.getAuthCodeBtn).performClick();
        waitUntil(() -> backend.lastCode(mobile) != null && !backend.lastCode(mobile).equals(before));
        type(login, R.id.authCode, backend.lastCode(mobile));
        type(login, R.id.carNumberEdit, plate);
        login.findViewById(R.id.loginBtn).performClick();
        // the main tab's update offer may show meanwhile: the quick-login offer is found by its text
        waitUntil(() -> login.isFinishing() || quickLoginOffer() != null);
        // A screen still open means the quick-login offer showed; accepting it makes the login
        // screen finish.
        if (!login.isFinishing()) {
            quickLoginOffer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(login::isFinishing);
        }
        return login;
    }

    private static AlertDialog quickLoginOffer() {
        // Only a showing AlertDialog whose message starts with the quick-login text counts.
        // String.valueOf turns a null message into "null" instead of throwing.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith("该车牌不是您曾下过订单的车牌"))
                return (AlertDialog) dialog;
        return null;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Hands a finished screen's result to the screen that started it, as the system does. */
    protected static void deliver(Activity to, Activity from) {
        // A screen has a result only once it has finished.
        assertTrue(from.isFinishing());
        // The finished screen's own intent serves as the request, so the receiver matches the
        // result to what it started.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Taps an entry of the list or grid in the pop-up shown last, which closes it. */
    protected static void pick(int listId, int position) {
        // The newest pop-up must be showing before the tap and closed after it.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        ((AdapterView<?>) pop.getContentView().findViewById(listId)).performItemClick(null, position, position);
        assertFalse(pop.isShowing());
    }

    /** The message of the dialog shown last. */
    protected static String alert() {
        // The latest alert dialog is used even if it has already been dismissed.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps the positive button of the dialog shown last. */
    protected static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
