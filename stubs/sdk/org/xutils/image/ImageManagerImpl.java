/* Stand-in for xUtils 3: the image loader behind x.image(). An http(s) URI is downloaded into the
 * app's cache dir (through x.http()), any other URI is a file path. The work runs on background
 * threads; the view and the callback are served on the main looper. A view bound again before the
 * first load ends gets only the last image (the earlier callback is cancelled). */
package org.xutils.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageManagerImpl {
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "x.image");
		t.setDaemon(true);
		return t;
	});
	/**
	 * This cache holds at most 30 bitmaps, whatever their byte size, unlike the xUtils 3 memory
	 * cache, which is bounded by bytes.
	 */
	private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(30);
	/** The last load asked for each view; touched on the main thread only. */
	private final Map<ImageView, Object> pending = new WeakHashMap<ImageView, Object>();

	public void bind(ImageView view, String uri) {
		bind(view, uri, null, null);
	}

	public void bind(ImageView view, String uri, ImageOptions options) {
		bind(view, uri, options, null);
	}

	public void bind(final ImageView view, final String uri, ImageOptions options,
			final Callback.CommonCallback<Drawable> callback) {
		final ImageOptions o = options != null ? options : new ImageOptions();
		final Object token = new Object();
		final Context context = view.getContext();
		pending.put(view, token);
		if (o.loadingDrawableId != 0)
			view.setImageResource(o.loadingDrawableId);
		if (o.placeholderScaleType != null)
			view.setScaleType(o.placeholderScaleType);
		POOL.execute(() -> {
			Bitmap bitmap = null;
			Throwable error = null;
			try {
				bitmap = o.useMemCache ? MEMORY.get(o.key(uri)) : null;
				if (bitmap == null) {
					bitmap = decode(fetch(uri, context), o);
					if (o.useMemCache)
						MEMORY.put(o.key(uri), bitmap);
				}
			} catch (Throwable e) {
				error = e;
			}
			final Bitmap result = bitmap;
			final Throwable failure = error;
			new Handler(Looper.getMainLooper()).post(() -> {
				if (pending.get(view) != token) {
					if (callback != null) {
						callback.onCancelled(new Callback.CancelledException("rebound: " + uri));
						callback.onFinished();
					}
					return;
				}
				pending.remove(view);
				if (result != null) {
					Drawable drawable = new BitmapDrawable(view.getResources(), result);
					if (o.imageScaleType != null)
						view.setScaleType(o.imageScaleType);
					view.setImageDrawable(drawable);
					if (o.fadeIn) {
						AlphaAnimation fade = new AlphaAnimation(0f, 1f);
						fade.setDuration(300);
						view.startAnimation(fade);
					}
					if (callback != null)
						callback.onSuccess(drawable);
				} else if (callback != null) {
					callback.onError(failure, false);
				}
				if (callback != null)
					callback.onFinished();
			});
		});
	}

	/** Gives the image as a file: the cached copy if onCache takes it, else a fresh download. */
	public void loadFile(final String uri, ImageOptions options, final Callback.CacheCallback<File> callback) {
		File cached = cacheFile(uri, x.app());
		if (cached.exists() && callback.onCache(cached)) {
			callback.onFinished();
			return;
		}
		POOL.execute(() -> {
			File file = null;
			Throwable error = null;
			try {
				file = fetch(uri, x.app());
			} catch (Throwable e) {
				error = e;
			}
			final File result = file;
			final Throwable failure = error;
			new Handler(Looper.getMainLooper()).post(() -> {
				if (result != null)
					callback.onSuccess(result);
				else
					callback.onError(failure, false);
				callback.onFinished();
			});
		});
	}

	private static boolean isHttp(String uri) {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	private static File cacheFile(String uri, Context context) {
		if (!isHttp(uri))
			return new File(uri.startsWith("file://") ? uri.substring(7) : uri);
		return new File(new File(context.getCacheDir(), "xutils_img"), UUID.nameUUIDFromBytes(uri.getBytes()).toString());
	}

	private static File fetch(String uri, Context context) throws IOException {
		File file = cacheFile(uri, context);
		if (isHttp(uri)) {
			RequestParams params = new RequestParams(uri);
			params.setSaveFilePath(file.getPath());
			return x.http().getSync(params, File.class);
		}
		if (!file.isFile())
			throw new FileNotFoundException(uri);
		return file;
	}

	private static Bitmap decode(File file, ImageOptions o) throws IOException {
		DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
		int w = o.width > 0 ? o.width : screen.widthPixels;
		int h = o.height > 0 ? o.height : screen.heightPixels;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		bounds.inSampleSize = 1;
		while (bounds.outWidth / (bounds.inSampleSize * 2) >= w && bounds.outHeight / (bounds.inSampleSize * 2) >= h)
			bounds.inSampleSize *= 2;
		bounds.inJustDecodeBounds = false;
		// A GIF decodes here as its first frame only, unlike xUtils 3, which can show an animated
		// GIF drawable.
		Bitmap b = BitmapFactory.decodeFile(file.getPath(), bounds);
		if (b == null)
			throw new IOException("not an image: " + file);
		if (o.width > 0 && o.height > 0) {
			float scale = o.crop ? Math.max(w / (float) b.getWidth(), h / (float) b.getHeight())
					: Math.min(w / (float) b.getWidth(), h / (float) b.getHeight());
			if (scale < 1)
				b = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)),
						Math.max(1, Math.round(b.getHeight() * scale)), true);
			if (o.crop && (b.getWidth() > w || b.getHeight() > h))
				b = Bitmap.createBitmap(b, (b.getWidth() - Math.min(w, b.getWidth())) / 2,
						(b.getHeight() - Math.min(h, b.getHeight())) / 2, Math.min(w, b.getWidth()), Math.min(h, b.getHeight()));
		}
		if (o.circular) {
			int side = Math.min(b.getWidth(), b.getHeight());
			b = Bitmap.createBitmap(b, (b.getWidth() - side) / 2, (b.getHeight() - side) / 2, side, side);
		}
		if (!o.circular && o.radius <= 0)
			return b;
		Bitmap out = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		float r = o.circular ? b.getWidth() / 2f : o.radius;
		new Canvas(out).drawRoundRect(new RectF(0, 0, b.getWidth(), b.getHeight()), r, r, paint);
		return out;
	}
}
