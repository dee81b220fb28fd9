/*
 * Stands in for the android-wheel library's kankan.wheel.widget.adapters.ArrayWheelAdapter (not
 * served by any registry). Written from the app's callers: the constructor, setItemResource and
 * setItemTextResource, plus what WheelView needs to draw the items.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Items of a WheelView taken from an array; each item shows String.valueOf(element).
 */
public class ArrayWheelAdapter<T> {
	private final Context context;
	private final T[] items;
	private int itemResourceId;
	private int itemTextResourceId;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	/** Layout inflated for each item; without one a plain centred TextView is used. */
	public void setItemResource(int itemResourceId) {
		this.itemResourceId = itemResourceId;
	}

	/** Id of the TextView inside the item layout that gets the item's text. */
	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	public View getItem(int index) {
		View view;
		TextView text;
		if (itemResourceId != 0) {
			view = LayoutInflater.from(context).inflate(itemResourceId, null);
			text = (TextView) (itemTextResourceId != 0 ? view.findViewById(itemTextResourceId) : view);
		} else {
			text = new TextView(context);
			text.setGravity(Gravity.CENTER);
			view = text;
		}
		text.setText(String.valueOf(items[index]));
		return view;
	}
}
