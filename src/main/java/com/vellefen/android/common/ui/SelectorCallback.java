/*
 * PictureSelector reports clicks through selected and long presses on filled slots through
 * delected.
 */
package com.vellefen.android.common.ui;

public interface SelectorCallback {
	void selected( int index);
	void delected( int index);
}
