// Stand-in for the android-wheel library (not served by any registry): a vertical picker wheel.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Shows the adapter's items around the current one, which sits in the middle slot. A vertical
 * drag moves the current item by one per item height dragged.
 */
public class WheelView extends LinearLayout {
	private WheelViewAdapter adapter;
	private int currentItem;
	private int visibleItems = 5;
	private Drawable wheelBackground;
	private Drawable wheelForeground;
	private int[] shadowColors = {0xFF111111, 0x00AAAAAA, 0x00AAAAAA};
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final int touchSlop;
	private boolean scrolling;
	private float lastY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		rebuild();
	}

	public void setWheelBackground(int resource) {
		wheelBackground = getResources().getDrawable(resource, null);
		invalidate();
	}

	public void setWheelForeground(int resource) {
		wheelForeground = getResources().getDrawable(resource, null);
		invalidate();
	}

	/** Shadow gradient colours, from the wheel's top and bottom edges towards its middle. */
	public void setShadowColor(int start, int middle, int end) {
		shadowColors = new int[] {start, middle, end};
		invalidate();
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		this.adapter = adapter;
		rebuild();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		rebuild();
		for (OnWheelChangedListener l : changingListeners)
			l.onChanged(this, old, index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private void rebuild() {
		removeAllViews();
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		int count = adapter.getItemsCount();
		for (int i = currentItem - visibleItems / 2; i < currentItem - visibleItems / 2 + visibleItems; i++) {
			// A slot beyond either end holds an invisible item, so the current one stays centred.
			View v = adapter.getItem(Math.max(0, Math.min(count - 1, i)), null, this);
			if (i < 0 || i >= count)
				v.setVisibility(INVISIBLE);
			addView(v);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (wheelBackground != null) {
			wheelBackground.setBounds(0, 0, getWidth(), getHeight());
			wheelBackground.draw(canvas);
		}
		super.dispatchDraw(canvas);
		int itemHeight = getItemHeight();
		GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
		top.setBounds(0, 0, getWidth(), itemHeight * (visibleItems / 2));
		top.draw(canvas);
		GradientDrawable bottom = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shadowColors);
		bottom.setBounds(0, getHeight() - itemHeight * (visibleItems / 2), getWidth(), getHeight());
		bottom.draw(canvas);
		if (wheelForeground != null) {
			int center = getHeight() / 2;
			wheelForeground.setBounds(0, center - itemHeight / 2, getWidth(), center + itemHeight / 2);
			wheelForeground.draw(canvas);
		}
	}

	private int getItemHeight() {
		return Math.max(1, getHeight() / Math.max(1, visibleItems));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scrolling && Math.abs(event.getY() - lastY) > touchSlop) {
				scrolling = true;
				for (OnWheelScrollListener l : scrollingListeners)
					l.onScrollingStarted(this);
			}
			// The wheel moves only in whole-item steps and does not fling, unlike android-wheel,
			// which scrolls smoothly by pixels and keeps turning after a flick.
			if (scrolling && adapter != null) {
				// Dragging up brings later items to the middle, one item per item height.
				int steps = (int) ((lastY - event.getY()) / getItemHeight());
				lastY -= steps * getItemHeight();
				for (int step = Integer.signum(steps); steps != 0; steps -= step)
					setCurrentItem(currentItem + step);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Scrolling is reported finished as soon as the finger lifts. android-wheel instead
			// calls onScrollingFinished only after its fling and snap-to-item animation has ended.
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener l : scrollingListeners)
					l.onScrollingFinished(this);
			}
			break;
		}
		return true;
	}
}
