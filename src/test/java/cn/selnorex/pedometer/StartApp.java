package cn.selnorex.pedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import band.Band;
import band.ShadowBandGatt;
import cloudstub.CloudServer;

/**
 * Starts the app as Android does: GlobalApp, then the launcher activity that the manifest's
 * MAIN/LAUNCHER filter names, with the cloud server replacement and the band stand-in running.
 * Prints the texts the shown screen holds (also into target/start.txt) and writes a screenshot to
 * target/start.png. Not a test, so its name keeps it out of the normal run:
 * mvn -o -q test -Dtest=StartApp && cat target/start.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBandGatt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		CloudServer server = new CloudServer().start(0);
		System.setProperty("cloud.port", String.valueOf(server.port()));
		Band.put("C0:FF:EE:00:00:01");
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity shown = Robolectric.buildActivity(launcher, launch).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && !dialog.isShowing())
				dialog = null;

			StringBuilder texts = new StringBuilder(shown.getClass().getSimpleName()).append('\n');
			collect(shown.getWindow().getDecorView(), texts);
			if (dialog != null)
				collect(dialog.getWindow().getDecorView(), texts.append("dialog:\n"));
			System.out.print(texts);
			new File("target").mkdirs();
			try (PrintWriter out = new PrintWriter("target/start.txt", "UTF-8")) {
				out.print(texts);
			}

			View decor = shown.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			decor.draw(canvas);
			if (dialog != null) {
				View d = dialog.getWindow().getDecorView();
				canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
				d.draw(canvas);
			}
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} finally {
			server.stop();
			System.clearProperty("cloud.port");
		}
	}

	/** The texts of the visible views, one a line. */
	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("  ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
