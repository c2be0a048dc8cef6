package com.zalraria.widget.lockpatternview;

import android.content.Context;

import java.util.List;

/**
 * 手势密码工具：图案与保存用字符串的转换和比对
 */
public class LockPatternUtils {

	public LockPatternUtils(Context context) {
	}

	/**
	 * 图案转为字符串：每个点按 行*3+列+1 记为 1-9 的一位数字，例如左上、正中、右下为 "159"
	 */
	public static String patternToString(List<LockPatternView.Cell> pattern) {
		StringBuilder sb = new StringBuilder(pattern.size());
		for (LockPatternView.Cell cell : pattern) {
			sb.append(cell.getRow() * 3 + cell.getColumn() + 1);
		}
		return sb.toString();
	}

	/**
	 * 比对图案与保存的字符串：1 为一致，0 为不一致
	 */
	public int checkPattern(List<LockPatternView.Cell> pattern, String password) {
		return patternToString(pattern).equals(password) ? 1 : 0;
	}
}
