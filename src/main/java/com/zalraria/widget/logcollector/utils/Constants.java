package com.zalraria.widget.logcollector.utils;

/**
 * 日志收集常量
 */
public class Constants {
	// 日志所属的客户端标识（登录用户的手机号）
	public static String CLIENT_ID;
}
