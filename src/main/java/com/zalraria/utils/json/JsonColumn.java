/*
 * This annotation is kept at runtime so reflection can read it. It sets the JSON key that
 * JsonUtil.fromJson uses for a field in place of the field's own name.
 */
package com.zalraria.utils.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段对应的JSON键名（JsonUtil.fromJson使用）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonColumn {
	String name();
}
