/*
 * Stands in for the android-wheel library's kankan.wheel.widget.OnWheelScrollListener (not served
 * by any registry). Written from the app's callers: only the two methods they implement.
 */
package kankan.wheel.widget;

/**
 * Told when the user starts dragging a WheelView and when the wheel has settled on an item.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
