/*
 * Lists the user's past orders page by page in an XListView. When there are none, it shows a
 * button that opens OrderActivity instead. onResume starts a refresh, which clears the adapter and
 * requests page 1, and load-more requests the next page. updateList appends each page and decides
 * whether more pages remain. selectIndex records the row last opened, so onActivityResult can
 * change that row's status through the adapter or reload the whole list.
 */
package com.vellefen.washcar.owner.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.android.common.ui.XListView;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.adapter.HistoryOrderAdapter;
import com.vellefen.washcar.owner.android.common.Constants;
import com.vellefen.washcar.owner.android.entity.HistoryOrderList;
import com.vellefen.washcar.owner.android.entity.Order;
import com.vellefen.washcar.owner.android.service.HistoryOrderService;

public class HistoryOrderActivity extends BaseActivity {
	static final int ORDERDELTAIL_CODE = 1;
	public static int PAYORDER_CODE = 2;
	static final int ORDER_PAGE = 3;
	/**
	 * The same size is used in updateList to count how many pages have been loaded.
	 */
	static final int maxPageSize = 10;

	@ViewInject(R.id.orderList)
	XListView orderList;
	
	@ViewInject(R.id.orderBtnLayout)
	RelativeLayout orderBtnLayout;
	
	HistoryOrderAdapter adapter;
	HistoryOrderService orderSvc;
	int curPage = 1;
	int selectIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_history);
		ViewUtils.inject(this);
		
		adapter = new HistoryOrderAdapter(this);
		orderSvc = new HistoryOrderService(this);
		orderList.setAdapter(adapter);
		orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// The row is looked up by id rather than position, and the same value is kept in
				// selectIndex for the detail result.
				Order order = (Order)adapter.getItem((int)id);
				Intent in = new Intent(HistoryOrderActivity.this,
						OrderDetailActivity.class);
				in.putExtra("orderId", order.getId().toString());
				startActivityForResult(in, ORDERDELTAIL_CODE);
				//记录订单指针
				selectIndex = (int)id;
			}
		});

		orderList.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				adapter.Clear();
				//在加载下一页时，需要将“加载更多”按钮影藏，等请求回返回并更新list后，再决定是否显示
				orderList.setLoadViewShow(false);
				AppContext app = (AppContext) getApplicationContext();
				// A refresh always restarts paging from page 1, after the adapter was cleared
				// above.
				curPage = 1;
				orderSvc.getHistoryOrderList(app.getAccount().getUserId()
						.toString(), curPage, maxPageSize, app.getAccount()
						.getToken());
			}

			@Override
			public void onLoadMore() {
				// curPage advances before the request, so a later updateList appends that page
				// after the rows already shown.
				curPage++;
				AppContext app = (AppContext) getApplicationContext();
				orderSvc.getHistoryOrderList(app.getAccount().getUserId()
						.toString(), curPage, maxPageSize, app.getAccount()
						.getToken());
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so any row status set there is followed by a full
		// reload from page 1.
		orderList.startRefresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void updateList(HistoryOrderList list) {
		// A null list stops both loading indicators and shows the empty-state button, but leaves
		// the adapter's rows as they were.
		if (list == null) {
			orderList.stopLoadMore();
			orderList.stopRefresh();
			orderBtnLayout.setVisibility(View.VISIBLE);
			orderList.setVisibility(View.GONE);
		} else {
			// An empty page hides the list even during load-more, when rows are already in the
			// adapter.
			if (list.getDatas().size() == 0) {
				orderBtnLayout.setVisibility(View.VISIBLE);
				orderList.setVisibility(View.GONE);
			} else {
				orderBtnLayout.setVisibility(View.GONE);
				orderList.setVisibility(View.VISIBLE);
			}
			adapter.AddList(list.getDatas());
			// Loaded pages are counted by rounding up. For example, 25 rows at 10 per page gives 2
			// with remainder 5, so cnt is 3. If the server reports 3 total pages, load-more is
			// hidden.
			int cnt = adapter.getCount() / maxPageSize;
			if (adapter.getCount() % maxPageSize != 0) {
				cnt++;
			}
			if (list.getTotalPage() == cnt) {
				orderList.setLoadViewShow(false);
			} else {
				orderList.setLoadViewShow(true);
			}
			adapter.notifyDataSetChanged();
			orderList.stopLoadMore();
			orderList.stopRefresh();
		}
	}

	/**
	 * The row index is passed along with the cancel request.
	 */
	public void cancelOrder(String orderId, Integer index) {
		AppContext app = (AppContext) getApplicationContext();
		orderSvc.cancelOrder(app.getAccount().getUserId().toString(), orderId,
				app.getAccount().getToken(), index);
	}
	
	public void updateOrder(Integer index, Constants.OrderStatus status) {
		adapter.refreshOrder(index, status);
	}
	
	@OnClick(R.id.leftBack)
	public void onClickBack(View v) {	
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Lets other code choose the row that the next payment or detail result will update.
	 */
	public void updateSelected(Integer index) {
		selectIndex = index;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PAYORDER_CODE ) {
			// RESULT_OK or RESULT_FIRST_USER from the payment screen marks the row WAIT_ARRANGE. Any
			// other result, including cancel, sets it back to WAIT_PAY.
			if ( resultCode == RESULT_OK || resultCode == RESULT_FIRST_USER) {
				if (selectIndex >= 0) {
					updateOrder(selectIndex, Constants.OrderStatus.WAIT_ARRANGE);
				} 
			} else {
				if (selectIndex >= 0) {
					updateOrder(selectIndex, Constants.OrderStatus.WAIT_PAY);
				}
			}
		} else if (requestCode == ORDERDELTAIL_CODE) {
			// Only RESULT_OK is read, and it carries the "order" extra. Statuses other than the
			// three below leave the row unchanged.
			if (resultCode == RESULT_OK) {
				// The detail screen must put a Serializable Order under "order" when it returns
				// RESULT_OK, or this cast and read fail.
				Order tmp = (Order)data.getExtras().getSerializable("order");
				if (tmp.getStatus().equals(Constants.OrderStatus.WAIT_PAY.getValue())) {
					if (selectIndex >= 0) {
						updateOrder(selectIndex, Constants.OrderStatus.WAIT_PAY);
					}
				} else if (tmp.getStatus().equals(Constants.OrderStatus.WAIT_ARRANGE.getValue())) {
					if (selectIndex >= 0) {
						updateOrder(selectIndex, Constants.OrderStatus.WAIT_ARRANGE);
					}
				} else if (tmp.getStatus().equals(Constants.OrderStatus.CANCEL_ORDER.getValue())) {
					if (selectIndex >= 0) {
						updateOrder(selectIndex, Constants.OrderStatus.CANCEL_ORDER);
					}
				}
			}
		} else if (requestCode == ORDER_PAGE) {
			// RESULT_FIRST_USER from the order screen triggers a reload of the list.
			if (resultCode == RESULT_FIRST_USER) {
				orderList.startRefresh();
			}
		}
		
		// The superclass is called after this activity's handling, so its own result handling sees
		// the adapter already updated.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@OnClick(R.id.orderBtn)
	public void onClickOrderBtn(View v) {
		Intent in = new Intent(HistoryOrderActivity.this,
				OrderActivity.class);
		startActivityForResult(in, ORDER_PAGE);
	}
}
