package com.zalraria.widget.lockpatternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势密码视图：手指依次连过的点组成图案，松手时回调 onPatternDetected。
 */
public class LockPatternView extends View {

	/** 九宫格中的一个点，行列均为 0-2 */
	public static class Cell {
		private static final Cell[][] CELLS = new Cell[3][3];

		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					CELLS[i][j] = new Cell(i, j);
				}
			}
		}

		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}
	}

	/** 图案显示方式：Wrong 时以红色显示 */
	public enum DisplayMode {
		Correct, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private static final int COLOR_NORMAL = 0xFFCCCCCC;
	private static final int COLOR_CORRECT = 0xFF1E90FF;
	private static final int COLOR_WRONG = 0xFFFF3030;

	private final ArrayList<Cell> pattern = new ArrayList<Cell>(9);
	private final boolean[][] patternDrawLookup = new boolean[3][3];
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private DisplayMode displayMode = DisplayMode.Correct;
	private OnPatternListener onPatternListener;
	private boolean patternInProgress;
	private float inProgressX, inProgressY;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		this.onPatternListener = onPatternListener;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
		invalidate();
	}

	/** 清除图案，恢复为 Correct 显示 */
	public void clearPattern() {
		pattern.clear();
		patternDrawLookup[0] = new boolean[3];
		patternDrawLookup[1] = new boolean[3];
		patternDrawLookup[2] = new boolean[3];
		displayMode = DisplayMode.Correct;
		patternInProgress = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
		if (size == 0) {
			size = Math.max(getMeasuredWidth(), getMeasuredHeight());
		}
		setMeasuredDimension(size, size);
	}

	private float cellWidth() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
	}

	private float cellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerX(int column) {
		return getPaddingLeft() + (column + 0.5f) * cellWidth();
	}

	private float centerY(int row) {
		return getPaddingTop() + (row + 0.5f) * cellHeight();
	}

	private float radius() {
		return Math.min(cellWidth(), cellHeight()) * 0.3f;
	}

	/** 手指所在的点，不在任何点的范围内时为 null */
	private Cell detectCell(float x, float y) {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				float dx = x - centerX(j);
				float dy = y - centerY(i);
				if (dx * dx + dy * dy <= radius() * radius()) {
					return Cell.CELLS[i][j];
				}
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		if (!pattern.isEmpty()) {
			// 直线跨过的中间点一并连上
			Cell last = pattern.get(pattern.size() - 1);
			int dRow = cell.row - last.row;
			int dColumn = cell.column - last.column;
			if (dRow % 2 == 0 && dColumn % 2 == 0) {
				Cell middle = Cell.CELLS[last.row + dRow / 2][last.column + dColumn / 2];
				if (!patternDrawLookup[middle.row][middle.column]) {
					patternDrawLookup[middle.row][middle.column] = true;
					pattern.add(middle);
				}
			}
		}
		patternDrawLookup[cell.row][cell.column] = true;
		pattern.add(cell);
		if (onPatternListener != null) {
			onPatternListener.onPatternCellAdded(pattern);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			clearPattern();
			if (onPatternListener != null) {
				onPatternListener.onPatternCleared();
			}
			// fall through: 按下的位置可能就是第一个点
		case MotionEvent.ACTION_MOVE:
			Cell cell = detectCell(x, y);
			if (cell != null && !patternDrawLookup[cell.row][cell.column]) {
				if (!patternInProgress) {
					patternInProgress = true;
					if (onPatternListener != null) {
						onPatternListener.onPatternStart();
					}
				}
				addCell(cell);
			}
			inProgressX = x;
			inProgressY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			if (patternInProgress) {
				patternInProgress = false;
				if (onPatternListener != null) {
					onPatternListener.onPatternDetected(new ArrayList<Cell>(pattern));
				}
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_CANCEL:
			clearPattern();
			if (onPatternListener != null) {
				onPatternListener.onPatternCleared();
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int color = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
		float radius = radius();

		// 连线
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(radius / 6);
		paint.setColor(color);
		for (int i = 1; i < pattern.size(); i++) {
			Cell a = pattern.get(i - 1);
			Cell b = pattern.get(i);
			canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), paint);
		}
		if (patternInProgress && !pattern.isEmpty()) {
			Cell last = pattern.get(pattern.size() - 1);
			canvas.drawLine(centerX(last.column), centerY(last.row), inProgressX, inProgressY, paint);
		}

		// 圆圈：连过的点加实心圆心
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				boolean drawn = patternDrawLookup[i][j];
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.WHITE);
				canvas.drawCircle(centerX(j), centerY(i), radius, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(radius / 12);
				paint.setColor(drawn ? color : COLOR_NORMAL);
				canvas.drawCircle(centerX(j), centerY(i), radius, paint);
				if (drawn) {
					paint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(centerX(j), centerY(i), radius / 3, paint);
				}
			}
		}
	}
}
