package com.vellefen.washcar.owner.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.vellefen.washcar.owner.android.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class LoginTest extends AppTestCase {

    @Test
    public void newNumberLogsInByQuickLogin() {
        LoginActivity login = login("13800000001", "川A12345");
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(login).getResultCode());
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        assertTrue(app.isLogined());
        assertEquals("川A12345", app.getAccount().getCarsProperty().get(0).getCarNumber());
    }
}
