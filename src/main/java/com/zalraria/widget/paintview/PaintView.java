package com.zalraria.widget.paintview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手写签名板：手指轨迹画在白底位图上。
 * getPaintCount 为记录的触点数，getStrokeCount 为笔画数，getCachebBitmap 为签名位图。
 */
public class PaintView extends View {

	/** 开始书写与清除时的回调 */
	public interface PaintEvent {
		void paintStart();

		void paintClear();
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private Bitmap cacheBitmap;
	private Canvas cacheCanvas;
	private PaintEvent paintEvent;
	private int paintCount;
	private int strokeCount;
	private float lastX, lastY;

	public PaintView(Context context) {
		super(context);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setPaintEvent(PaintEvent paintEvent) {
		this.paintEvent = paintEvent;
	}

	public int getPaintCount() {
		return paintCount;
	}

	public int getStrokeCount() {
		return strokeCount;
	}

	public Bitmap getCachebBitmap() {
		if (cacheBitmap == null) {
			createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
		}
		return cacheBitmap;
	}

	/** 清空签名 */
	public void clear() {
		if (cacheBitmap != null) {
			cacheBitmap.eraseColor(Color.WHITE);
		}
		path.reset();
		paintCount = 0;
		strokeCount = 0;
		invalidate();
		if (paintEvent != null) {
			paintEvent.paintClear();
		}
	}

	private void createBitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(bitmap);
		// 尺寸变化时保留已写的内容
		if (cacheBitmap != null) {
			canvas.drawBitmap(cacheBitmap, 0, 0, null);
		}
		cacheBitmap = bitmap;
		cacheCanvas = canvas;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			createBitmap(w, h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (cacheBitmap != null) {
			canvas.drawBitmap(cacheBitmap, 0, 0, null);
		}
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (strokeCount == 0 && paintEvent != null) {
				paintEvent.paintStart();
			}
			strokeCount++;
			paintCount++;
			path.reset();
			path.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			paintCount++;
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			break;
		case MotionEvent.ACTION_UP:
			path.lineTo(x, y);
			// 一笔写完后画到位图上
			getCachebBitmap();
			cacheCanvas.drawPath(path, paint);
			path.reset();
			break;
		default:
			return true;
		}
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}
}
