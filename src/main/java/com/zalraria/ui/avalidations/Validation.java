package com.zalraria.ui.avalidations;

/**
 * 输入框校验规则
 */
public interface Validation {
	/**
	 * @return 输入有效时为null，否则为显示在输入框上的错误提示
	 */
	String validate(String text);
}
