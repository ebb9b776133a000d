/*
 * Runs the app from its launch screen and prints what the main tab shows. idleFor lets the
 * splash's delayed post fire, so WelcomeActivity starts MainSwitchActivity. waitUntil(() -> true)
 * idles the looper once, so queued work lands before the texts are printed.
 */
package com.vellefen.washcar.owner.android;

import com.vellefen.washcar.owner.android.ui.MainSwitchActivity;
import com.vellefen.washcar.owner.android.ui.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start (README): the backend stand-in, then WelcomeActivity with AppContext, the
 * splash, and MainSwitchActivity's main tab, whose visible texts are printed.
 */
public class AppStart extends AppTestCase {

    @Test
    public void start() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idleFor(2000);
        MainSwitchActivity main = next(welcome, MainSwitchActivity.class);
        waitUntil(() -> true);
        System.out.println("---- " + main.getClass().getSimpleName() + " ----");
        System.out.print(screen(main.getWindow().getDecorView()));
    }
}
