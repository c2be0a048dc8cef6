/*
 * Draws a CircleChartData in onDraw: a full background ring, a foreground arc clockwise from 12
 * o'clock over progress times 360 degrees, and optional centred text. setCircleChartData swaps the
 * data and invalidates, and null data draws nothing. One Paint and one RectF are reused across
 * draws.
 */
package com.zalraria.widget.charts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zalraria.widget.charts.model.CircleChartData;

/**
 * 环形进度图：背景环上从顶部顺时针画出进度弧，中心显示文字
 */
public class CircleChartView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private CircleChartData data;

	public CircleChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCircleChartData(CircleChartData data) {
		this.data = data;
		invalidate();
	}

	private float toPx(int unit, float value) {
		return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (data == null) {
			return;
		}
		float stroke = toPx(TypedValue.COMPLEX_UNIT_DIP, data.getStrokeWidth());
		// Subtracting the stroke keeps the ring inside the content area, because a stroke is
		// centred on the oval. With 200px of content and a 20px stroke the oval is 180px wide, and
		// the outer edge reaches exactly 200px.
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) - stroke;
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		oval.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(data.getBackgroundColor());
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(data.getForegroundColor());
		// -90 starts at the top. Progress is clamped to 0-1, so 0.25 sweeps 90 degrees to 3
		// o'clock.
		canvas.drawArc(oval, -90, 360 * Math.max(0, Math.min(1, data.getProgress())), false, paint);

		if (data.hasLabels() && data.getCenterText() != null) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(data.getCenterTextColor());
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(toPx(TypedValue.COMPLEX_UNIT_SP, data.getCenterTextFontSize()));
			// Subtracting half of descent plus ascent centres the text vertically on cy, because
			// ascent is negative.
			canvas.drawText(data.getCenterText(), cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
		}
	}
}
