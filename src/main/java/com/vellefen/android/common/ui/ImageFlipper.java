/*
 * Shows a BitmapList as an endlessly wrapping swipe gallery using only three ZoomImageView
 * children arranged as a ring. The displayed child, the child after it and the child before it
 * (index 2 wraps to 0) hold the current, next and previous bitmaps. The touch listener drags the
 * displayed child with the finger. When the finger lifts more than half the view's width from
 * where it went down, it starts ScrollToNextTask or ScrollToLastTask. Those tasks switch to the
 * neighbour and refill the child that became the far neighbour, so three views cover any number of
 * bitmaps. setBmpItems must run before any swipe.
 */
package com.vellefen.android.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

public class ImageFlipper extends ViewFlipper {

	// 显示图片总数量（限定为3）
	private static final int viewCount = 3;
	private static final int DEFAULT_CROLL_SPEED = 30;	//图片滚动初始速度
	private int crollSpeed = DEFAULT_CROLL_SPEED;		//图片滚动当前速度
	private BitmapList bmpItems = null;//图片数据
	/**
	 * Index into bmpItems of the bitmap on the displayed child; the next child holds currBmpPos +
	 * 1 and the previous child currBmpPos - 1, both wrapping around the list's count.
	 */
	private int currBmpPos = 0;
	private int currViewPosition;		// 当前调整的View
	private float xDown, xMove, xUp;// 用于保存按下、松开以及移动时的X坐标
	private ZoomImageView ivCurr, ivNext, ivLast;// 当前图片和动画图片
	private static final int SLEEP_TIME = 1;// 睡眠时间
	private static final String TAG = ImageFlipper.class.toString();// 图片翻转的log
	/**
	 * Measured width in pixels, refreshed on every pre-draw; it stays 0 until the first draw, so
	 * until then any horizontal movement counts as a swipe because the threshold is 0.
	 */
	private int vfWidth;

	public ImageFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}

	private void init() {
		ViewTreeObserver vto = this.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				getMeasuredHeight();
				vfWidth = getMeasuredWidth();
				return true;
			}
		});
		this.setOnTouchListener(onFlipperTouchListener);

	}

	public void setBmpItems(BitmapList bitmapList) {
		this.bmpItems = bitmapList;
		for (int i = 0; i < viewCount; i++) {
			ZoomImageView appendView = new ZoomImageView(getContext(), null);
			if (i != 2) {// 前两个View加载第一、第二张图片，第三个View加载最后一张图片
				appendView.setImageBitmap(bitmapList.getBitmap(i));
			} else {
				appendView.setImageBitmap(bitmapList.getBitmap(bitmapList
						.getCount() - 1));
			}
			this.addView(appendView, new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
		}

	}

	protected boolean wantToLast() {
		// Integer division sets the threshold: with vfWidth 720 the finger must lift more than 360
		// pixels to the right of where it went down.
		return (xUp - xDown) > 0
				&& Math.abs(xUp - xDown) > (vfWidth / 2);
	}

	protected boolean wantToNext() {
		return (xUp - xDown) < 0
				&& Math.abs(xUp - xDown) > (vfWidth / 2);
	}

	/**
	 * 当向右拖动时，取得当前显示View的上一个View
	 * 
	 * @param currViewPosition
	 *            当前View下标
	 * @return 取得上一个View
	 */
	private ZoomImageView getLastView(int currViewPosition) {
		int lastViewPosition = currViewPosition - 1;
		if (currViewPosition == 0) {
			lastViewPosition = viewCount - 1;
		}
		ZoomImageView view = (ZoomImageView) getChildAt(lastViewPosition);
		return view;
	}

	/**
	 * 当向左拖动时，取得当前显示View的下一个View
	 * 
	 * @param currViewPosition
	 *            当前View下标
	 * @return 取得下一个View
	 */
	private ZoomImageView getNextView(int currViewPosition) {
		int nextViewPosition = currViewPosition + 1;
		if (currViewPosition == viewCount - 1) {
			nextViewPosition = 0;
		}
		ZoomImageView view = (ZoomImageView) getChildAt(nextViewPosition);
		return view;
	}

	/**
	 * 当向左拖动时，计算下一个View的位置
	 * 
	 * @param currentViewPosition
	 *            当前View位置
	 * @return 取得下一个View的位置
	 */
	private int displayedNextChild(int currentViewPosition) {
		int displayPosition = currentViewPosition + 1;
		if (currentViewPosition == viewCount - 1) {
			displayPosition = 0;
		}
		return displayPosition;
	}

	/**
	 * 当向右拖动时，计算上一个View的位置
	 * 
	 * @param currentViewPosition
	 * @return 取得上一个View的位置
	 */
	private int displayedLastChild(int currentViewPosition) {
		int displayPosition = currentViewPosition - 1;
		if (currentViewPosition == 0) {
			displayPosition = viewCount - 1;
		}
		return displayPosition;
	}

	/**
	 * 当够用手指滑动图片的时候，自动将图片滚动到下一个
	 * 
	 * @return 下一张图片
	 */
	private Bitmap nextBitmap() {
		// Advances the position first, then returns the bitmap after it, because the view being
		// refilled becomes the new next neighbour; with 5 bitmaps and currBmpPos 4, the position
		// wraps to 0 and bitmap 1 is returned.
		currBmpPos += 1;
		if (currBmpPos >= bmpItems.getCount()) {
			currBmpPos = 0;
		}
		int pos = currBmpPos;
		pos++;
		if (pos >= bmpItems.getCount()) {
			pos = 0;
		}
		return bmpItems.getBitmap(pos);
	}

	/**
	 * 当手指往右滑动时，返回上一张图片
	 * 
	 * @return 上一张图片
	 */
	private Bitmap lastBitmap() {
		// Mirror of nextBitmap: with 5 bitmaps and currBmpPos 0, the position wraps to 4 and
		// bitmap 3 is returned for the new previous neighbour.
		currBmpPos -= 1;
		if (currBmpPos < 0) {
			currBmpPos = bmpItems.getCount() - 1;
		}
		int pos = currBmpPos;
		pos--;
		if (pos < 0) {
			pos = bmpItems.getCount() - 1;
		}

		return bmpItems.getBitmap(pos);
	}

	/**
	 * 使线程睡眠
	 * 
	 * @param time
	 *            睡眠毫秒数
	 */
	private void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private View.OnTouchListener onFlipperTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: // 手指压下按钮屏幕的时候取得起始位置
				xDown = event.getRawX();
				break;
			case MotionEvent.ACTION_MOVE:// 如果手指是压下屏幕状态将进行下面的操作
				xMove = event.getRawX();
				int xDistance = (int) (xMove - xDown);
				ZoomImageView ivCurr = (ZoomImageView) ImageFlipper.this.getCurrentView();
				// While IsZoom() returns true the flipper does not drag; the event reaches the
				// current view only through the onTouchEvent call after the switch.
				if (ivCurr.IsZoom()) {
				} else {
					currViewPosition = ImageFlipper.this.getDisplayedChild();
					ZoomImageView ivNext = getNextView(currViewPosition);
					ZoomImageView ivLast = getLastView(currViewPosition);
					ivNext.setVisibility(View.GONE);
					ivLast.setVisibility(View.GONE);

					// Scrolling content to a negative x shifts it right, so the image follows the
					// finger; with vfWidth 720 and a 100-pixel drag left, the current view scrolls
					// to 100, the next to -620 and the previous to 820.
					ivCurr.scrollTo(-xDistance, 0);
					int xNext = -vfWidth - xDistance;
					ivNext.scrollTo(xNext, 0);
					int xLast = vfWidth - xDistance;
					ivLast.scrollTo(xLast, 0);
				}
				break;
			case MotionEvent.ACTION_UP: // 如果手指松开屏幕时
				xUp = event.getRawX();
				// A completed swipe returns here, so the event is not forwarded to the current
				// view.
				if (wantToNext()) {
					ScrollToNextTask ptnt = new ScrollToNextTask();
					ptnt.execute(crollSpeed);
					return true;
				} else if (wantToLast()) {
					ScrollToLastTask ptlt = new ScrollToLastTask();
					ptlt.execute(crollSpeed);
					return true;
				} else {
					// This ivCurr is the local declared in the ACTION_MOVE case, whose scope runs
					// to the end of the switch, so the field is left unchanged while a short drag
					// snaps back.
					ivCurr = (ZoomImageView) ImageFlipper.this
							.getCurrentView();
					ivCurr.scrollTo(0, 0);
				}
				break;
			}
			ImageFlipper.this.ivCurr = (ZoomImageView) ImageFlipper.this.getCurrentView();
			ImageFlipper.this.ivCurr.onTouchEvent(event);
			return true;
		}
	};

	/**
	 * 向左滑动屏幕切换到下一个ZoomImageView的线程类。
	 * 
	 */
	class ScrollToNextTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... speed) {
			// Captures the displayed child and both neighbours in the shared fields and returns
			// the full width as the final scroll offset for onPostExecute.
			ivCurr = (ZoomImageView) ImageFlipper.this.getCurrentView();
			currViewPosition = ImageFlipper.this.getDisplayedChild();
			ivNext = getNextView(currViewPosition);
			ivLast = getLastView(currViewPosition);
			return vfWidth;
		}

		@Override
		protected void onProgressUpdate(Integer... xDistance) {
			int xNext = -vfWidth + xDistance[0];
			ivCurr.scrollTo(xDistance[0], 0);
			ivNext.scrollTo(xNext, 0);
		}

		@Override
		protected void onPostExecute(Integer xDistance) {
			int xNext = -vfWidth + xDistance;
			ivCurr.scrollTo(xDistance, 0);
			ivNext.scrollTo(xNext, 0);
			// currViewPosition was set in doInBackground, with the views above, so a swipe with no
			// drag (the image zoomed) also moves on from the displayed child.
			int currPosition = displayedNextChild(currViewPosition);
			ImageFlipper.this.setDisplayedChild(currPosition);
			// The old previous view is refilled with the bitmap after the new current one and so
			// becomes the new next neighbour; scroll offsets reset for its later use.
			ivCurr.setVisibility(View.GONE);
			ivLast.setVisibility(View.GONE);
			ivNext.setVisibility(View.VISIBLE);
			ivLast.setImageBitmap(nextBitmap());
			ivCurr.scrollTo(0, 0);
			ivLast.scrollTo(0, 0);
		}
	}

	/**
	 * 向右滑动屏幕切换到上一个ZoomImageView的线程类。
	 * 
	 */
	class ScrollToLastTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... speed) {
			ivCurr = (ZoomImageView) ImageFlipper.this.getCurrentView();
			currViewPosition = ImageFlipper.this.getDisplayedChild();
			ivNext = getNextView(currViewPosition);
			ivLast = getLastView(currViewPosition);
			return vfWidth;
		}

		@Override
		protected void onProgressUpdate(Integer... xDistance) {
			int xLast = vfWidth - xDistance[0];
			ivCurr.scrollTo(-xDistance[0], 0);
			ivLast.scrollTo(xLast, 0);
		}

		@Override
		protected void onPostExecute(Integer xDistance) {
			// With scroll -vfWidth the current image sits fully off to the right, and the previous
			// view at 0 fills the screen.
			int xLast = vfWidth - xDistance;
			ivCurr.scrollTo(-xDistance, 0);
			ivLast.scrollTo(xLast, 0);
			int currPosition = displayedLastChild(currViewPosition);
			ImageFlipper.this.setDisplayedChild(currPosition);
			ivCurr.setVisibility(View.GONE);
			ivNext.setVisibility(View.GONE);
			ivLast.setVisibility(View.VISIBLE);
			// The old next view becomes the new previous neighbour, so it takes the bitmap before
			// the new current one.
			ivNext.setImageBitmap(lastBitmap());
			ivCurr.scrollTo(0, 0);
			ivNext.scrollTo(0, 0);
		}

	}
}
