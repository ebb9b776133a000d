// Stand-in for the android-wheel library (not served by any registry): text items from a layout.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fills the layout's text view; text size stays the layout's until set positive, not
 * android-wheel's default 24.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	protected Context context;
	private int itemResource;
	private int itemTextResource;
	private int textSize;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResource = itemResource;
		this.itemTextResource = itemTextResource;
	}

	protected abstract CharSequence getItemText(int index);

	public View getItem(int index, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(itemResource, parent, false);
		TextView tv = (TextView) convertView.findViewById(itemTextResource);
		tv.setText(getItemText(index));
		if (textSize > 0)
			tv.setTextSize(textSize);
		return convertView;
	}

	public int getItemTextResource() {
		return itemTextResource;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
}
