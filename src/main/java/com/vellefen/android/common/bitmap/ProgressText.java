/*
 * A TextView subclass with only the two-argument constructor, so it is created by inflating it
 * from a layout.
 */
package com.vellefen.android.common.bitmap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 显示下载进度的文字
 */
public class ProgressText extends TextView {

	public ProgressText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
