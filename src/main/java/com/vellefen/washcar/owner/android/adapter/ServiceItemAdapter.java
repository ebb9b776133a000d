/*
 * Supplies list rows for service items from the service_item layout. Items are kept in insertion
 * order, and each row's title, price and description views are cached in a holder stored as the
 * row's tag.
 */
package com.vellefen.washcar.owner.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.entity.ServiceItem;

import java.util.ArrayList;
import java.util.List;

public class ServiceItemAdapter extends BaseAdapter {
	
	/**
	 * add appends here without notifying; positions index directly into this list and also serve
	 * as item ids.
	 */
	List<ServiceItem> svcItems = new ArrayList<ServiceItem>();
	Context context;
	
	public class ServiceItemView {
		public TextView svcTitle;
		public TextView svcPrice;
		public TextView svcDescript;
	}
	
	public ServiceItemAdapter(Context context) {
		this.context = context;
	}
	
	public void add(ServiceItem svcItem) {
		svcItems.add(svcItem);
	}
	
	@Override
	public int getCount() {
		return svcItems.size();
	}

	@Override
	public Object getItem(int position) {
		return svcItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ServiceItemView svcItemView;
		// Only a fresh row is inflated and given a holder; a recycled row is expected to already
		// carry the ServiceItemView tag set in this branch.
		if (convertView == null) {
			// Inflated without a parent, so the layout params of the row's root are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.service_item, null);
			svcItemView = new ServiceItemView();
			svcItemView.svcTitle = (TextView) convertView.findViewById(R.id.serviceItemTitle);
			svcItemView.svcPrice = (TextView) convertView.findViewById(R.id.serviceItemPrice);
			svcItemView.svcDescript = (TextView) convertView.findViewById(R.id.serviceItemDescript);
			convertView.setTag(svcItemView);
		} else {
			svcItemView = (ServiceItemView) convertView.getTag();
		}
		return convertView;
	}

}
