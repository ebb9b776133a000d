/*
 * Checks the library's ImageFlipper inside a bare Activity. Four bitmaps are served through an
 * anonymous BitmapList, so after each gesture the shown bitmap can be compared by identity. touch
 * builds MotionEvents with any number of pointers, swipe wraps a down-move-up sequence and waits
 * for the expected bitmap, and shown takes the Bitmap out of the current ZoomImageView. The test
 * swipes forward and back across the wrap-around point, checks that a short swipe stays put, then
 * pinches to zoom and swipes again to show that zooming still lets the images flip.
 */
package com.vellefen.washcar.owner.android;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import com.vellefen.android.common.ui.BitmapList;
import com.vellefen.android.common.ui.ImageFlipper;
import com.vellefen.android.common.ui.ZoomImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The library's ImageFlipper: a caller's BitmapList flipped by swiping, both ways, wrapping; a pinch zooms. */
public class ImageFlipperTest extends AppTestCase {

    /**
     * The BitmapList reads this array at call time, so its entries must be filled before
     * setBmpItems.
     */
    private final Bitmap[] bitmaps = new Bitmap[4];

    private static Bitmap shown(ImageFlipper flipper) {
        // Expects the current view to be a ZoomImageView holding a BitmapDrawable; any other
        // drawable makes the cast throw.
        return ((BitmapDrawable) ((ZoomImageView) flipper.getCurrentView()).getDrawable()).getBitmap();
    }

    /** A touch event with one pointer per x, all at y 100. */
    private static void touch(ImageFlipper flipper, int action, float... xs) {
        // Pointer ids run 0 to n-1, so xs[i] is always pointer i.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 100;
        }
        // The pointer count is xs.length, so a pinch passes two xs. The trailing arguments are
        // meta and button state, x and y precision of 1, then device, edge flags, source and
        // flags.
        flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A one-finger swipe from x by dx; answers the bitmap shown once the expected one shows. */
    private Bitmap swipe(ImageFlipper flipper, float x, float dx, Bitmap expected) {
        touch(flipper, MotionEvent.ACTION_DOWN, x);
        touch(flipper, MotionEvent.ACTION_MOVE, x + dx);
        touch(flipper, MotionEvent.ACTION_UP, x + dx);
        waitUntil(() -> shown(flipper) == expected);
        return shown(flipper);
    }

    @Test
    public void swipesFlipThroughTheBitmapListBothWaysAndAPinchZooms() {
        // Widths 10 to 13 give four distinct bitmap objects.
        for (int i = 0; i < bitmaps.length; i++)
            bitmaps[i] = Bitmap.createBitmap(10 + i, 10, Bitmap.Config.ARGB_8888);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ImageFlipper flipper = new ImageFlipper(host, null);
        flipper.setBmpItems(new BitmapList() {
            public int getCount() {
                return bitmaps.length;
            }

            public Bitmap getBitmap(int position) {
                return bitmaps[position];
            }
        });
        host.setContentView(flipper);
        // Swipe distances are fractions of the width, so layout must have run before w is read.
        waitUntil(() -> flipper.getWidth() > 0);
        float w = flipper.getWidth();
        // Swiping left from 90% of the width by 80% goes forward. i % 4 gives 1, 2, 3, 0, 1, so
        // the fourth swipe wraps from the last bitmap to the first.
        for (int i = 1; i <= 5; i++)
            assertSame(bitmaps[i % 4], swipe(flipper, w * 0.9f, -w * 0.8f, bitmaps[i % 4]));
        // Swiping right goes back from bitmap 1. (4 - i) % 4 gives 0, 3, 2, so the second swipe
        // wraps from the first bitmap to the last.
        for (int i = 0; i <= 2; i++)
            assertSame(bitmaps[(4 - i) % 4], swipe(flipper, w * 0.1f, w * 0.8f, bitmaps[(4 - i) % 4]));
        swipe(flipper, w * 0.6f, -w * 0.3f, bitmaps[2]);   // a short swipe stays, so the next goes back to 1
        assertSame(bitmaps[1], swipe(flipper, w * 0.1f, w * 0.8f, bitmaps[1]));

        // Pointer 0 goes down at x 100 and pointer 1 at x 140. Both then move to 80 and 200, so
        // their spread widens from 40 to 120.
        touch(flipper, MotionEvent.ACTION_DOWN, 100);
        // ORing in 1 shifted by the pointer-index shift marks pointer index 1 as the one going
        // down.
        touch(flipper, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 140);
        touch(flipper, MotionEvent.ACTION_MOVE, 80, 200);
        assertTrue(((ZoomImageView) flipper.getCurrentView()).IsZoom());
        assertSame(bitmaps[1], shown(flipper));
        // Lifting pointer 1 and then pointer 0 ends the pinch before the swipes below start.
        touch(flipper, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 200);
        touch(flipper, MotionEvent.ACTION_UP, 80);

        // the zoomed image flips too, either way, also when flips came back to it
        assertSame(bitmaps[2], swipe(flipper, w * 0.9f, -w * 0.8f, bitmaps[2]));
        assertSame(bitmaps[1], swipe(flipper, w * 0.1f, w * 0.8f, bitmaps[1]));
        assertSame(bitmaps[2], swipe(flipper, w * 0.9f, -w * 0.8f, bitmaps[2]));
        assertSame(bitmaps[1], swipe(flipper, w * 0.1f, w * 0.8f, bitmaps[1]));
        assertSame(bitmaps[0], swipe(flipper, w * 0.1f, w * 0.8f, bitmaps[0]));
    }
}
