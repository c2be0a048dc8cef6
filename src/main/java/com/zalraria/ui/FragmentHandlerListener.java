/*
 * Single-method callback; implementers dispatch on the request code and cast obj to match it.
 */
package com.zalraria.ui;

/**
 * 主界面与各Fragment之间传递请求：what为请求码（见MainActivity.RequestCode），obj为附带数据
 */
public interface FragmentHandlerListener {
	void handler(int what, Object obj);
}
