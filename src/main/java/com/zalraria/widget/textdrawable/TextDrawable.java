/*
 * Fills an oval or rectangle through ShapeDrawable and draws one string centred on it with its own
 * anti-aliased paint. The builder gathers font, text colour and size, and buildRound or buildRect
 * hands it to the constructor, which copies those values, so later builder calls do not alter
 * drawables already built. Text size is applied on every draw, so a size left unset follows the
 * current bounds.
 */
package com.zalraria.widget.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * 在圆形或矩形色块中央绘制文字（可用图标字体绘制图标）。
 * 用法：TextDrawable.builder().beginConfig().useFont(...).textColor(...).endConfig().buildRound(text, color)
 */
public class TextDrawable extends ShapeDrawable {

	/**
	 * Kept apart from the shape's own paint, which carries the fill colour, so text colour and
	 * fill colour stay independent.
	 */
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String text;
	private final int fontSize;

	private TextDrawable(Builder builder, Shape shape, String text, int color) {
		super(shape);
		getPaint().setColor(color);
		this.text = text;
		this.fontSize = builder.fontSize;
		textPaint.setColor(builder.textColor);
		textPaint.setTypeface(builder.font);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Rect r = getBounds();
		// 未指定字号时取短边的一半
		textPaint.setTextSize(fontSize < 0 ? Math.min(r.width(), r.height()) / 2 : fontSize);
		// Ascent is negative and descent positive, so subtracting half their sum centres the glyph
		// box on centerY: ascent -20 and descent 5 put the baseline 7.5 px below the centre.
		canvas.drawText(text, r.centerX(), r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private Typeface font = Typeface.DEFAULT;
		private int textColor = Color.WHITE;
		private int fontSize = -1;

		public Builder beginConfig() {
			return this;
		}

		public Builder endConfig() {
			return this;
		}

		public Builder useFont(Typeface font) {
			this.font = font;
			return this;
		}

		public Builder textColor(int textColor) {
			this.textColor = textColor;
			return this;
		}

		/** 字号（像素） */
		public Builder fontSize(int fontSize) {
			this.fontSize = fontSize;
			return this;
		}

		public TextDrawable buildRound(String text, int color) {
			return new TextDrawable(this, new OvalShape(), text, color);
		}

		public TextDrawable buildRect(String text, int color) {
			return new TextDrawable(this, new RectShape(), text, color);
		}
	}
}
