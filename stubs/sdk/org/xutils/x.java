/* Stand-in for xUtils 3 (org.xutils, not served by the registry): the entry point. Ext.init keeps
 * the application; view(), http(), image() and getDb() hand out the view injector, the
 * HttpURLConnection client, the image loader and a SQLite DbManager. */
package org.xutils;

import android.app.Application;

import org.xutils.http.HttpManagerImpl;
import org.xutils.image.ImageManagerImpl;
import org.xutils.view.ViewInjectorImpl;

public final class x {
	private static Application app;
	private static final ViewInjectorImpl VIEW = new ViewInjectorImpl();
	private static final HttpManagerImpl HTTP = new HttpManagerImpl();
	private static final ImageManagerImpl IMAGE = new ImageManagerImpl();

	public static Application app() {
		return app;
	}

	public static ViewInjectorImpl view() {
		return VIEW;
	}

	public static HttpManagerImpl http() {
		return HTTP;
	}

	public static ImageManagerImpl image() {
		return IMAGE;
	}

	public static DbManager getDb(DbManager.DaoConfig config) {
		return new DbManager(config);
	}

	public static class Ext {
		public static void init(Application application) {
			app = application;
		}
	}
}
