/*
 * Feeds the order-history list. The adapter keeps its own list of orders and renders each one as a
 * row, where the status label and action button depend on the order's status and reservation end.
 * Button taps are routed back to the owning HistoryOrderActivity. A pending-payment row launches
 * PayActivity for a result, passing the order's display strings and ids. A waiting-for-dispatch
 * row asks for confirmation and then calls the activity's cancelOrder. Each action button carries
 * its row position as a tag, which the listeners use to find the order, and refreshOrder changes
 * one order's status in place and redraws the list.
 */
package com.vellefen.washcar.owner.android.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.vellefen.android.common.utils.Tools;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.common.Constants;
import com.vellefen.washcar.owner.android.entity.Order;
import com.vellefen.washcar.owner.android.service.ServiceTime;
import com.vellefen.washcar.owner.android.ui.HistoryOrderActivity;
import com.vellefen.washcar.owner.android.ui.PayActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryOrderAdapter extends BaseAdapter {
	
	/**
	 * Backing list owned by the adapter; row positions index straight into it, so the position
	 * tags on buttons only match while it is unchanged.
	 */
	List<Order> orders = new ArrayList<Order>();
	/**
	 * Owning activity, used as the Context for inflation, intents and toasts, and as the target of
	 * updateSelected, cancelOrder and startActivityForResult.
	 */
	HistoryOrderActivity view;
	
	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int index) {
		return orders.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Ids are just positions, so they are not stable across AddList or Clear.
		return index;
	}

	/**
	 * Row holder cached in each row's tag so that recycled rows skip the findViewById lookups.
	 */
	public class OrderItemView {
		public TextView orderDate;
		public TextView orderStatus;
		public TextView orderOperate;
		public TextView orderCarInfo;
		public TextView orderCarService;
	}
	
	public HistoryOrderAdapter(HistoryOrderActivity view) {
		this.view = view;
	}
	
	/**
	 * Appends without notifying; the caller must call notifyDataSetChanged for the list to redraw.
	 */
	public void AddList(List<Order> orders) {
		this.orders.addAll(orders);
	}
	
	/**
	 * Like AddList, this does not notify the list.
	 */
	public void Clear() {
		this.orders.clear();
	}

	private View.OnClickListener payListener = new View.OnClickListener() {				
		@Override
		public void onClick(View v) {
			// The tag is the row position set in getView, so this is the order shown on the tapped
			// row.
			Integer orderIndex = (Integer) v.getTag();
			Order order = orders.get(orderIndex);
	        view.updateSelected(orderIndex);
			Intent in = new Intent(view, PayActivity.class);
			
	        AppContext appContext = (AppContext) view.getApplication();
	        String name = appContext.getAccount().getName();
	        // Balance stays "0" when there is no account data; otherwise the amount's integer part
	        // is formatted as a Double, so 1500 becomes "1500.0".
	        String balance = "0";
	        if (appContext.getAccount().getAccountData() != null)
	        	balance = new Double(appContext.getAccount().getAccountData().getAmount().intValue()).toString();
	        
	        Long startDate = order.getReserveStart();
	        Long endDate = order.getReserveEnd();
			Date reserveStart = new Date(startDate);
			Date reserveEnd = new Date(endDate);
			Date now = new Date();
			
			SimpleDateFormat inFormat = new SimpleDateFormat("HH:mm");	
			String reserveStartStr = inFormat.format(reserveStart);
			String reserveEndStr = inFormat.format(reserveEnd);
			
			SimpleDateFormat inFormat2 = new SimpleDateFormat("MM-dd");
			String reserveDate = inFormat2.format(reserveStart);
				
			// Uses the today label when the start has the current month and day-of-month,
			// otherwise the MM-dd date, giving for example "MM-dd, 09:00-10:00".
			String reserveTime;
			if (reserveStart.getMonth() == now.getMonth() && reserveStart.getDate() == now.getDate())
				reserveTime = "今天, " + reserveStartStr + "-" + reserveEndStr;
			else
				reserveTime = reserveDate + ", " + reserveStartStr + "-" + reserveEndStr;
			
			String carInfo;
			// Car type 1 gets the first type label and any other value gets the second; a null
			// type leaves the label out.
			if (order.getCarType() != null)
				carInfo = order.getCarNumber() + " " + (order.getCarType().intValue() == 1 ? "轿车" : "越野车") + " " + order.getCarMode() + " " + order.getCarColor();
			else
				carInfo = order.getCarNumber() + " " + order.getCarMode() + " " + order.getCarColor();
			// The order amount is divided by 100, so 1550 shows as 15.5; the raw amount is also
			// sent as the price extra.
			Double price = order.getOrderAmount().intValue() / 100.0;
			String svcItem = order.getServiceItem() + " " + price.toString() + "元";
			
			in.putExtra("name", name);
			in.putExtra("balance", balance);
			in.putExtra("svcTime", reserveTime);
			in.putExtra("endDate", endDate);
			in.putExtra("carInfo", carInfo);
			in.putExtra("svcItem", svcItem);
			in.putExtra("orderId", order.getId().toString());
			in.putExtra("price", order.getOrderAmount());
			view.startActivityForResult(in, HistoryOrderActivity.PAYORDER_CODE);
		}				
	};
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// The cancel only proceeds if the user confirms the dialog, and the position is read
			// from the tag at confirm time.
			Tools.AlertOKCancel(view, "取消订单", "是否取消订单!", new Tools.AlertCB() {
				
				@Override
				public void onOK() {
					Integer orderIndex = (Integer) v.getTag();
					Order order = orders.get(orderIndex);
					view.cancelOrder(order.getId().toString(), orderIndex);
				}
			});
		}					
	};
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OrderItemView orderItem;
		// Inflate and build the holder only for a fresh row; a recycled row already carries its
		// holder in the tag.
		if (convertView == null) {
			// Inflated without a parent, so the layout params of the row's root are not applied.
			convertView = LayoutInflater.from(view.getApplicationContext()).inflate(R.layout.history_order_item, null);
			orderItem = new OrderItemView();
			orderItem.orderDate = (TextView) convertView.findViewById(R.id.orderDate);
			orderItem.orderStatus = (TextView) convertView.findViewById(R.id.orderStatus);
			orderItem.orderOperate = (TextView) convertView.findViewById(R.id.orderOperate);
			orderItem.orderCarInfo = (TextView) convertView.findViewById(R.id.orderCarInfo);
			orderItem.orderCarService = (TextView) convertView.findViewById(R.id.orderCarService);
			convertView.setTag(orderItem);
		} else
			orderItem = (OrderItemView)convertView.getTag();
		
		Order order = orders.get(position);
		SimpleDateFormat simpleDate = new SimpleDateFormat("MM月dd日");
		orderItem.orderDate.setText(simpleDate.format(new Date(order.getGmtCreate())));
		// The expired test must come before the plain pending-payment branch because both match
		// the same status; an unpaid order whose reservation end is before ServiceTime.getNow()
		// gets no pay button.
		if (order.getStatus().equals(Constants.OrderStatus.WAIT_PAY.getValue()) 
				&& order.getReserveEnd() < ServiceTime.getNow()) {
			orderItem.orderStatus.setText("已过期");
			// Every branch sets both the button text and its listener, using null where no action
			// applies, because a recycled row would otherwise keep the previous order's pay or
			// cancel handler.
			orderItem.orderOperate.setText("");
			orderItem.orderOperate.setOnClickListener(null);			
		} else if (order.getStatus().equals(Constants.OrderStatus.WAIT_PAY.getValue())) {
			orderItem.orderStatus.setText("待付款");
			orderItem.orderOperate.setText("立即付款");
			orderItem.orderOperate.setOnClickListener(payListener);
		} else if (order.getStatus().equals(Constants.OrderStatus.WAIT_ARRANGE.getValue())) {
			orderItem.orderStatus.setText("待派单");
			orderItem.orderOperate.setText("取消订单");
			orderItem.orderOperate.setOnClickListener(cancelListener);
		} else if (order.getStatus().equals(Constants.OrderStatus.ALREADY_ARRANGE.getValue())) {
			orderItem.orderStatus.setText("待服务");
			orderItem.orderOperate.setText("");
			orderItem.orderOperate.setOnClickListener(null);
		} else if (order.getStatus().equals(Constants.OrderStatus.CANCEL_ORDER.getValue())) {
			orderItem.orderStatus.setText("已跳单");
			orderItem.orderOperate.setText("");
			orderItem.orderOperate.setOnClickListener(null);
		} else if (order.getStatus().equals(Constants.OrderStatus.ALREADY_REFUND.getValue())) {
			orderItem.orderStatus.setText("已退款");
			orderItem.orderOperate.setText("");
			orderItem.orderOperate.setOnClickListener(null);
		} else if (order.getStatus().equals(Constants.OrderStatus.COMPLAINT.getValue())) {
			orderItem.orderStatus.setText("已服务(投诉处理中)");
			orderItem.orderOperate.setText("");
			orderItem.orderOperate.setOnClickListener(null);	
		} else {
			orderItem.orderStatus.setText("已服务");
			orderItem.orderOperate.setText("");
			orderItem.orderOperate.setOnClickListener(null);
		}
		// Reset on every bind for the same recycling reason as the listeners, so that taps resolve
		// to the order currently shown.
		orderItem.orderOperate.setTag(new Integer(position));
		
		if (order.getCarType() != null)
			orderItem.orderCarInfo.setText(order.getCarNumber() + " " + (order.getCarType().intValue() == 1 ? "轿车" : "越野车") + " " + order.getCarMode() + " " + order.getCarColor());
		else
			orderItem.orderCarInfo.setText(order.getCarNumber() + " " + order.getCarMode() + " " + order.getCarColor());
			
		// Same divide-by-100 scaling as the pay intent.
		Double price = order.getOrderAmount().intValue() / 100.0;
		orderItem.orderCarService.setText(order.getServiceItem() + " " + price.toString() + "元");
			
		return convertView;
	}
	
	/**
	 * Sets the status of the order at position in place and redraws. An out-of-range position
	 * leaves the list untouched and shows a short toast saying that cancelling the order failed,
	 * whatever status was passed.
	 */
	public void refreshOrder(Integer position, Constants.OrderStatus status) {
		if (position >= 0 && position < orders.size()) {
			Order order = orders.get(position);
			order.setStatus(status.getValue());
			notifyDataSetChanged();
		} else {
			Toast.makeText(this.view, "取消订单失败", Toast.LENGTH_SHORT).show();
		}
	}

}
