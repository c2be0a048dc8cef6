/*
 * Draws PieChartData as wedges from 12 o'clock, each sweeping its share of the total times scale.
 * startDataAnimation runs scale from 0 to 1 over 500ms and redraws on every frame, so the wedges
 * grow together from the top. Each wedge is shifted outward along its bisector by its arc spacing,
 * then filled, then optionally labelled inside at 60% of the radius or outside past the rim. An
 * optional white centre disc is painted last.
 */
package com.zalraria.widget.charts.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zalraria.widget.charts.model.ArcValue;
import com.zalraria.widget.charts.model.PieChartData;

/**
 * 饼图：各段按数值占比从顶部顺时针排列，可在段内或段外显示标签
 */
public class PieChartView extends View {

	private static final int ANIMATION_DURATION = 500;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private PieChartData data;
	/** 动画进度 0-1，各段角度按此比例绘制 */
	private float scale = 1;

	public PieChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPieChartData(PieChartData data) {
		this.data = data;
		invalidate();
	}

	/** 各段从 0 展开到当前数据 */
	public void startDataAnimation() {
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The last frame leaves scale at 1, its initial value, so a chart that is never
				// animated draws full wedges.
				scale = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (data == null) {
			return;
		}
		float sum = 0;
		for (ArcValue value : data.getValues()) {
			sum += value.getValue();
		}
		// Nothing is drawn when the values are empty or sum to zero or less, which also avoids
		// dividing by zero below.
		if (sum <= 0) {
			return;
		}
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, data.getValueLabelTextSize(),
				getResources().getDisplayMetrics());
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float cx = getPaddingLeft() + width / 2;
		float cy = getPaddingTop() + height / 2;
		// 标签在外侧时为其留出边距
		float radius = Math.min(width, height) / 2 - (data.hasLabelsOutside() ? textSize * 2 : 0);

		float start = -90;
		for (ArcValue value : data.getValues()) {
			// Values 1 and 3 at scale 1 sweep 90 and 270 degrees; at scale 0.5 they sweep 45 and
			// 135, leaving half the circle empty.
			float sweep = 360 * value.getValue() / sum * scale;
			// The bisector angle both shifts the wedge and places its label. A spacing of 10px
			// moves the whole oval 10px along it.
			double middle = Math.toRadians(start + sweep / 2);
			float dx = (float) Math.cos(middle);
			float dy = (float) Math.sin(middle);
			float spacing = value.getArcSpacing();
			oval.set(cx - radius + dx * spacing, cy - radius + dy * spacing, cx + radius + dx * spacing,
					cy + radius + dy * spacing);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(value.getColor());
			// useCenter is true, so each wedge is closed to the centre instead of drawn as a bare
			// arc.
			canvas.drawArc(oval, start, sweep, true, paint);

			if (data.hasLabels()) {
				String label = new String(value.getLabel());
				// Label positions ignore arc spacing, so labels stay on the unshifted circle.
				float labelRadius = data.hasLabelsOutside() ? radius + textSize : radius * 0.6f;
				float lx = cx + dx * labelRadius;
				float ly = cy + dy * labelRadius;
				paint.setTextSize(textSize);
				paint.setTextAlign(Paint.Align.CENTER);
				// Puts the baseline where the text's vertical centre lands on ly.
				float baseline = ly - (paint.descent() + paint.ascent()) / 2;
				if (data.isValueLabelBackgroundEnabled()) {
					float half = paint.measureText(label) / 2 + textSize / 4;
					paint.setColor(darken(value.getColor()));
					// The rectangle is 1.5 text heights tall and extends a quarter text height
					// past each end of the label.
					canvas.drawRect(lx - half, ly - textSize * 0.75f, lx + half, ly + textSize * 0.75f, paint);
				}
				// Outside labels take the wedge colour, and inside labels are white.
				paint.setColor(data.hasLabelsOutside() ? value.getColor() : Color.WHITE);
				canvas.drawText(label, lx, baseline, paint);
			}
			start += sweep;
		}

		if (data.hasCenterCircle()) {
			paint.setColor(Color.WHITE);
			// Paint is still in FILL style from the wedges. The disc's 60% radius matches the
			// inside label radius, so it covers part of any inside label.
			canvas.drawCircle(cx, cy, radius * 0.6f, paint);
		}
	}

	/**
	 * Drops alpha, so the result is always opaque with each channel at four fifths; for example,
	 * 200 becomes 160.
	 */
	private static int darken(int color) {
		return Color.rgb(Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5);
	}
}
