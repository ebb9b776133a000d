/*
 * Exercises LoginActivity against the test backend: requesting a code, typing the code the backend
 * recorded, and logging in with phone, code and plate. codeRequested opens a fresh screen and
 * waits for the code-sent toast. clickLogin waits until no progress dialog is showing and returns
 * whatever dialog is left. assertToast resets the toast record before its click so the latest
 * toast belongs to that click. The tests cover a new number, a returning account whose plate must
 * match, and each input check in the order the screen applies it.
 */
package com.vellefen.washcar.owner.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.vellefen.washcar.owner.android.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

    @Test
    public void newNumberLogsInByQuickLogin() {
        LoginActivity login = login("13800000001", "川A12345");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(View.GONE, login.findViewById(R.id.carNumberLayout).getVisibility());
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        assertTrue(app.isLogined());
        // The plate given at login becomes the account's first car.
        assertEquals("川A12345", app.getAccount().getCarsProperty().get(0).getCarNumber());
    }

    @Test
    public void accountWithCarsLogsInByItsPlateElseIsOfferedQuickLogin() {
        // The first login creates the account. Its userId is kept to prove the later login reaches
        // the same account.
        login("13800000002", "川A12345");
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        int userId = app.getAccount().getUserId();
        LoginActivity login = codeRequested("13800000002");
        type(login, R.id.authCode, backend.lastCode("13800000002"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.carNumberLayout).getVisibility());
        type(login, R.id.carNumberEdit, "川B00000");
        // A plate the account never ordered with brings up an offer dialog instead of logging in,
        // and the negative button declines the offer.
        AlertDialog offer = (AlertDialog) clickLogin(login);
        assertTrue(screen(offer.getWindow().getDecorView()).contains("该车牌不是您曾下过订单的车牌"));
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The lowercase plate still logs in to the same account, so the plate match ignores letter
        // case.
        type(login, R.id.carNumberEdit, "川a12345");
        clickLogin(login);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(userId, (int) app.getAccount().getUserId());
    }

    @Test
    public void inputMistakesAndAWrongCodeAreRefused() {
        login("13800000003", "川A12345");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With no number, both buttons refuse before any other check.
        assertToast(login, R.id.getAuthCodeBtn, "请输入手机号");
        assertToast(login, R.id.loginBtn, "请输入手机号");
        // A number starting with 12 fails the format check, and the backend records no code for
        // it.
        type(login, R.id.numberText, "12800000003");
        assertToast(login, R.id.getAuthCodeBtn, "输入手机号格式错误，请重新输入");
        assertNull(backend.lastCode("12800000003"));
        type(login, R.id.numberText, "13800000003");
        assertToast(login, R.id.loginBtn, "请先获取校验码");
        // With a code requested, login checks the code is typed, then that the plate is present,
        // then the plate's format.
        login = codeRequested("13800000003");
        assertToast(login, R.id.loginBtn, "请输入校验码");
        type(login, R.id.authCode, backend.lastCode("13800000003"));
        assertToast(login, R.id.loginBtn, "请输入车牌");
        // One digit short of the accepted 川A12345, so the format check refuses it.
        type(login, R.id.carNumberEdit, "川A1234");
        assertToast(login, R.id.loginBtn, "输入车牌号格式错误, 请重新输入!例如:川A00000");
        type(login, R.id.carNumberEdit, "川A12345");
        // A ten-digit number is refused at login too. Changing the number drops the code requested
        // earlier, so login asks for a new code after the valid number is typed back in.
        type(login, R.id.numberText, "1380000000");
        assertToast(login, R.id.loginBtn, "输入手机号格式错误，请重新输入");
        type(login, R.id.numberText, "13800000003");
        assertToast(login, R.id.loginBtn, "请先获取校验码");
        login = codeRequested("13800000003");
        type(login, R.id.carNumberEdit, "川A12345");
        String code = backend.lastCode("13800000003");
        // Flips the sixth character so the code is always wrong: 482910 becomes 482911, and 482913
        // becomes 482910. Codes must be at least six characters long.
        type(login, R.id.authCode, code.substring(0, 5) + (code.charAt(5) == '0' ? 1 : 0));
        clickLogin(login);
        assertEquals("登录失败, 错误:验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    /** A fresh login screen with the number typed and its code requested (the code not typed). */
    private static LoginActivity codeRequested(String mobile) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.numberText, mobile);
        // Resetting first means the wait below matches the toast from this request, not an earlier
        // one.
        ShadowToast.reset();
        login.findViewById(R.id.getAuthCodeBtn).performClick();
        waitUntil(() -> "获取校验请求发送成功".equals(ShadowToast.getTextOfLatestToast()));
        return login;
    }

    /** Clicks login and waits for the answer; gives the dialog then shown (the quick-login offer) or null. */
    private static android.app.Dialog clickLogin(LoginActivity login) {
        login.findViewById(R.id.loginBtn).performClick();
        // The wait ends once the latest dialog is not a progress dialog or has closed, meaning the
        // login request has answered.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A finishing activity means login succeeded, so null is returned; otherwise the latest
        // dialog, which may be the offer.
        return login.isFinishing() ? null : ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertToast(Activity activity, int button, String toast) {
        // After the reset, a click that shows no toast reads as null instead of an older toast.
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
