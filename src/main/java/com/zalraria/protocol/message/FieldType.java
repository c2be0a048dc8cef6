/*
 * Single-value enum; BOTH is the only direction a field can be marked with.
 */
package com.zalraria.protocol.message;

/**
 * ISOField所注字段用于请求和响应两种报文
 */
public enum FieldType {
	BOTH
}
