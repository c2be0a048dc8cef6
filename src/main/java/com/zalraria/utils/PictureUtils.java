/*
 * Loads images with a power-of-two downsample and writes bitmaps as JPEG at quality 80. The JPEG
 * goes either to a path the caller gives or to a file named by the current milliseconds in the
 * app's external pictures directory. Both save methods return the path that was written, or null
 * when opening or closing the file throws.
 */
package com.zalraria.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.zalraria.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具类
 */
public class PictureUtils {
	private static final int MAX_WIDTH = 480;
	private static final int MAX_HEIGHT = 800;

	/**
	 * 按不超过480x800的尺寸读取图片
	 */
	public static Bitmap getSmallBitmap(String path) {
		// The first pass runs with inJustDecodeBounds set, so decodeFile only fills outWidth and
		// outHeight and allocates no pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles the sample size while halving once more would still leave either side at or
		// above its limit. For a 2000x1000 image the size goes 1, 2, 4 and stops because
		// 2000/8=250 is under 480, giving 500x250. A side can therefore end above the limit, but
		// it stays below twice the limit.
		while (options.outWidth / (sampleSize * 2) >= MAX_WIDTH || options.outHeight / (sampleSize * 2) >= MAX_HEIGHT) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		// Bounds-only mode must be switched off here, or the second decode would again return no
		// bitmap.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 把图片以JPEG格式保存到应用图片目录下的新文件
	 * @return 文件路径
	 */
	public static String saveBitmap(Bitmap bitmap) {
		File dir = App.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// The file name is the current time in milliseconds followed by .jpg.
		return saveBitmap(bitmap, new File(dir, System.currentTimeMillis() + ".jpg").getAbsolutePath());
	}

	/**
	 * 把图片以JPEG格式保存到path
	 * @return 文件路径，保存失败时为null
	 */
	public static String saveBitmap(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			} finally {
				// Closing in finally releases the stream even if compress throws. An IOException
				// from opening or closing reaches the catch, which returns null.
				out.close();
			}
			return path;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
