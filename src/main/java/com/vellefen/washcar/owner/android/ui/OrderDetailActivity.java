/*
 * Shows the details of one car-wash order and the actions the user can take on it. onCreate shows
 * a blocking progress dialog and asks HistoryOrderService for the order, passing this activity
 * along. updateOrderDetail then dismisses the dialog, stores the order, payment, complaint,
 * evaluation, shop name and phone in fields, and initDetail fills the views. refreshStatus picks
 * which action panels are visible from the status string, and it runs again whenever the status
 * changes locally. Click handlers pass the stored fields to the payment, service-status and
 * comment screens, and the back button returns the order to the caller.
 */
package com.vellefen.washcar.owner.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.android.common.utils.Tools;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.common.Constants;
import com.vellefen.washcar.owner.android.entity.Complaint;
import com.vellefen.washcar.owner.android.entity.ComplaintHandle;
import com.vellefen.washcar.owner.android.entity.Evaluation;
import com.vellefen.washcar.owner.android.entity.Order;
import com.vellefen.washcar.owner.android.entity.Pay;
import com.vellefen.washcar.owner.android.service.HistoryOrderService;
import com.vellefen.washcar.owner.android.service.ServiceTime;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderDetailActivity extends BaseActivity {

	/**
	 * These panels and the cancel icon are shown or hidden only by refreshStatus, according to the
	 * order status.
	 */
	@ViewInject(R.id.cancelOrder) ImageView cancelOrder;
	@ViewInject(R.id.orderExpireLayout) LinearLayout expireLayout; 
	@ViewInject(R.id.orderNextLayout) RelativeLayout nextLayout;
	@ViewInject(R.id.serviceStatusLayout) RelativeLayout svcStatusLayout;
	@ViewInject(R.id.commentSvcLayout) RelativeLayout svcCommentLayout;

	@ViewInject(R.id.orderOwnerInfoText) TextView ownerText;
	@ViewInject(R.id.carInfoText) TextView carInfoText;
	@ViewInject(R.id.priceInfoText) TextView priceInfoText;
	@ViewInject(R.id.orderCarAddressText) TextView addrText;
	@ViewInject(R.id.orderServiceTimeText) TextView timeText;
	@ViewInject(R.id.orderOwnerRemarkLayout) RelativeLayout remarkLayout;
	@ViewInject(R.id.orderOwnerRemarkText) TextView remarkText;
	@ViewInject(R.id.payOperateLayout) RelativeLayout payLayout;
	@ViewInject(R.id.orderOperateLayout) RelativeLayout operateLayout;
	@ViewInject(R.id.payTypeText) TextView payTypeText;
	@ViewInject(R.id.orderOperateBtn) Button orderOperateBtn;

	/**
	 * The order, payment, complaint and evaluation fields stay null and the strings stay empty
	 * until updateOrderDetail succeeds; the click handlers below read order and expect it to be
	 * loaded by then.
	 */
	HistoryOrderService orderSvc;
	Order order = null;
	/**
	 * Forwarded to ServiceStatusActivity under the key "shopName".
	 */
	String shopeName = ""; 
	Pay payData = null;
	Complaint complaint = null;
	ComplaintHandle complaintHandle = null;
	Evaluation evaData = null;
	String phone = "";
	
	private ProgressDialog dialog;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
		ViewUtils.inject(this);
		
		orderSvc = new HistoryOrderService();
		
		Intent intent = getIntent();
	    String orderId = intent.getStringExtra("orderId");

	    AppContext app = (AppContext)getApplicationContext();

	    dialog = new ProgressDialog(this);
	    dialog.setMessage("正在加载订单详情，请稍后...");
	    // The dialog cannot be cancelled, so the screen stays blocked until updateOrderDetail
	    // dismisses it on success or failure.
	    dialog.setCancelable(false);
	    dialog.setInverseBackgroundForced(false);
	    dialog.show();
	    orderSvc.getOrderDetail(app.getAccount().getUserId().toString(), orderId, app.getAccount().getToken(), this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the options menu has no items.
        return true;
    }
    
    private void initDetail() {
    	AppContext app = ((AppContext)getApplication());
    	if (app.getAccount() != null) {
			ownerText.setText(app.getAccount().getMobile() + " " + app.getAccount().getName());
		}
		else {
			ownerText.setText("");
		}
    	
    	if (order != null) {
        	String catType = "";
        	String carCatText = null;
        	// Car type 1 gives " 轿车" and type 2 gives " 越野车", each with a leading space; a null or
        	// other type leaves catType empty, so the line reads "plate color".
        	if (order.getCarType() != null) {
	        	if (order.getCarType().equals(1)) {
	        		carCatText = " 轿车";
	        	}
	        	else if (order.getCarType().equals(2)) {
	        		carCatText = " 越野车";	        		
	        	}
	        	if (carCatText != null) {
	        		catType = carCatText;
	        	}
        	}
        	carInfoText.setText(order.getCarNumber() + catType + " " + order.getCarColor());
        	// The amount is read as an integer in hundredths and divided by 100.0, so 2550 is
        	// shown as "25.5元" after the service item.
        	priceInfoText.setText(order.getServiceItem() + " " + new Double(order.getOrderAmount().intValue() / 100.0).toString() + "元");
        	addrText.setText(order.getStopPosition());
        	// The reserve times are epoch milliseconds; only the start supplies the date, so the
        	// text has the form "yyyy/MM/dd HH:mm至HH:mm".
        	Date start = new Date(order.getReserveStart());
        	Date end = new Date(order.getReserveEnd());
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        	String strDate = sdf.format(start);
        	sdf = new SimpleDateFormat("HH:mm");
        	String strStart = sdf.format(start);
        	String strEnd = sdf.format(end);
        	timeText.setText(strDate + " " + strStart + "至" + strEnd);
        	// The remark layout is only made visible here; with an empty remark it keeps the
        	// visibility the layout file gives it.
        	if (!order.getRemark().isEmpty()) {
        		remarkText.setText(order.getRemark());
        		remarkLayout.setVisibility(View.VISIBLE);        		
        	}
        	refreshStatus(order.getStatus());
    	}
    	else {
    		carInfoText.setText("");
    		addrText.setText("");
    		timeText.setText("");
    		remarkText.setText("");
    		remarkLayout.setVisibility(View.GONE);
    	}
    	
    	if (payData == null) {
    		payTypeText.setText("");
    	}
    	else {
    		// Pay modes map to the labels balance, Alipay and cash; any other mode leaves the
    		// label empty.
    		if (payData.getPayMode().equals(Constants.PayType.BALANCE.getValue())) {
    			payTypeText.setText("(余额)");
    		}
    		else if (payData.getPayMode().equals(Constants.PayType.ALIPAY.getValue())) {
    			payTypeText.setText("(支付宝)");
    		}
    		else if (payData.getPayMode().equals(Constants.PayType.OFFLINE.getValue())) {
    			payTypeText.setText("(现金)");
    		}
    		else {
    			payTypeText.setText("");
    		}
    	}
    }
    
    void refreshStatus(String status) {
    	// The status is compared with the Constants values by equals, so it must be non-null; a
    	// value that matches none of the branches falls into the final branch, which matches
    	// WASH_FINISH.
    	if (status.equals(Constants.OrderStatus.WAIT_PAY.getValue())) {
    		// Once the reservation window has ended, an unpaid order shows the expired panel
    		// instead of the pay panel.
    		if (order.getReserveEnd() < ServiceTime.getNow()) {
    			payLayout.setVisibility(View.GONE);
    			operateLayout.setVisibility(View.GONE);
    			nextLayout.setVisibility(View.GONE);
    			cancelOrder.setVisibility(View.GONE);
    			expireLayout.setVisibility(View.VISIBLE);
    			orderOperateBtn.setText("");
    		}
    		else {
    			operateLayout.setVisibility(View.GONE);
    			nextLayout.setVisibility(View.GONE);
    			cancelOrder.setVisibility(View.GONE);
    			expireLayout.setVisibility(View.GONE);
    			payLayout.setVisibility(View.VISIBLE);
    		}
    	}
    	else if (status.equals(Constants.OrderStatus.WAIT_ARRANGE.getValue())) {
    		// While waiting for arrangement, the operate panel is shown with a cancel-order label,
    		// and tapping it goes to onClickOperate.
    		payLayout.setVisibility(View.GONE);
        	operateLayout.setVisibility(View.VISIBLE);    		
        	nextLayout.setVisibility(View.GONE);
        	cancelOrder.setVisibility(View.GONE);
        	expireLayout.setVisibility(View.GONE);
        	orderOperateBtn.setText("取消订单");
    	}
    	else if (status.equals(Constants.OrderStatus.ALREADY_ARRANGE.getValue())) {
    		// For an arranged order, the service-status entry is shown but commenting stays
    		// hidden.
    		payLayout.setVisibility(View.GONE);
        	operateLayout.setVisibility(View.GONE);
        	nextLayout.setVisibility(View.VISIBLE);
    		svcStatusLayout.setVisibility(View.VISIBLE);
    		cancelOrder.setVisibility(View.GONE);
    		svcCommentLayout.setVisibility(View.GONE);
    		expireLayout.setVisibility(View.GONE);
    	}
    	else if (status.equals(Constants.OrderStatus.CANCEL_ORDER.getValue()) ||
    			 status.equals(Constants.OrderStatus.ALREADY_REFUND.getValue())) {
    		// Cancelled and refunded orders get the same panels as arranged ones.
    		payLayout.setVisibility(View.GONE);
        	operateLayout.setVisibility(View.GONE);
    		nextLayout.setVisibility(View.VISIBLE);
    		svcStatusLayout.setVisibility(View.VISIBLE);
    		cancelOrder.setVisibility(View.GONE);
    		svcCommentLayout.setVisibility(View.GONE);
    		expireLayout.setVisibility(View.GONE);
    	}
    	else if (status.equals(Constants.OrderStatus.WASH_FINISH.getValue())) {
    		// A finished wash shows both the service-status entry and the comment entry.
    		payLayout.setVisibility(View.GONE);
        	operateLayout.setVisibility(View.GONE);
        	svcStatusLayout.setVisibility(View.VISIBLE);
    		cancelOrder.setVisibility(View.GONE);
    		svcCommentLayout.setVisibility(View.VISIBLE);
    		expireLayout.setVisibility(View.GONE);
    		nextLayout.setVisibility(View.VISIBLE);
    	}
    	else {
    		payLayout.setVisibility(View.GONE);
        	operateLayout.setVisibility(View.GONE);
        	svcStatusLayout.setVisibility(View.VISIBLE);
    		cancelOrder.setVisibility(View.GONE);
    		svcCommentLayout.setVisibility(View.VISIBLE);
    		expireLayout.setVisibility(View.GONE);
    		nextLayout.setVisibility(View.VISIBLE);
    	}
    }
    
	public void updateOrderStatus(Constants.OrderStatus status) {
		// INVALID acts as a failure signal: it shows a "cancel failed" toast and returns, leaving
		// the status unchanged.
		if (status.getValue().equals(Constants.OrderStatus.INVALID.getValue())) {
			Toast.makeText(this, "取消订单失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// Only the status and the panels are refreshed; the text fields filled by initDetail are
		// left as they are.
		order.setStatus(status.getValue());
		refreshStatus(order.getStatus());
	}
	
	public void updateOrderDetail(boolean isSuccess, Order order, String shopeName, Pay payData, Complaint complaint, ComplaintHandle complaintHandle, Evaluation evaData, String phone) {
		dialog.dismiss();
		if (isSuccess) {
			this.order = order;
			this.shopeName = shopeName;
			this.payData = payData;
			this.complaint = complaint;
			this.complaintHandle = complaintHandle;
			this.evaData = evaData;
			this.phone = phone;
			initDetail();
		}
		else {
			// On failure the user is alerted and the activity finishes, so the empty detail is
			// never left on screen.
			Tools.AlertOK(this, "提示", "加载订单详情失败，请检查网络环境!");
			finish();
		}
	}

	@OnClick({R.id.cancelOrder, R.id.cancelOrder1})
	public void onClickCancel(View v) {
		// Both cancel views share this confirmation; on OK, cancelOrder is called with this
		// activity as its last argument.
		Tools.AlertOKCancel(this,  "取消订单", "是否取消订单!", new Tools.AlertCB() {
			@Override
			public void onOK() {
		    	AppContext app = ((AppContext)getApplicationContext());
				orderSvc.cancelOrder(app.getAccount().getUserId().toString(),
						             order.getId().toString(),
						             app.getAccount().getToken(), OrderDetailActivity.this);
			}
		});
	}

	@OnClick(R.id.payOrder)
	public void onClickPay(View v) {
		AppContext app = ((AppContext)getApplication());
		String name = app.getAccount().getName();
		String balance = "0";
		if (app.getAccount().getAccountData() != null) {
			// intValue drops any fraction, so an amount of 30 is sent as "30.0"; without account
			// data the balance stays "0".
			balance = new Double(app.getAccount().getAccountData().getAmount().intValue()).toString();
		}
		Long start = order.getReserveStart();
		Long end = order.getReserveEnd();
		Date startDate = new Date(start);
		Date endDate = new Date(end);
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String startTime = sdf.format(startDate);
		String endTime = sdf.format(endDate);
		sdf = new SimpleDateFormat("MM-dd");
		String svcDate = sdf.format(startDate);

		String time;
		// Only the month and day of the month are compared, not the year. A start of 09:00 and an
		// end of 10:30 on today's date gives "今天, 09:00-10:30"; any other day gives "MM-dd,
		// 09:00-10:30".
		if (startDate.getMonth() == now.getMonth() && startDate.getDate() == now.getDate()) {
			time = "今天, " + startTime + "-" + endTime; 
		}
		else {
			time = svcDate + ", " + startTime + "-" + endTime; 
		}
		
		String carInfo;
		if (order.getCarType() != null) {
			// Here any type other than 1 is labelled 越野车, and the car model is included, unlike
			// the text built in initDetail.
			carInfo = order.getCarNumber() + " " + ((order.getCarType().intValue() == 1) ? "轿车" : "越野车") + " " + order.getCarMode() + " " + order.getCarColor();
		}
		else {
			carInfo = order.getCarNumber() + " " + order.getCarMode() + " " + order.getCarColor();
		}
		Double value = order.getOrderAmount().intValue() / 100.0;
		String svcItem = order.getServiceItem() + " " + value.toString() + "元";
		
	    Intent in = new Intent(this, PayActivity.class);
	    in.putExtra("name", name);
	    in.putExtra("balance", balance);
	    in.putExtra("svcTime", time);
	    in.putExtra("carInfo", carInfo);
	    in.putExtra("svcItem", svcItem);
	    // The price extra is the raw amount, while svcItem carries the divided display value.
	    in.putExtra("price", order.getOrderAmount());
	    in.putExtra("orderId", order.getId().toString());
	    in.putExtra("endDate", endDate.getTime());
	    // The result comes back to onActivityResult under PAYORDER_CODE.
	    startActivityForResult(in, PAYORDER_CODE);		
	}

	@OnClick(R.id.orderOperateLayout)
	public void onClickOperate(View v) {
		// Shows the same confirm-and-cancel flow as onClickCancel, triggered from the operate
		// panel.
		Tools.AlertOKCancel(this,  "取消订单", "是否取消订单!", new Tools.AlertCB() {
			@Override
			public void onOK() {
		    	AppContext app = ((AppContext)getApplicationContext());
				orderSvc.cancelOrder(app.getAccount().getUserId().toString(),
						             order.getId().toString(),
						             app.getAccount().getToken(), OrderDetailActivity.this);
			}
		});
	}
	
	@OnClick(R.id.orderDetailBack)
	public void onClickBack(View v) {
		Intent in = new Intent();
		Bundle extras = new Bundle();
		// The order goes back under "order", together with any status changes made on this screen.
		extras.putSerializable("order", order);
		in.putExtras(extras);
		setResult(RESULT_OK, in);
        finish();		
	}
	
	/**
	 * These request codes tell payment results apart from comment results in onActivityResult.
	 */
	static final int PAYORDER_CODE = 1;
	static final int COMMENT_CODE = 2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PAYORDER_CODE) {
            // Both RESULT_OK and RESULT_FIRST_USER are taken as paid, and the status moves to
            // WAIT_ARRANGE locally without reloading the detail.
            if (resultCode == RESULT_OK || resultCode == RESULT_FIRST_USER) {
            	updateOrderStatus(Constants.OrderStatus.WAIT_ARRANGE);
            }
        }
        else if (requestCode == COMMENT_CODE) {
            /**
             * evaData 对服务评价成功: RESULT_OK
             * complaint 发起服务投诉: RESULT_OK
             * orderStatus 对服务评价失败: RESULT_FIRST_USER
             */
            if (resultCode == RESULT_OK) {
            	// A RESULT_OK reply is expected to carry extras; each object is stored only when
            	// present.
            	Bundle extras = data.getExtras();
            	if (extras.getSerializable("evaData") != null) {
                	evaData = (Evaluation)extras.getSerializable("evaData");
            	}
            	if (extras.getSerializable("complaint") != null) {
                	complaint = (Complaint)extras.getSerializable("complaint");
            		// Returning a complaint also moves the order to COMPLAINT status and refreshes
            		// the panels.
            		updateOrderStatus(Constants.OrderStatus.COMPLAINT);
            	}
            }
            else if (resultCode == RESULT_FIRST_USER) {
            	// The comment screen supplies the new status string directly, and it replaces the
            	// order's status.
            	String status = data.getStringExtra("orderStatus");
            	order.setStatus(status);
    			refreshStatus(order.getStatus());        	
            }
        }
        
		// The superclass is called for every request code, including the ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@OnClick(R.id.serviceStatusLayout)
	public void onClickSvcStatus(View v) {
		// The service-status screen is started without expecting a result, so nothing there can
		// change this screen's state.
		Intent in = new Intent(this, ServiceStatusActivity.class);
		Bundle extras = new Bundle();
		extras.putSerializable("order", order);
		extras.putSerializable("pay", payData);
		extras.putSerializable("shopName", shopeName);
		extras.putSerializable("phone", phone);
		in.putExtras(extras);
		startActivity(in);
	}
	
	@OnClick(R.id.commentSvcLayout)
	public void onClickSvcComment(View v) {
		// Passes the current evaluation, complaint and complaint handling so the comment screen
		// can show what already exists; its result returns under COMMENT_CODE.
		Intent in = new Intent(this, CommentActivity.class);
		Bundle extras = new Bundle();
		extras.putSerializable("order", order);
		extras.putSerializable("evaData", evaData);
		extras.putSerializable("complaint", complaint);
		extras.putSerializable("complaintHandle", complaintHandle);
		in.putExtras(extras);
		startActivityForResult(in, COMMENT_CODE);
	}
}
