package com.zalraria.protocol.message;

/**
 * ISOField所注字段用于请求报文、响应报文或两者
 */
public enum FieldType {
	REQUEST, RESPONSE, BOTH
}
