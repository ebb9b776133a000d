/*
 * Shows a swipeable strip of ad images with a row of dots that marks the current page, and can
 * advance pages on a timer. setBmpList installs the image list and a new adapter, and
 * notifyDataSetChanged rebuilds one dot per image. start posts a repeating 8 s task on a Handler
 * that steps currentItem and moves the pager. The page-change listener keeps the dots and
 * currentItem in step with whatever page is shown, so timer ticks and swipes share one position.
 * notifyDataSetChanged needs setBmpList to have run first, since it reads both the list and the
 * adapter.
 */
package com.vellefen.android.common.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellefen.android.common.bitmap.HttpBitmap;
import com.vellefen.washcar.owner.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 广告滚动图片widget
 */
public class AdScrollImage extends FrameLayout {

    /**
     * instantiateItem adds each HttpBitmap to the pager as its page. This stays null until
     * setBmpList is called.
     */
    private List<HttpBitmap> mImages;// 图片集

    /**
     * Holds one dot per image, in image order; onPageSelected indexes it by page position, so it
     * needs at least as many entries as there are pages.
     */
    private List<View> mDots = new ArrayList<View>();

    private LayoutInflater mInflater;

    // 控件引用
    private ViewPager viewPager;

    private LinearLayout dotContainer;

    private TextView mTitle;

    private MyAdapter adapter;

    // 图片轮播定时器
    private ScheduledExecutorService scheduledExecutorService;

    // 切换当前显示的图片
    private int currentItem = 0;

    // handler
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Shows currentItem whenever a message is delivered to this handler.
        public void handleMessage(Message msg) {
            viewPager.setCurrentItem(currentItem);// 切换当前显示的图片
        };
    };

    // 点击事件
    private View.OnClickListener clickListener;

    public AdScrollImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdScrollImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AdScrollImage(Context context) {
        super(context);
        init();
    }

    /**
     * Inflates the widget layout into this FrameLayout and looks up the pager, the dot row and the
     * title; the title starts hidden and nothing here shows it again.
     */
    private void init() {
        mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.layout_widget_adscrollview, this);
        viewPager = (ViewPager) findViewById(R.id.vp);
        dotContainer = (LinearLayout) findViewById(R.id.dotContainer);
        mTitle = (TextView) findViewById(R.id.tv_title);
        mTitle.setVisibility(GONE);
    }

    public void notifyDataSetChanged() {
        // 添加小圆点集合
        dotContainer.removeAllViews();
        // Both the row and the list are cleared, so repeated calls don't stack extra dots.
        mDots.clear();
        for (int i = 0; i < mImages.size(); i++) {
            View dot = new View(getContext(), null, R.attr.dotStyle);
            // Dots are 8dp with 1dp side margins; at density 2.0 that is 16 px wide
            // with 2 px margins. The cast truncates fractions.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) getRawSize(TypedValue.COMPLEX_UNIT_DIP,8f),
                    (int) getRawSize(TypedValue.COMPLEX_UNIT_DIP,8f));
            lp.setMargins((int) getRawSize(TypedValue.COMPLEX_UNIT_DIP,1f), 0,(int) getRawSize(TypedValue.COMPLEX_UNIT_DIP,1f), 0);
            dot.setLayoutParams(lp);
            // The first dot starts focused to match page 0; after that, onPageSelected moves the
            // focus.
            if (i == 0) {
                dot.setBackgroundResource(R.drawable.dot_focused);
            } else {
                dot.setBackgroundResource(R.drawable.dot_normal);
            }
            dotContainer.addView(dot);
            mDots.add(dot);
        }
        // Refreshes the pager after the dots are built, so the page count and the dot count agree.
        adapter.notifyDataSetChanged();
    }

    /**
     * 设置广告的数据源
     *
     * @param bmpList 图片集合
     * @param isclear 是否先清空原有图片与小圆点
     */
    public void setBmpList(List<HttpBitmap> bmpList, boolean isclear) {
        // 添加小圆点集合
        if (isclear) {
            // 清空图片集合以布局控件
            mDots.clear();
            // The old list object itself is emptied, so any other holder of that list sees it
            // cleared too, including a caller that passes the same list back in.
            if (mImages != null) {
                mImages.clear();
            }
            // Dots are not rebuilt here; call notifyDataSetChanged afterwards so the dot count
            // matches the new list.
            dotContainer.removeAllViews();

        }
        //添加图片集合
        mImages = bmpList;
        // Each call builds a fresh adapter, so the pager reloads every page from the new list.
        adapter = new MyAdapter();
        // 设置适配器并监听页面改变事件
        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new MyPageChangeListener());

        adapter.notifyDataSetChanged();
    }

    public int getPosition() {
        return currentItem;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Advances one page every 8000 ms (8 s). Each call makes a new Handler on the calling thread;
     * a loop started by an earlier call is stopped first, so only one runs.
     */
    public void start() {
        Log.d("test3", (mImages == null) + "");
        stop();
        scrollHandler = new Handler();
        scrollHandler.postDelayed(runHandler, 8000);
    }

    /**
     * Removes any pending tick of runHandler and does nothing if start was never called; calling
     * start again resumes the loop.
     */
    public void stop() {
        if (scrollHandler != null)
            scrollHandler.removeCallbacks(runHandler);
    }

    /**
     * 图片轮播任务
     */
    private class ScrollTask implements Runnable {

        public void run() {
            synchronized (viewPager) {
                currentItem = (currentItem + 1) % mImages.size();
                handler.obtainMessage().sendToTarget();
            }
        }
    }

    /**
     * Set by start; runHandler reposts itself through this handler, so the loop exists only after
     * start has run.
     */
    Handler scrollHandler = null;
    Runnable runHandler = new Runnable() {

        @Override
        public void run() {
            // With no images, the tick only reschedules itself, so the loop keeps waiting for data
            // without taking a modulo by zero.
            if (mImages == null || mImages.size() == 0) {
                scrollHandler.postDelayed(runHandler, 8000);

            } else {
                // Wraps to the first page after the last one: with 3 images, 2 becomes (2+1)%3 =
                // 0.
                currentItem = (currentItem + 1) % mImages.size();
                // setCurrentItem triggers onPageSelected, which refreshes the dots and writes the
                // same position back into currentItem.
                viewPager.setCurrentItem(currentItem);
                scrollHandler.postDelayed(runHandler, 8000);
            }

        }
    };

    /**
     * 当ViewPager中页面的状态发生改变时调用
     */
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
        private int oldPosition = 0;

        /**
         * This method will be invoked when a new page becomes selected.
         * position: Position index of the new selected page.
         */
        public void onPageSelected(int position) {
            // Resets every dot, then focuses the selected one, so exactly one dot stays focused.
            for (int i = 0; i < mDots.size(); i++) {
                mDots.get(i).setBackgroundResource(R.drawable.dot_normal); // 未选中
            }

            mDots.get(position).setBackgroundResource(R.drawable.dot_focused); // 选中
            // The next tick moves on from the page shown, whether a tick or a swipe selected it.
            currentItem = position;
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // Unused
        }

        public void onPageScrollStateChanged(int position) {
            // Unused
        }

    }

    // 自定义adapter
    private class MyAdapter extends PagerAdapter {

        /**
         * The page count follows the list, so mImages must be set before the pager asks for it.
         */
        public int getCount() {
            return mImages.size();
        }

        /**
         * Each page is the image view itself, so the key returned by instantiateItem is compared
         * by identity.
         */
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        public void startUpdate(View arg0) {
        }

        public Object instantiateItem(View arg0, int arg1) {
            // Each HttpBitmap is used directly as the page view; a view can have only one parent,
            // so destroyItem must remove it before the pager adds it again.
            View imageView = mImages.get(arg1);
            imageView.setClickable(true);
            imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                }
            });
            ((ViewPager) arg0).addView(imageView);

            return imageView;
        }

        public void destroyItem(View view, int position, Object object) {
            ((ViewPager) view).removeView((View) object);
        }

        public void finishUpdate(View arg0) {
        }

        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * Returning null means the pager keeps no adapter state when it saves its own state.
         */
        public Parcelable saveState() {
            return null;
        }

    }

    /**
     * Converts a value in the given unit to pixels using this view's display metrics; for example,
     * 8 dp at density 1.5 gives 12.0.
     */
    private float getRawSize(int unit,float value) {
        Resources res = getResources();
        return TypedValue.applyDimension(unit, value, res.getDisplayMetrics());
    }
}
