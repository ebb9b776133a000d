/*
 * Robolectric shadow that makes SdkSandboxActivityAuthority.isSdkSandboxActivityIntent answer
 * false for every context and intent, so each intent the tabs start is treated as a plain activity
 * intent.
 */
package com.vellefen.washcar.owner.android;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: on SDK 35 Robolectric cannot run LocalActivityManager.startActivity (the tabs) without it. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
