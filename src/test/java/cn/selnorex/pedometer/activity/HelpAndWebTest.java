/*
 * Checks that the help screen fills its version, device and battery texts from saved settings and
 * a battery broadcast, and that three of its rows start the expected outside intents. It also
 * checks that the web screen loads the URL passed in its "loadingUrl" extra. Settings are written
 * before the activity is set up, so the screen finds them while it is created.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apps.utils.ConfigHelper;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;
import cn.l11.selnorex.pedometer.activity.R;

/** The help screen and the web page screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndWebTest {
	/**
	 * The Robolectric application; settings writes, broadcasts and string lookups all go through
	 * it, so they reach the same context as the activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Reads a TextView's current text as a String; the cast fails if the id names another kind of
	 * view.
	 */
	private static String text(ProblemActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the view, then takes the next started intent from the screen's shadow queue, so each
	 * call sees only its own click's intent; it returns null if nothing was started.
	 */
	private static Intent clickedTo(ProblemActivity screen, int id) {
		screen.findViewById(id).performClick();
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void helpShowsVersionsAndBandAndOpensItsPages() {
		ConfigHelper.setSharePref(app, "setting", PublicData.CURRENT_BIND_ID_ITEM, "ZFC0FFEE000007000000");
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MAJOR_ITEM", 2);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MINOR_ITEM", 5);
		ProblemActivity help = Robolectric.setupActivity(ProblemActivity.class);

		// The app version is expected as "2.1" whatever the stored 2 and 5 say; only the hardware
		// line uses them, with minor 5 padded to two digits as "2.05".
		assertEquals(app.getString(R.string.zefit_version) + "2.1", text(help, R.id.zefit_version_title));
		assertEquals("D/N:ZFC0FFEE000007000000", text(help, R.id.tv_Deivice_SN));
		assertEquals("2.05", text(help, R.id.tv_help_hwver));
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45));
		// The broadcast reaches the screen's receiver only when the main looper runs, so idle()
		// must come before the battery text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("45%", text(help, R.id.top_title_battery));

		Intent faq = clickedTo(help, R.id.layout_frequently_asked_questions);
		assertEquals(Intent.ACTION_VIEW + " " + app.getString(R.string.qa_website), faq.getAction() + " " + faq.getDataString());
		// Loads the same raw server properties, so the expected terms address is read from the
		// file rather than written into the check.
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(app, R.raw.server);
		Intent terms = clickedTo(help, R.id.layout_terms_service);
		assertEquals(Intent.ACTION_VIEW + " " + pu.getPropsObj().getProperty("server.terms.service.address"),
				terms.getAction() + " " + terms.getDataString());
		Intent mail = clickedTo(help, R.id.layout_contact_support);
		assertEquals(Intent.ACTION_SENDTO + " mailto:support@localhost", mail.getAction() + " " + mail.getDataString());
	}

	@Test
	public void webPageLoadsTheUrlItIsGiven() {
		Intent intent = new Intent(app, ShowWebActivity.class).putExtra("loadingUrl", "http://127.0.0.1:18080/terms");
		ShowWebActivity web = Robolectric.buildActivity(ShowWebActivity.class, intent).setup().get();
		assertEquals("http://127.0.0.1:18080/terms", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
