package com.zalraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.Backend;

/**
 * Runs the app's own screens against the backend stand-in, started in this JVM on a free port; the
 * app reaches it through its own setting, the config XML that App.loadConfig reads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	protected static Backend server;
	protected App app;

	@Before
	public void pointAppAtServer() throws Exception {
		if (server == null)
			server = new Backend(0);
		app = (App) RuntimeEnvironment.getApplication();
		String host = "127.0.0.1:" + server.port();
		String xml = "<config><configVersion>1.0</configVersion><server><host>" + host + "</host><isoHost>" + host
				+ "</isoHost></server></config>";
		try (FileOutputStream out = new FileOutputStream(AppInitializer.getConfigFilePath(app))) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		app.loadConfig();
	}

	/** Runs the main looper (advancing its clock) until the condition holds, for at most 15 s. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the activity to start another screen and starts that screen the way the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent[] started = new Intent[1];
		// intents without a component (the permission request) are not screens of the app
		waitFor("a screen after " + from.getClass().getSimpleName(),
				() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null && started[0].getComponent() != null);
		org.junit.Assert.assertEquals(expected.getName(), started[0].getComponent().getClassName());
		return start(expected, started[0]);
	}

	/** The text of every TextView on the screen, one per line. */
	protected static String text(Activity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
