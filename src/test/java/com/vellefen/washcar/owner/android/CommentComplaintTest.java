/*
 * Robolectric tests of rating and complaining about a finished order, and of the photo parts the
 * complaint uses: PictureSelector slots, ThumBrowserActivity's gallery and camera picking, and
 * BitmapCompress. finishedOrder logs in, answers each order picker with a prepared result intent,
 * pays cash, then has the backend arrange and finish the order. detail and comment open the order
 * detail and its rating screen. Gallery takes the MediaStore authority, so thumbnails come from
 * JPEG files that photo writes to external storage.
 */
package com.vellefen.washcar.owner.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.vellefen.android.common.bitmap.BitmapCompress;
import com.vellefen.android.common.ui.PictureSelector;
import com.vellefen.washcar.owner.android.adapter.ImagePath;
import com.vellefen.washcar.owner.android.entity.CarStopPosition;
import com.vellefen.washcar.owner.android.entity.ServiceItemContent;
import com.vellefen.washcar.owner.android.ui.CommentActivity;
import com.vellefen.washcar.owner.android.ui.ComplaintActivity;
import com.vellefen.washcar.owner.android.ui.ComplaintDetailActivity;
import com.vellefen.washcar.owner.android.ui.OrderActivity;
import com.vellefen.washcar.owner.android.ui.OrderDetailActivity;
import com.vellefen.washcar.owner.android.ui.PayActivity;
import com.vellefen.washcar.owner.android.ui.ThumBrowserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Rating a finished order, and a complaint with photos, from the order detail. */
public class CommentComplaintTest extends AppTestCase {

    /**
     * The rating checks run in order, grade first and then text. Once published, a freshly opened
     * screen hides the button and locks the text.
     */
    @Test
    public void ratingIsPublishedAndThenReadOnly() {
        String id = finishedOrder("13800000011");
        CommentActivity comment = comment(detail(id));
        // Right after the backend finishes the order, the complaint tip shows 23 hours remaining.
        assertEquals("该单的投诉有效时间还有23小时!\n", screen(comment.findViewById(R.id.complaintTip)));
        comment.findViewById(R.id.commentOK).performClick();
        assertEquals("请选择评价等级!", alert());
        comment.findViewById(R.id.poorText).performClick();
        comment.findViewById(R.id.commentOK).performClick();
        assertEquals("请输入评价内容!", alert());
        type(comment, R.id.commentContent, "车顶没洗干净");
        comment.findViewById(R.id.commentOK).performClick();
        waitUntil(comment::isFinishing);

        CommentActivity rated = comment(detail(id));                    // as the backend now holds it
        assertEquals(View.GONE, rated.findViewById(R.id.commentOK).getVisibility());
        assertFalse(rated.findViewById(R.id.commentContent).isEnabled());
        assertTrue(screen(rated.getWindow().getDecorView()).contains("服务评价\n不满意\n车顶没洗干净"));
    }

    /**
     * One gallery photo and one camera shot go up with the complaint. After the backend handles
     * it, the complaint detail loads both from the backend in the order they were picked.
     */
    @Test
    public void complaintPhotosReachTheBackendAndItsHandlingIsShown() throws Exception {
        // The gallery holds one 60-pixel photo, so the browser grid shows a single thumbnail.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY).images.add(photo("DCIM/a.jpg", 60, 0xff3366cc));
        String id = finishedOrder("13800000012");
        CommentActivity comment = comment(detail(id));
        comment.findViewById(R.id.complaintBtn).performClick();
        ComplaintActivity complaint = next(comment, ComplaintActivity.class);
        type(complaint, R.id.complaintContent, "轮毂有划痕");
        String chosen = pick(complaint, 0, 0)[0];                       // one from the gallery
        ((PictureSelector) complaint.findViewById(R.id.pictureSelector)).getChildAt(1).performClick();   // one by camera
        // Slot 1, the free slot after the first photo, opens the browser again.
        ThumBrowserActivity camera = next(complaint, ThumBrowserActivity.class);
        camera.findViewById(R.id.select_btn_camera).performClick();
        Intent shot = shadowOf(camera).getNextStartedActivity();
        // No camera runs: a 600-pixel noise JPEG is written to the file the camera intent names.
        // It is large enough that the browser compresses it.
        photo(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 600, 0);
        shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, null);
        waitUntil(camera::isFinishing);
        // The browser's answer goes to the complaint as the system would deliver it, with the
        // browser's own intent as the request.
        shadowOf(complaint).receiveResult(camera.getIntent(), Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        // The path the browser returned for the shot; assertShows uses it to find the compressed
        // file.
        String taken = shadowOf(camera).getResultIntent().getStringArrayExtra("select_paths")[0];

        complaint.findViewById(R.id.complaintOK).performClick();
        waitUntil(complaint::isFinishing);
        shadowOf(comment).receiveResult(complaint.getIntent(), Activity.RESULT_OK, shadowOf(complaint).getResultIntent());
        // The rating screen updates its tip from the complaint's result without reloading.
        assertEquals("您已发起投诉，请等待处理\n", screen(comment.findViewById(R.id.complaintTip)));

        backend.handleComplaint(id, true);
        // A freshly opened screen reads the handled state from the backend.
        CommentActivity handled = comment(detail(id));
        assertEquals("您的投诉已处理完成\n", screen(handled.findViewById(R.id.complaintTip)));
        handled.findViewById(R.id.complaintBtn).performClick();
        ComplaintDetailActivity shown = next(handled, ComplaintDetailActivity.class);
        ImageView first = shown.findViewById(R.id.imageView1), second = shown.findViewById(R.id.imageView2);
        waitUntil(() -> first.getDrawable() != null && second.getDrawable() != null);   // served by the backend
        assertShows(first, chosen);                                     // the photos, in the order chosen
        assertShows(second, taken);
        String text = screen(shown.getWindow().getDecorView());
        // The text check also covers the section headings and the cash compensation the backend
        // reports.
        assertTrue(text, text.contains("轮毂有划痕\n投诉图片\n处理结果\n现金赔偿额：25.0元;"));
    }

    @Test
    public void complaintRefusedOnceTheOrderChangedReportsItsStatus() {
        String id = finishedOrder("13800000013");
        OrderDetailActivity detail = detail(id);
        CommentActivity comment = comment(detail);
        ComplaintActivity elsewhere = Robolectric.buildActivity(ComplaintActivity.class,
                new Intent().putExtra("orderId", Integer.parseInt(id))).setup().get();   // filed first from another screen
        type(elsewhere, R.id.complaintContent, "洗车员迟到");
        elsewhere.findViewById(R.id.complaintOK).performClick();
        waitUntil(elsewhere::isFinishing);

        comment.findViewById(R.id.complaintBtn).performClick();
        ComplaintActivity late = next(comment, ComplaintActivity.class);
        type(late, R.id.complaintContent, "车窗没擦");
        late.findViewById(R.id.complaintOK).performClick();
        waitUntil(late::isFinishing);
        assertEquals("投诉失败，订单状态已经改变!", ShadowToast.getTextOfLatestToast());
        deliver(comment, late);
        // The refusal still sends a status back, so the detail can update without a reload.
        assertEquals("complaint", shadowOf(comment).getResultIntent().getStringExtra("orderStatus"));
        deliver(detail, comment);
        assertEquals(View.GONE, comment(detail).findViewById(R.id.complaintBtn).getVisibility());
    }

    @Test
    public void photosSurviveBothScreensBeingRecreatedWhileTheCameraRuns() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY).images.add(photo("DCIM/a.jpg", 60, 0xff3366cc));
        ActivityController<ComplaintActivity> complaint = Robolectric.buildActivity(ComplaintActivity.class,
                new Intent().putExtra("orderId", 1)).setup();
        String chosen = pick(complaint.get(), 0, 0)[0];
        ((PictureSelector) complaint.get().findViewById(R.id.pictureSelector)).getChildAt(1).performClick();
        Intent opened = shadowOf(complaint.get()).getNextStartedActivity();
        ActivityController<ThumBrowserActivity> browser = Robolectric.buildActivity(ThumBrowserActivity.class, opened).setup();
        browser.get().findViewById(R.id.select_btn_camera).performClick();
        Intent shot = shadowOf(browser.get()).getNextStartedActivity();
        Bundle complaintState = new Bundle(), browserState = new Bundle();   // the system ends both while the camera is in front
        // The same order the system uses: pause, stop, save state, destroy.
        complaint.pause().stop().saveInstanceState(complaintState).destroy();
        browser.pause().stop().saveInstanceState(browserState).destroy();
        // The shot is written only after both screens are gone, as a camera would write it.
        String file = photo(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 60, 0xff33cc33);

        browser = Robolectric.buildActivity(ThumBrowserActivity.class, opened)
                .create(browserState).start().restoreInstanceState(browserState).postCreate(browserState);
        shadowOf(browser.get()).receiveResult(shot, Activity.RESULT_OK, null);   // before its first layout pass
        browser.resume().visible();
        waitUntil(browser.get()::isFinishing);
        Intent result = shadowOf(browser.get()).getResultIntent();
        // The path returned for the shot must name that file as its source.
        assertEquals(new File(file), new File(ImagePath.valueOf(result.getStringArrayExtra("select_paths")[0]).getSrcPath()));
        complaint = Robolectric.buildActivity(ComplaintActivity.class, complaint.getIntent())
                .create(complaintState).start().restoreInstanceState(complaintState).postCreate(complaintState);
        // The request is the intent the complaint first started, which the restored screen must
        // still recognise.
        shadowOf(complaint.get()).receiveResult(opened, Activity.RESULT_OK, result);
        complaint.resume().visible();
        PictureSelector selector = complaint.get().findViewById(R.id.pictureSelector);
        // Slots fill only after the photos are decoded, so the test waits for both.
        waitUntil(() -> selector.getSelectedCount() == 2);
        String[] shown = {chosen, result.getStringArrayExtra("select_paths")[0]};
        // Each slot's background must hold its photo's thumbnail pixels, the gallery photo first
        // and the shot second.
        for (int i = 0; i < shown.length; i++)
            assertTrue(((BitmapDrawable) selector.getChildAt(i).getBackground()).getBitmap()
                    .sameAs(BitmapFactory.decodeFile(ImagePath.valueOf(shown[i]).getThumPath())));
    }

    /**
     * A long press on slot 0 moves the other photos forward and keeps a free slot visible. With
     * two photos held, the browser accepts only one more.
     */
    @Test
    public void selectorSlotsCloseUpAfterADeleteAndTheBrowserKeepsTheLimit() throws Exception {
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        for (int colour : new int[] {0xffcc3333, 0xff33cc33, 0xff3333cc})
            gallery.images.add(photo("DCIM/" + Integer.toHexString(colour) + ".jpg", 60, colour));
        ComplaintActivity complaint = Robolectric.buildActivity(ComplaintActivity.class,
                new Intent().putExtra("orderId", 1)).setup().get();
        pick(complaint, 0, 0, 1, 2);
        PictureSelector selector = complaint.findViewById(R.id.pictureSelector);
        // The drawables are kept so assertSame can prove they moved rather than being decoded
        // again.
        Drawable second = selector.getChildAt(1).getBackground(), third = selector.getChildAt(2).getBackground();
        selector.getChildAt(0).performLongClick();
        assertEquals(2, selector.getSelectedCount());
        assertSame(second, selector.getChildAt(0).getBackground());
        assertSame(third, selector.getChildAt(1).getBackground());
        assertEquals(View.VISIBLE, selector.getChildAt(2).getVisibility());

        // Two thumbnails are tapped with one slot free; the browser toasts the limit of 3 and
        // returns one path.
        String[] paths = pick(complaint, 2, 0, 1);                      // two held: a third only
        assertEquals("最多只能选择3张", ShadowToast.getTextOfLatestToast());
        assertEquals(1, paths.length);
        assertEquals(3, selector.getSelectedCount());
    }

    @Test
    public void aSelectorAtAnExactWidthWithoutAPlaceholderKeepsEachPhotosDataWithItsSlot() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PictureSelector selector = new PictureSelector(host, Robolectric.buildAttributeSet().build());
        host.setContentView(selector);
        // The test waits for layout so the slots have a width before images are set.
        waitUntil(() -> selector.getChildCount() == 3 && selector.getChildAt(0).getWidth() > 0);
        Bitmap photo = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        selector.setImage(0, photo, "a.jpg");
        selector.setImage(1, photo, "b.jpg");
        assertEquals("a.jpg", selector.clearImage(0));
        assertEquals("b.jpg", selector.clearImage(0));
        assertEquals(0, selector.getSelectedCount());
    }

    @Test
    public void bitmapCompressCopiesSmallFilesAndCompressesLargeOnes() throws Exception {
        File small = new File(photo("DCIM/small.jpg", 60, 0xff3366cc)), large = new File(photo("DCIM/large.jpg", 600, 0));
        List<String> done = new ArrayList<>();
        BitmapCompress compress = new BitmapCompress(".washcar/cache/", ThumBrowserActivity.maxBmpSize);
        // The callback receives finished paths, and addAll collects every batch in order.
        compress.Init(done::addAll);
        String copy = compress.Execute(small.getPath());
        assertEquals(Collections.singletonList(copy), done);
        assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(new File(copy).toPath()));
        String packed = compress.Execute(large.getPath());
        waitUntil(() -> done.size() == 2);
        assertEquals(packed, done.get(1));
        long size = new File(packed).length();
        // The packed file must be non-empty and within the limit, and the source must exceed it,
        // which proves compression ran.
        assertTrue(size > 0 && size <= ThumBrowserActivity.maxBmpSize && large.length() > ThumBrowserActivity.maxBmpSize);
    }

    /** The view shows the photo as uploaded (the compressed file the browser made), not its thumbnail. */
    private static void assertShows(ImageView view, String selectPath) {
        // sameAs compares pixels, so the shown drawable must come from the compressed file, not
        // the thumbnail.
        Bitmap photo = BitmapFactory.decodeFile(ImagePath.valueOf(selectPath).getCompressPath());
        assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(photo));
    }

    /** Taps a slot, checks thumbnails in the browser and hands back its answer: the paths. */
    private static String[] pick(ComplaintActivity complaint, int slot, int... thumbnails) {
        PictureSelector selector = complaint.findViewById(R.id.pictureSelector);
        // The slot's click starts the browser, and next builds it from that intent.
        selector.getChildAt(slot).performClick();
        ThumBrowserActivity browser = next(complaint, ThumBrowserActivity.class);
        GridView grid = browser.findViewById(R.id.thum_view);
        // The gallery rows are counted so the wait knows when every thumbnail is laid out.
        Cursor gallery = browser.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int count = gallery.getCount();
        gallery.close();
        waitUntil(() -> grid.getChildCount() == count);
        // The first child of each grid cell is tapped to check that thumbnail.
        for (int i : thumbnails)
            ((ViewGroup) grid.getChildAt(i)).getChildAt(0).performClick();
        browser.findViewById(R.id.select_btn_save).performClick();
        // The result is handed back even when the limit cut the choice short; the returned array
        // is exactly what the browser put.
        shadowOf(complaint).receiveResult(browser.getIntent(), Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        return shadowOf(browser).getResultIntent().getStringArrayExtra("select_paths");
    }

    /** MediaStore as the device provides it: the pictures' files, and those the camera adds. */
    public static class Gallery extends ContentProvider {
        /**
         * Package-private and mutable, so tests add file paths after setupContentProvider returns
         * the provider.
         */
        final List<String> images = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns all images in a single DATA column, whatever the projection,
            // selection or order; a file inserted later appears last.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            for (String image : images)
                cursor.addRow(new Object[] {image});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            images.add(values.getAsString(MediaStore.Images.Media.DATA));
            // The new row's uri ends in the list size, for example /2 for the second image.
            return Uri.withAppendedPath(uri, String.valueOf(images.size()));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();                  // a scanned file (the camera's output) keeps its file uri
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A square JPEG in one colour, or noise (colour 0) too large to copy. */
    private static String photo(String path, int size, int colour) throws Exception {
        int[] pixels = new int[size * size];
        // Seeding with the size makes the noise, and so the file size, the same on every run.
        Random noise = new Random(size);
        // Noise barely compresses as JPEG, so a 600-pixel noise image is far larger than a flat
        // one; the alpha byte is forced to opaque.
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = colour != 0 ? colour : 0xff000000 | noise.nextInt();
        Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        // A relative path lands under external storage, which startBackend mounts; an absolute
        // one, such as the camera's output, is used as given.
        File file = path.startsWith("/") ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** Logs in, orders on the order screen (pickers answered), pays cash; the shop arranges and finishes it. */
    private String finishedOrder(String mobile) {
        login(mobile, "川A12345");
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class).setup().get();
        // Place, time and service are fed in as though each picker had answered, without opening
        // those screens.
        CarStopPosition place = JSON.parseObject("{cityId:1,cityName:'成都',districtId:11,districtName:'武侯区',"
                + "communityId:111,communityName:'桐梓林小区',parkName:'地面',parkType:1,position:'A区12号'}", CarStopPosition.class);
        answer(order, R.id.addressImage, new Intent().putParcelableArrayListExtra("result", new ArrayList<>(Collections.singletonList(place))));
        Calendar start = Calendar.getInstance();
        // Tomorrow 10:00 to 11:00, since 3600000 ms is one hour; seconds and milliseconds keep
        // their current values.
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        answer(order, R.id.timeImage, new Intent().putExtra("start", start.getTimeInMillis()).putExtra("end", start.getTimeInMillis() + 3600000));
        answer(order, R.id.serviceImage, new Intent().putExtra("result",
                JSON.parseObject("{price:{id:1,name:'普通洗车',price:2500,carType:1}}", ServiceItemContent.class)));
        order.findViewById(R.id.submitOrder).performClick();
        // Submitting starts PayActivity only once the backend has replied, so the test waits for
        // that start.
        waitUntil(() -> shadowOf(order).peekNextStartedActivity() != null);
        PayActivity pay = next(order, PayActivity.class);
        pay.findViewById(R.id.cashModeBtn).performClick();
        pay.findViewById(R.id.payBtn).performClick();
        waitUntil(() -> shadowOf(pay).peekNextStartedActivity() != null);
        // The order id is read from the intent PayActivity was given.
        String id = pay.getIntent().getStringExtra("orderId");
        // The backend moves the order through arranged to finished, so it can be rated and
        // complained about.
        backend.arrange(id);
        backend.finish(id);
        return id;
    }

    private static void answer(Activity from, int viewId, Intent result) {
        from.findViewById(viewId).performClick();
        // The next started intent is the picker's request, answered with RESULT_OK without the
        // picker screen ever opening.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(), Activity.RESULT_OK, result);
    }

    private static OrderDetailActivity detail(String orderId) {
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent().putExtra("orderId", orderId)).setup().get();
        // The plate appearing means the detail has loaded from the backend.
        waitUntil(() -> screen(detail.getWindow().getDecorView()).contains("川A12345"));
        return detail;
    }

    private static CommentActivity comment(OrderDetailActivity detail) {
        // Tapping the service-rating row starts CommentActivity, which next opens.
        detail.findViewById(R.id.commentSvcLayout).performClick();
        return next(detail, CommentActivity.class);
    }
}
