/*
 * ImageCheckBox passes its data and proposed state to checked; a false return keeps the old state.
 */
package com.vellefen.android.common.ui;

public interface CheckBoxCallback {

	public boolean checked(Object data,boolean isCheck);

	public void browser();

}
