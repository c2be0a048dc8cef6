/*
 * Picks a card-reader controller by reflection: it scans a fixed class list for a
 * ControllerAmnotation whose value equals the requested DeviceType, creates that class, runs init
 * with the context and listener, and returns it. Each call creates a new controller. Types with no
 * listed class, such as NONE or ANFPOS, give null, so callers must check.
 */
package com.zalraria.device;

import android.content.Context;

import com.zalraria.device.annotation.ControllerAmnotation;
import com.zalraria.device.controller.BBPOSController;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.device.controller.I21BController;
import com.zalraria.device.controller.M60A1Controller;
import com.zalraria.device.controller.M60A2Controller;
import com.zalraria.device.controller.M60B1Controller;
import com.zalraria.device.controller.ME11Controller;
import com.zalraria.device.controller.ME30Controller;
import com.zalraria.device.controller.P27Controller;
import com.zalraria.device.controller.P8Controller;
import com.zalraria.device.listener.DeviceListener;

/**
 * 按刷卡器型号创建控制器：取 @ControllerAmnotation 与型号相同的控制器类，新建并 init
 */
public class ControllerFactory {
	/**
	 * A new controller class must be added here to be found. Every listed class must carry the
	 * annotation, or getAnnotation returns null and the loop throws NullPointerException. The
	 * first match wins.
	 */
	private static final Class<?>[] CONTROLLERS = { ME11Controller.class, ME30Controller.class,
			M60A1Controller.class, M60A2Controller.class, M60B1Controller.class, P27Controller.class,
			P8Controller.class, BBPOSController.class, I21BController.class };

	/**
	 * 没有对应控制器的型号（NONE、G30）返回 null
	 */
	public static DeviceController getController(DeviceType deviceType, Context context, DeviceListener listener)
			throws Exception {
		for (Class<?> c : CONTROLLERS) {
			if (c.getAnnotation(ControllerAmnotation.class).value() == deviceType) {
				// newInstance needs a public no-argument constructor; its exceptions, and any
				// thrown by init, reach the caller through the throws clause.
				DeviceController controller = (DeviceController) c.newInstance();
				controller.init(context, listener);
				return controller;
			}
		}
		return null;
	}
}
