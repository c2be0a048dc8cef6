/*
 * Marks a field of an ISO message for reading at runtime, giving its field number, an optional
 * padding that defaults to -1, and a field type.
 */
package com.zalraria.protocol.message;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注释ISO消息字段
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ISOField {
	public int fieldNum();

	public int padding() default -1;
	
	public FieldType fieldType() default FieldType.BOTH;
}
