package com.zalraria.widget.iconfont;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.zalraria.App;
import com.zalraria.db.model.Icon;

/**
 * 用应用的图标字体显示一个图标字符的 TextView
 */
public class IconFontView extends TextView {

	public IconFontView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			setTypeface(App.instance.getIconFontTypeFace());
		}
	}

	/** 显示图标库中的图标，使用其颜色 */
	public void setIcon(Icon icon) {
		setIcon(icon.getIcon());
		setTextColor(icon.getColorValue());
	}

	/** 显示图标字符 */
	public void setIcon(int icon) {
		setText(String.valueOf((char) icon));
	}

	/** 显示图标字符，size 为字号（sp），color 为颜色 */
	public void setIcon(int icon, int size, int color) {
		setIcon(icon);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		setTextColor(color);
	}
}
