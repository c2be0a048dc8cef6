package com.zalraria.widget.iconfont;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.zalraria.App;

/**
 * 用应用的图标字体绘制一个图标字符的 Drawable。
 * 用法：IconFontDrawable.builder(context).setIcon(c).setColorValue(color).setIntrinsicSizeInDip(size).build()
 */
public class IconFontDrawable extends Drawable {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String icon;
	private final int size;

	private IconFontDrawable(Builder builder) {
		icon = String.valueOf(builder.icon);
		size = (int) (builder.sizeInDip * builder.context.getResources().getDisplayMetrics().density + 0.5f);
		paint.setTypeface(App.instance.getIconFontTypeFace());
		paint.setColor(builder.color);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public static Builder builder(Context context) {
		return new Builder(context);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		paint.setTextSize(Math.min(r.width(), r.height()));
		canvas.drawText(icon, r.centerX(), r.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return size;
	}

	@Override
	public int getIntrinsicHeight() {
		return size;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public static class Builder {
		private final Context context;
		private char icon;
		private int color;
		private int sizeInDip;

		private Builder(Context context) {
			this.context = context;
		}

		public Builder setIcon(char icon) {
			this.icon = icon;
			return this;
		}

		public Builder setColorValue(int color) {
			this.color = color;
			return this;
		}

		public Builder setIntrinsicSizeInDip(int sizeInDip) {
			this.sizeInDip = sizeInDip;
			return this;
		}

		public IconFontDrawable build() {
			return new IconFontDrawable(this);
		}
	}
}
