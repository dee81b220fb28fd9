package cn.selnorex.pedometer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.l11.selnorex.pedometer.activity.R;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
	@Test
	public void resourcesLoad() {
		assertEquals("Pedometer", RuntimeEnvironment.getApplication().getString(R.string.app_name));
	}
}
