/*
 * Supplies the text items of a wheel picker from a string array. The item at the wheel's current
 * position is highlighted in one color, and every other item gets another.
 */
package com.vellefen.washcar.owner.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellefen.washcar.owner.android.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelTextAdapter extends AbstractWheelTextAdapter {
	
	/**
	 * Must be set through setData before the wheel asks for a count or text, since both read it
	 * directly.
	 */
	private String [] strData;
	WheelView view;
	
	public WheelTextAdapter(Context context, WheelView view) {
		super(context, R.layout.wheel_textview, R.id.wheelText);
		this.view = view;
	}
	
	public void setData(String [] strData) {
		this.strData = strData;
	}

	@Override
	public int getItemsCount() {
		return strData.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return strData[index];
	}
	
	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View v = super.getItem(index, convertView, parent);
		TextView tv = (TextView)v.findViewById(getItemTextResource());
		// The color is chosen on each bind from the wheel's current item, so rows pick up the new
		// highlight when they are redrawn after the position changes.
		if (view.getCurrentItem() == index)
			tv.setTextColor(0xFF00AFF0);
		else
			tv.setTextColor(0xFFABABAB);
		return v;
	}

}
