/* Stand-in for xUtils 3: how an image is shown. size = the bitmap is scaled to fit it (with crop:
 * to fill it, then cut to it); radius = rounded corners; circular = cut to a circle; the loading
 * drawable shows until the image comes; the scale types apply to the placeholder and to the image;
 * fadeIn fades the image in; useMemCache keeps decoded bitmaps in memory. */
package org.xutils.image;

import android.widget.ImageView;

public class ImageOptions {
	int width;
	int height;
	int radius;
	boolean crop;
	boolean circular;
	boolean fadeIn;
	boolean useMemCache = true;
	int loadingDrawableId;
	ImageView.ScaleType placeholderScaleType;
	ImageView.ScaleType imageScaleType;

	/** The key of the decoded bitmap in the memory cache. */
	String key(String uri) {
		return uri + "#" + width + "x" + height + "r" + radius + crop + circular;
	}

	public static class Builder {
		private final ImageOptions options = new ImageOptions();

		public Builder setSize(int width, int height) {
			options.width = width;
			options.height = height;
			return this;
		}

		public Builder setRadius(int radius) {
			options.radius = radius;
			return this;
		}

		public Builder setCrop(boolean crop) {
			options.crop = crop;
			return this;
		}

		public Builder setCircular(boolean circular) {
			options.circular = circular;
			return this;
		}

		public Builder setFadeIn(boolean fadeIn) {
			options.fadeIn = fadeIn;
			return this;
		}

		public Builder setUseMemCache(boolean useMemCache) {
			options.useMemCache = useMemCache;
			return this;
		}

		public Builder setLoadingDrawableId(int loadingDrawableId) {
			options.loadingDrawableId = loadingDrawableId;
			return this;
		}

		public Builder setPlaceholderScaleType(ImageView.ScaleType scaleType) {
			options.placeholderScaleType = scaleType;
			return this;
		}

		public Builder setImageScaleType(ImageView.ScaleType scaleType) {
			options.imageScaleType = scaleType;
			return this;
		}

		public ImageOptions build() {
			return options;
		}
	}
}
