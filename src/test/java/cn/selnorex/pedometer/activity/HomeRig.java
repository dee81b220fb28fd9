package cn.selnorex.pedometer.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.PublicData;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import cloudstub.CloudServer;

/**
 * The home-screen tests' surroundings: the cloud server replacement, real bound services, and the
 * started services the test names run as Android would run them.
 */
class HomeRig {
	static final String MAC = "C0:FF:EE:00:00:10";
	static final String WATCH = "WATCH000000000000001";

	final Application app = RuntimeEnvironment.getApplication();
	final CloudServer server;
	final List<ServiceController<? extends Service>> running = new ArrayList<>();
	/** Screens whose threads and timers end with the test. */
	final List<ActivityController<?>> screens = new ArrayList<>();
	/** Services the app asked to start that the test has not let run yet. */
	final List<Intent> asked = new ArrayList<>();
	private List<Class<?>> run = new ArrayList<>();

	HomeRig() throws IOException {
		server = new CloudServer().start(0);
		System.setProperty("cloud.port", String.valueOf(server.port()));
		System.setProperty("robolectric.bindRealServices", "true");
		PublicData.appContext = app;
	}

	void close() {
		for (ServiceController<? extends Service> c : running)
			c.destroy();
		for (ActivityController<?> c : screens)
			c.destroy();
		server.stop();
		System.clearProperty("cloud.port");
		System.clearProperty("robolectric.bindRealServices");
	}

	/** From now on the app's requests to start these services are carried out. */
	HomeRig run(Class<?>... services) {
		run = Arrays.asList(services);
		return this;
	}

	/** An account on the server, saved in the settings as a log-in leaves it; bound to the band if asked. */
	String account(String mail, String password, boolean bound) {
		String uid = serverAccount(mail, password);
		set("login_username_key", mail);
		set("login_password_key", password);
		ConfigHelper.setCommonSharePref(app, "setting", "CURRENT_USERID_ITEM", uid);
		if (bound) {
			server.users.get(uid).put("isBind", "1");
			server.users.get(uid).put("watchId", WATCH);
			set(PublicData.CURRENT_BIND_ID_ITEM, WATCH);
			set("MAC_KEY", MAC);
		}
		return uid;
	}

	/** An account registered on the server only. */
	String serverAccount(String mail, String password) {
		HttpUtil http = new HttpUtil(app);
		http.httpReq("post", "http://127.0.0.1:" + server.port() + "/api/register", "account=" + mail + "&password=" + password);
		String uid;
		try {
			uid = new JSONObject(http.httpResponseResult).getJSONObject("data").getString("userId");
		} catch (JSONException e) {
			throw new AssertionError(http.httpResponseResult, e);
		}
		return uid;
	}

	void set(String key, Object value) {
		ConfigHelper.setSharePref(app, "setting", key, value);
	}

	Object get(String key, int type) {
		return ConfigHelper.getSharePref(app, "setting", key, type);
	}

	/** Runs the main looper, the app's threads and the named services until done holds (20 s at most). */
	void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			step(100);
		}
	}

	/** Lets ms of app time pass. */
	void step(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Intent i;
		while ((i = shadowOf(app).getNextStoppedService()) != null)
			for (ServiceController<? extends Service> c : new ArrayList<>(running))
				if (c.get().getClass().getName().equals(i.getComponent().getClassName())) {
					running.remove(c);
					c.destroy();
				}
		for (ServiceController<? extends Service> c : new ArrayList<>(running))
			if (shadowOf(c.get()).isStoppedBySelf()) {
				running.remove(c);
				c.destroy();
			}
		while ((i = shadowOf(app).getNextStartedService()) != null)
			asked.add(i);
		for (Intent a : new ArrayList<>(asked))
			try {
				Class<?> c = Class.forName(a.getComponent().getClassName());
				if (run.contains(c)) {
					asked.remove(a);
					running.add(Robolectric.buildService(c.asSubclass(Service.class), a).create().startCommand(0, running.size() + 1));
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** The message of the newest alert dialog a shows, or null. */
	static String alert(Activity a) {
		AlertDialog d = dialog(a, null);
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** The newest alert dialog a shows with that message (any message if null), or null. */
	static AlertDialog dialog(Activity a, String message) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() && of(d.getContext(), a)
					&& (message == null || message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))))
				return (AlertDialog) d;
		}
		return null;
	}

	private static boolean of(Context c, Activity a) {
		while (c != a && c instanceof ContextWrapper)
			c = ((ContextWrapper) c).getBaseContext();
		return c == a;
	}

	/** The user closes every dialog. */
	static void closeDialogs() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			d.dismiss();
	}

	/** Forgets the activities and services started so far. */
	void forgetStarted() {
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		while (shadowOf(app).getNextStartedService() != null)
			;
		asked.clear();
	}

	/** The class of the activity started last by a, or null. */
	static Class<?> started(Activity a) {
		Intent i = shadowOf(a).peekNextStartedActivity();
		try {
			return i == null ? null : Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
