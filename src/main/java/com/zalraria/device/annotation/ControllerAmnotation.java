/*
 * Must be kept at runtime because ControllerFactory reads it by reflection; a controller without
 * it breaks getController.
 */
package com.zalraria.device.annotation;

import com.zalraria.device.DeviceType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标明控制器对应的刷卡器型号，ControllerFactory 按它选择控制器
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ControllerAmnotation {
	DeviceType value();
}
