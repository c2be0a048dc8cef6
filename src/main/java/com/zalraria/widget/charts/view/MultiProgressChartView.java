/*
 * Places nodes on a horizontal axis at the vertical centre, 40dp in from each padded edge, each at
 * its cumulative span over the total. It draws the segments between neighbours, coloured by the
 * progress index. Over them it draws a 6dp circle per node, filled when the node is Completed,
 * with the name above and the label and date below. Node status and progress are separate, so
 * circle and segment colours need not agree.
 */
package com.zalraria.widget.charts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zalraria.widget.charts.model.MultiProgressChartData;
import com.zalraria.widget.charts.model.ProgressNodeValue;

import java.util.List;

/**
 * 进度时间轴：节点按各自的 span 份数沿横轴排开，名称在轴上方，说明和日期在轴下方；
 * 已完成节点和进度之前的轴段以主色显示。
 */
public class MultiProgressChartView extends View {

	private static final int COLOR_DONE = 0xFFFF6633;
	private static final int COLOR_TODO = 0xFFCCCCCC;
	private static final int COLOR_TEXT = 0xFF666666;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private MultiProgressChartData data;

	public MultiProgressChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMultiProgressChartData(MultiProgressChartData data) {
		this.data = data;
		invalidate();
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (data == null || data.getValues().isEmpty()) {
			return;
		}
		List<ProgressNodeValue> nodes = data.getValues();
		// Sums spans from the second node on; the first node's span is not used.
		int total = 0;
		for (int i = 1; i < nodes.size(); i++) {
			total += nodes.get(i).getSpan();
		}
		float textSize = dp(12);
		float radius = dp(6);
		// 两端各留出文字宽度的余量
		float margin = dp(40);
		float left = getPaddingLeft() + margin;
		float length = getWidth() - getPaddingLeft() - getPaddingRight() - margin * 2;
		float axisY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float[] xs = new float[nodes.size()];
		int passed = 0;
		for (int i = 0; i < nodes.size(); i++) {
			if (i > 0) {
				passed += nodes.get(i).getSpan();
			}
			// Spans of 1, 2 and 1 on the second to fourth nodes give a total of 4, so the nodes
			// sit at 0, 1/4, 3/4 and 1 of the length. With a single node the total is 0, and the
			// node sits at the left end instead of dividing by zero.
			xs[i] = total == 0 ? left : left + length * passed / total;
		}

		paint.setStrokeWidth(dp(2));
		for (int i = 1; i < nodes.size(); i++) {
			// Segment i joins node i-1 to node i, so progress k colours the first k segments.
			paint.setColor(i <= data.getProgress() ? COLOR_DONE : COLOR_TODO);
			canvas.drawLine(xs[i - 1], axisY, xs[i], axisY, paint);
		}

		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < nodes.size(); i++) {
			ProgressNodeValue node = nodes.get(i);
			boolean done = node.getStatus() == ProgressNodeValue.NodeStatus.Completed;
			// An incomplete node gets an outlined circle, and a completed node gets a filled disc.
			paint.setStyle(done ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setColor(done ? COLOR_DONE : COLOR_TODO);
			canvas.drawCircle(xs[i], axisY, radius, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(done ? COLOR_DONE : COLOR_TEXT);
			// Offsets scale with text size. The name's baseline is 0.8 text heights above the
			// circle top. The label's baseline is 1.6 text heights and the date's is 3 text
			// heights below the circle bottom.
			drawText(canvas, node.getName(), xs[i], axisY - radius - textSize * 0.8f);
			paint.setColor(COLOR_TEXT);
			drawText(canvas, node.getLabel(), xs[i], axisY + radius + textSize * 1.6f);
			drawText(canvas, node.getDate(), xs[i], axisY + radius + textSize * 3f);
		}
	}

	/**
	 * Skips null strings, so an unset field leaves an empty space.
	 */
	private void drawText(Canvas canvas, String text, float x, float y) {
		if (text != null) {
			canvas.drawText(text, x, y, paint);
		}
	}
}
