/*
 * Copies three bundled assets (a config file, an icon font and a data file) into app storage and
 * exposes where each copy lives. init calls copyAsset once per asset, with the target path taken
 * from the matching getter. The config and font go under getFilesDir and the data file goes to the
 * database path. A file that already exists is never overwritten, so calling init again only fills
 * in copies that are missing.
 */
package com.zalraria;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 首次运行时把assets中的配置文件、图标字体和数据文件复制到应用目录
 */
public class AppInitializer {
	private static final String CONFIG_FILE = "config.xml";
	private static final String ICON_FONT_FILE = "iconfont.ttf";
	private static final String DATA_FILE = "appdata.db";

	public static String getConfigFilePath(Context context) {
		return new File(context.getFilesDir(), CONFIG_FILE).getAbsolutePath();
	}

	public static String getIconFontFilePath(Context context) {
		return new File(context.getFilesDir(), ICON_FONT_FILE).getAbsolutePath();
	}

	public static String getDataFilePath(Context context) {
		return context.getDatabasePath(DATA_FILE).getAbsolutePath();
	}

	/**
	 * 复制还不存在的文件
	 */
	public static void init(Context context) {
		copyAsset(context, CONFIG_FILE, getConfigFilePath(context));
		copyAsset(context, ICON_FONT_FILE, getIconFontFilePath(context));
		copyAsset(context, DATA_FILE, getDataFilePath(context));
	}

	private static void copyAsset(Context context, String assetName, String path) {
		File file = new File(path);
		// Because an existing copy is kept, a newer asset shipped later is never copied over a
		// file that was copied earlier.
		if (file.exists()) {
			return;
		}
		// The parent folder, such as the databases folder on first run, may not exist yet, and
		// FileOutputStream would fail without it.
		file.getParentFile().mkdirs();
		try {
			InputStream in = context.getAssets().open(assetName);
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					// read returns -1 at end of stream, which stops the loop.
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Removing the partial file means the exists check lets the next init try again,
			// instead of keeping a truncated copy.
			file.delete();
			e.printStackTrace();
		}
	}
}
