/*
 * Base for the reader controllers: init stores the context and connection listener in protected
 * fields that subclasses use later, and the device type is read from the ControllerAmnotation on
 * the runtime class.
 */
package com.zalraria.device.controller;

import android.content.Context;

import com.zalraria.device.DeviceType;
import com.zalraria.device.annotation.ControllerAmnotation;
import com.zalraria.device.listener.DeviceListener;

/**
 * 控制器公共部分：保存 init 给的上下文和连接监听，型号取自类上的 @ControllerAmnotation
 */
public abstract class AbstractDeviceController implements DeviceController {
	protected Context context;
	protected DeviceListener deviceListener;

	@Override
	public void init(Context context, DeviceListener deviceListener) {
		this.context = context;
		this.deviceListener = deviceListener;
	}

	@Override
	public DeviceType getDeviceType() {
		// getClass() gives the concrete subclass, so every instantiated controller class must
		// carry ControllerAmnotation; otherwise getAnnotation returns null and this line throws
		// NullPointerException.
		return getClass().getAnnotation(ControllerAmnotation.class).value();
	}
}
