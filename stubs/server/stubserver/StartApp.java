/*
 * The start command (see README): runs the app in Robolectric, its host, from the manifest's launcher, with the
 * backend stand-in started on the port of the shipped config (127.0.0.1:18080). It follows the screens the app
 * opens by itself, prints the text of each and writes a PNG of it under target/screens/ (drawn for real with
 * -DgraphicsMode=NATIVE, which Robolectric has on x86 only; blank in its default mode).
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DgraphicsMode=NATIVE
 */
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		Backend server = new Backend(18080);
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<Activity> open = new ArrayList<>();
			open.add(show(launch));
			// follow the screens the app opens by itself, for at most 20 s after the last one
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(10);
				for (Activity a : new ArrayList<>(open)) {
					Intent next = shadowOf(a).getNextStartedActivity();
					if (next != null && next.getComponent() != null) {
						open.add(show(next));
						end = System.currentTimeMillis() + 20000;
					}
				}
			}
		} finally {
			server.stop();
		}
	}

	private static int count;

	private static Activity show(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		collect(root, text);
		System.out.println("=== screen " + (++count) + ": " + cls.getSimpleName() + "\n" + text);
		File dir = new File("target/screens");
		dir.mkdirs();
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File(dir, count + "-" + cls.getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(screenshot " + png + ")");
		return a;
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append("  ").append(((TextView) v).getText()).append('\n');
		else if (v instanceof TextView && ((TextView) v).getHint() != null)
			sb.append("  [").append(((TextView) v).getHint()).append("]\n");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
