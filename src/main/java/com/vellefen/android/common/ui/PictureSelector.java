/*
 * Holds up to three images, each with optional caller data, in a row of square ImageButtons filled
 * left to right. onMeasure builds the buttons once; only button 0 is visible at first, and each
 * setImage call reveals the slot after the one it fills. maxIndex tracks the last filled slot.
 * Clicks report a filled slot's index or -1, long clicks on filled slots go to delected, and
 * clearImage shifts later pictures and their data left to close the gap.
 */
package com.vellefen.android.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class PictureSelector extends RelativeLayout implements
		View.OnClickListener,View.OnLongClickListener
 {
	private final String xmlns = "http://schemas.android.com/apk/res/android";
	private int backgroundResId = 0;
	private final int columeNum = 3;
	private final int btnCount = columeNum;
	private final int padSize = 5;
	private boolean init = false;
	/**
	 * Index of the last filled slot, -1 when none; getSelectedCount returns it plus one.
	 */
	private int maxIndex = -1;
	/**
	 * Caller data per slot, kept aligned with the button images when clearImage shifts them.
	 */
	private Object[] datas = new Object[btnCount];

	private ImageButton[] imgButtom = new ImageButton[btnCount];
	private LayoutParams[] lpParams = new LayoutParams[btnCount];
	private Map<Integer, Integer> btnMap = new HashMap<Integer, Integer>();

	private SelectorCallback callback = null;

	public PictureSelector(Context c, AttributeSet attrs) {
		super(c, attrs);

		// The raw value of a resource reference is '@' followed by the numeric id, so the first
		// character is dropped and the rest parsed; this id is the placeholder drawn on empty
		// slots.
		String background = attrs.getAttributeValue(
				xmlns, "src");
		if (background != null && !background.isEmpty()) {
			backgroundResId = Integer.parseInt(background.substring(1));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		// Buttons are built once, on the first pass with a width limit (AT_MOST or EXACTLY). Until
		// then the button arrays hold null, so setImage and clearImage must not run earlier.
		if (widthSpecMode != MeasureSpec.UNSPECIFIED && !this.init) {
			LayoutAll(widthSpecSize);
			this.init = true;
		}
	}



	void LayoutAll(int parent_width) { // 排布ImageButton
		// Three equal squares after a 5-pixel gap for each: for a 300-pixel width, (300 - 15) / 3
		// = 95, rounded by adding 0.5 before truncating.
		int width = (int) ((parent_width - padSize * columeNum)
				* 1.0f / columeNum + 0.5f);

		btnMap.clear();
		for (int i = 0; i < btnCount; i++) {
			imgButtom[i] = new ImageButton(getContext());
			imgButtom[i].setBackgroundResource(backgroundResId);
			// Ids are a fixed base plus the slot index, and btnMap maps them back to slots for the
			// click handlers.
			imgButtom[i].setId(0x75000000 + i);
			imgButtom[i].setOnClickListener(this);
			imgButtom[i].setOnLongClickListener(this);
			if (i != 0) {
				imgButtom[i].setVisibility(View.GONE);
			}

			lpParams[i] = new LayoutParams(width, width);

			if (i == 0) {
				lpParams[i].addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lpParams[i].addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				if (i / columeNum == 0) { // 当前布局在第一行
					// Later buttons align to button 0 and shift by whole cells: with width 95 they
					// start 100 and 200 pixels from its left edge.
					lpParams[i].addRule(RelativeLayout.ALIGN_BOTTOM,
							imgButtom[0].getId());
					lpParams[i].addRule(RelativeLayout.ALIGN_LEFT,
							imgButtom[0].getId());
					lpParams[i].setMargins(i * (width + padSize), 0, 0, 0);
				} else if (i / columeNum > 0) {
					lpParams[i].addRule(RelativeLayout.ALIGN_LEFT,
							imgButtom[0].getId());
					lpParams[i].addRule(RelativeLayout.ALIGN_TOP,
							imgButtom[0].getId());
					if (i % columeNum == 0) { // 新起一行
						lpParams[i].setMargins(0, (width + padSize)
								* (i / columeNum), 0, 0);
					} else {
						lpParams[i].addRule(RelativeLayout.RIGHT_OF,
								imgButtom[i - 1].getId());
						lpParams[i].setMargins((width + padSize) * (i % columeNum),
								(width + padSize) * (i / columeNum), 0, 0);
					}
				}
			}
			this.addView(imgButtom[i], lpParams[i]);
			btnMap.put(imgButtom[i].getId(), i);
		}
	}

	@Override
	public void onClick(View v) {
		if (btnMap.containsKey(v.getId())) {
			int index = btnMap.get(v.getId());
			// The visible empty slot after the last filled one is reported to the callback as -1.
			if (index > maxIndex) { // 选择未选中的图片
				index = -1;
			}
			if (null != callback) {
				callback.selected(index);
			}
		}
	}
	@Override
	public boolean onLongClick(View v) {
		if (btnMap.containsKey(v.getId())) {
			int index = btnMap.get(v.getId());
			if (null != callback) {
				if(index>maxIndex){
					
				}
				else{
					callback.delected(index);
				}
				}
			}
		// Returning true consumes every long press, so no click follows it.
		return true;
	}

	public void setSelectorCB( SelectorCallback cb) {
		callback = cb;
	}
	
	public void setImage(int index, Bitmap bmp) {
		if (index < btnCount) {
			// Filling a slot reveals the next as the empty target and raises maxIndex to at least
			// index; maxIndex is set from index alone, so setImage(2, ...) on an empty selector
			// makes getSelectedCount return 3.
			imgButtom[index].setBackgroundDrawable(new BitmapDrawable(bmp));
			if(index<(btnCount-1)){
				imgButtom[index+1].setVisibility(View.VISIBLE);
			}
			if (index < btnCount - 1) {
				if (maxIndex < index) {
					maxIndex = index;
				}
			} else {
				maxIndex = btnCount - 1;
			}
		}
	}
	public void setImage(int index, Bitmap bmp, Object data) {
		if (index < btnCount && index >= 0) {
			imgButtom[index].setBackgroundDrawable(new BitmapDrawable(bmp));
			datas[index] = data;
			if(index<(btnCount-1)){
				imgButtom[index+1].setVisibility(View.VISIBLE);
			}
			if (index < btnCount - 1) {
				if (maxIndex < index) {
					maxIndex = index;
				}
			} else {
				maxIndex = btnCount - 1;
			}
		}
	}

	public void setImage(int index, int resid) {
		if (index < btnCount) {
			imgButtom[index].setBackgroundResource(resid);
			if(index<(btnCount-1)){
				imgButtom[index+1].setVisibility(View.VISIBLE);
			}
			if (index < btnCount - 1) {
				if (maxIndex < index) {
					maxIndex = index;
				}
			} else {
				maxIndex = btnCount - 1;
			}
		}
	}
	
	public void setImage(int index, int resid, Object data) {
		if (index < btnCount) {
			imgButtom[index].setBackgroundResource(resid);
			datas[index] = data;
			if(index<(btnCount-1)){
				imgButtom[index+1].setVisibility(View.VISIBLE);
			}
			if (index < btnCount - 1) {
				if (maxIndex < index) {
					maxIndex = index;
				}
			} else {
				maxIndex = btnCount - 1;
			}
		}
	}
	
	// 清除图片并重新整理数组
	public Object clearImage(int index) {
		// Returns the data stored for index, or null when the slot held none.
		Object data = null;
		if (index < btnCount) {
			data = datas[index];
			datas[index]= null;			
			// Clearing the last slot shows the placeholder there but leaves the slot visible as
			// the next empty target.
			if(index==(btnCount-1)){ //最后一张图片
				imgButtom[index].setBackgroundResource(this.backgroundResId);
				maxIndex--;
			}
			else if(index>maxIndex || maxIndex<0) // 不用重新排序
			{ }
			else if(maxIndex==0) { // 只有第一张图片
				// Clearing the only picture restores the start state: placeholders everywhere,
				// only button 0 shown, maxIndex -1.
				imgButtom[0].setBackgroundResource(this.backgroundResId);
				for (int i = 1; i < btnCount; i++) {
					imgButtom[i].setBackgroundResource(this.backgroundResId);
					imgButtom[i].setVisibility(View.GONE);
				}
				maxIndex=-1;
			}			
			else {
				// When all slots are full, the final slot has no successor, so shifting stops one
				// earlier. Otherwise slot maxIndex takes the placeholder from the slot after it.
				// With 3 slots, maxIndex 1 and index 0: slot 0 gets slot 1's image and data, slot 1
				// gets the placeholder, and slot 2 is hidden.
				int last = maxIndex;
				if(maxIndex==(btnCount-1)){
					last--;
				}
				for(int i=index; i<=last; i++){ // 从index开始依次前移图片
					imgButtom[i].setBackgroundDrawable(imgButtom[i+1].getBackground());
					datas[i] = datas[i+1];
				}
				// With all three full and index 0, slots 0 and 1 take the old slots 1 and 2, slot
				// 2 gets the placeholder but stays visible, and maxIndex drops to 1.
				if(maxIndex==(btnCount-1)){
					imgButtom[maxIndex].setBackgroundResource(this.backgroundResId);
				}
				else{
					for (int i = maxIndex+1; i < btnCount; i++) {
						imgButtom[i].setBackgroundResource(this.backgroundResId);
						imgButtom[i].setVisibility(View.GONE);
					}
				}
				datas[maxIndex] = null;
				maxIndex--;
			}
		}
		return data;
	}

	public int getSelectedCount() {
		return maxIndex + 1;
	}

	public int getTotalCount() {
		return btnCount;
	}
}
