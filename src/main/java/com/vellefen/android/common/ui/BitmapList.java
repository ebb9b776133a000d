/*
 * Declares a count plus a lookup of a bitmap by its position.
 */
package com.vellefen.android.common.ui;

import android.graphics.Bitmap;

public interface BitmapList {

	public int getCount();
	
	public Bitmap getBitmap(int position);
}
