/*
 * Opens the More tab inside MainSwitchActivity after the main tab has fetched its posters and the
 * update check has answered. It then checks the version and update lines, the cache-size line, the
 * update dialog, clearing the cache, and the phone call. The expected size is the sum of the file
 * lengths in the poster folder and the app cache directory, shown in KB to one decimal.
 */
package com.vellefen.washcar.owner.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.vellefen.washcar.owner.android.ui.MainActivity;
import com.vellefen.washcar.owner.android.ui.MainSwitchActivity;
import com.vellefen.washcar.owner.android.ui.MoreActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/** More: version and update state, cache size, clear cache, call. */
public class MoreTest extends AppTestCase {

    /**
     * Adds up the lengths of the files directly inside folder, without going into subfolders.
     * listFiles gives null for a missing folder, which throws here.
     */
    private static long size(File folder) {
        long size = 0;
        for (File f : folder.listFiles())
            size += f.length();
        return size;
    }

    @Test
    public void moreShowsVersionUpdateAndCacheSizeThenClearsTheCacheAndCalls() throws Exception {
        AppContext.version = null;   // as in a new process, before the main tab's update check
        MainSwitchActivity main = Robolectric.buildActivity(MainSwitchActivity.class).setup().get();
        // The external-storage folder the poster images are cached in.
        File posters = new File(Environment.getExternalStorageDirectory(), ".washcar/cache/img");
        posters((MainActivity) main.getLocalActivityManager().getActivity("mainPage"));   // each poster downloaded and shown
        // Waiting for the update dialog ensures the check has answered before More shows its
        // update state.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(3, posters.list().length);
        // A 2048-byte file adds a known amount to the cache beyond the posters.
        Files.write(new File(main.getCacheDir(), "page.cache").toPath(), new byte[2048]);
        long bytes = size(posters) + size(main.getCacheDir());

        main.findViewById(R.id.moreBtn).performClick();
        MoreActivity more = (MoreActivity) main.getLocalActivityManager().getActivity("more");
        String screen = screen(more.getWindow().getDecorView());
        assertTrue(screen, screen.contains("1.0\n版本更新\n有新版本可以更新\n"));
        // Locale.US keeps the decimal point a dot. The cache file alone would read 2048 / 1024 =
        // 2.0KB.
        assertTrue(screen, screen.contains(String.format(Locale.US, "清除缓存\n%.1fKB\n", bytes / 1024f)));
        more.findViewById(R.id.versionBar).performClick();
        assertEquals("有新的版本是否更新？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        more.findViewById(R.id.rl_clear).performClick();
        // Clearing empties both folders, and the line then reads 0.0KB.
        assertEquals(0, posters.list().length + main.getCacheDir().list().length);
        assertTrue(screen(more.getWindow().getDecorView()).contains("清除缓存\n0.0KB\n"));
        more.findViewById(R.id.phone).performClick();
        // The phone row dials a fixed number.
        assertEquals("tel:4001234567", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
