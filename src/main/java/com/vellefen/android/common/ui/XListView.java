/*
 * Pull-to-refresh works by comparing finger positions between down and up in dispatchTouchEvent,
 * while load-more is driven by a click on the footer. The refreshing and loading flags block
 * repeated callbacks until the listener calls stopRefresh or stopLoadMore.
 */
package com.vellefen.android.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vellefen.washcar.owner.android.R;

/**
 * 带下拉刷新和"查看更多"的 ListView。
 * 列表在顶部时下拉超过 PULL_DISTANCE 松开即刷新；底部的"查看更多"点击后加载下一页。
 * 头部和底部都加在列表里，所以 onItemClick 的 position 要减去头部，id 才是数据下标。
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	private static final int PULL_DISTANCE = 60;	// dp
	private IXListViewListener listener;
	private View headerContent;
	private View footerContent;
	private TextView footerHint;
	private boolean refreshing = false;
	private boolean loading = false;
	private float downY;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, null);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		// The header is added as not selectable, so clicks on it give no item click.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			// Pixels are divided by density to get dp, e.g. a 150 px drag at density 2 is 75 dp,
			// which exceeds 60 and refreshes.
			float pulled = (ev.getRawY() - downY) / getResources().getDisplayMetrics().density;
			// A pull counts only while the first row, the header, is showing.
			if (getFirstVisiblePosition() == 0 && pulled > PULL_DISTANCE) {
				startRefresh();
			}
			break;
		}
		// The event always reaches the ListView, so normal scrolling and clicks keep working.
		return super.dispatchTouchEvent(ev);
	}

	// 显示"正在刷新"并调用 onRefresh；正在刷新时不重复
	public void startRefresh() {
		if (refreshing) {
			return;
		}
		refreshing = true;
		headerContent.setVisibility(View.VISIBLE);
		// Scrolls back to the header so the refresh indicator can be seen.
		setSelection(0);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	public void stopRefresh() {
		// The listener must call this after onRefresh finishes, otherwise later pulls and
		// load-more clicks are all ignored.
		refreshing = false;
		headerContent.setVisibility(View.GONE);
	}

	private void startLoadMore() {
		if (loading || refreshing) {
			return;
		}
		loading = true;
		footerHint.setText("正在加载...");
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	public void stopLoadMore() {
		// Re-enables the footer; until this is called, further clicks do nothing.
		loading = false;
		footerHint.setText("查看更多");
	}

	// 显示或隐藏"查看更多"
	public void setLoadViewShow(boolean show) {
		footerContent.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
