package cn.selnorex.pedometer.UI;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages shrink and fade while they slide out; a page beyond one width is hidden.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	public void transformPage(View page, float position) {
		if (position < -1 || position > 1) {
			page.setAlpha(0);
			return;
		}
		// position 0 is the centred page, -1/1 a page one width to the left/right
		float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
		float gap = page.getWidth() * (1 - scale) / 2;
		page.setTranslationX(position < 0 ? gap : -gap);
		page.setScaleX(scale);
		page.setScaleY(scale);
		page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
	}
}
