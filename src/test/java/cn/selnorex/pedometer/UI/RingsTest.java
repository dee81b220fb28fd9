/*
 * Checks, by drawing onto a bitmap canvas, that each ring's progress arc and labels follow three
 * inputs: today's value, the goal stored in the "setting" preferences and the chosen unit. Each
 * view is laid out at 300 by 400 and drawn. The shadow canvas history is then read back for the
 * last arc's sweep and for every text drawn. Goals are written before any ring is built. The unit
 * preference is set late, so the metric case runs before it.
 */
package cn.selnorex.pedometer.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import apps.utils.ConfigHelper;

/** The home rings draw today's value against the goal, in the unit the settings choose. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class RingsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private static ShadowCanvas draw(View v) {
		// Without a layout the view has zero size, so it would not draw anything worth checking.
		v.layout(0, 0, 300, 400);
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		// The shadow keeps a history of the arcs and texts drawn on this canvas; that history is
		// what LEGACY graphics mode records.
		return shadowOf(canvas);
	}

	private static List<String> texts(ShadowCanvas c) {
		List<String> list = new ArrayList<String>();
		// Collects the drawn strings in draw order; the tests only check whether a string is among
		// them.
		for (int i = 0; i < c.getTextHistoryCount(); i++) {
			list.add(c.getDrawnTextEvent(i).text);
		}
		return list;
	}

	/** The progress arc is the last arc drawn. */
	private static float sweep(ShadowCanvas c) {
		// If no arc was drawn, the index is -1 and the lookup fails instead of returning a sweep.
		return c.getDrawnArc(c.getArcPaintHistoryCount() - 1).sweepAngle;
	}

	/** As MainActivity builds a ring: goal from the settings, today's value set afterwards. */
	private CircleDataView ring(int type, String goalKey, int factor, float today) {
		CircleDataView v = new CircleDataView(ctx, 0, 1, type);
		// Type 2 reads the preference as an int. The factor turns it into the unit of today's
		// value: an 8 hour sleep goal times 60 gives 480 minutes.
		v.setGoalval((int) ConfigHelper.getSharePref(ctx, "setting", goalKey, 2) * factor);
		v.setCurval(today);
		return v;
	}

	@Test
	public void ringsShowTodayAgainstGoalInChosenUnit() {
		ConfigHelper.setSharePref(ctx, "setting", "total_target_steps_key", 8000);
		ConfigHelper.setSharePref(ctx, "setting", "total_target_distance_key", 5);
		ConfigHelper.setSharePref(ctx, "setting", "total_target_sleep_key", 8);

		ShadowCanvas c = draw(ring(CircleDataView.STEP_VIEW, "total_target_steps_key", 1, 2000));
		// 2000 of 8000 steps is a quarter, so the sweep is 360 × 0.25 = 90 degrees.
		assertEquals(90f, sweep(c), 0.01f);
		assertTrue(texts(c).toString(), texts(c).contains("Goal: 8000") && texts(c).contains("2000"));

		c = draw(ring(CircleDataView.SLEEP_VIEW, "total_target_sleep_key", 60, 240));
		// 240 of 480 minutes sweeps half a turn, and both goal and value are labelled in hours and
		// minutes.
		assertEquals(180f, sweep(c), 0.01f);
		assertTrue(texts(c).toString(), texts(c).contains("Goal: 8h 0m") && texts(c).contains("4h 0m"));

		// distance: metres today against a goal in km; no unit stored yet means metric
		c = draw(ring(CircleDataView.DISTANS_VIEW, "total_target_distance_key", 1, 2500));
		// 2500 m against a 5 km goal is 2.5 / 5, half a turn, and the label reads 2.50 in KM.
		assertEquals(180f, sweep(c), 0.01f);
		assertTrue(texts(c).toString(), texts(c).contains("2.50") && texts(c).contains("KM"));

		// Unit "1" switches the label to miles. 2.5 km is about 1.553 miles, shown as 1.55, while
		// the value passed in is still 2500 m.
		ConfigHelper.setSharePref(ctx, "setting", "UNIT_KEY", "1");
		c = draw(ring(CircleDataView.DISTANS_VIEW, "total_target_distance_key", 1, 2500));
		assertTrue(texts(c).toString(), texts(c).contains("1.55") && texts(c).contains("MILES"));

		// the small ring reads its goal from the settings itself
		assertEquals(90f, sweep(draw(new CircleSmallView(ctx, 2000, 0, 3))), 0.01f);
		// These sweeps match 2000 of 8000 and 240 of 480 from the goals stored above. 9000 is past
		// the goal, yet it sweeps only 360, so progress stops at one full turn.
		assertEquals(180f, sweep(draw(new CircleSmallView(ctx, 240, 0, 6))), 0.01f);
		assertEquals(360f, sweep(draw(new CircleSmallView(ctx, 9000, 0, 3))), 0.01f);
	}

	@Test
	public void ringsBuiltFromALayoutDraw() {
		// An empty attribute set takes the constructor a layout inflater uses, so the goal and
		// today's value are set by hand here.
		AttributeSet attrs = Robolectric.buildAttributeSet().build();
		CircleDataView v = new CircleDataView(ctx, attrs);
		v.setGoalval(8000);
		v.setCurval(2000);
		assertEquals(90f, sweep(draw(v)), 0.01f);
		// From this constructor the small ring only has to draw at least one arc.
		assertTrue(draw(new CircleSmallView(ctx, attrs)).getArcPaintHistoryCount() > 0);
	}
}
