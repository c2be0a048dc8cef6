/* Stand-in for xUtils 3: the view injector behind x.view(). It walks the handler's class and its
 * superclasses (up to the android and java ones), fills @ViewInject fields from the root view and
 * sets each @Event method as a listener (a dynamic proxy of the named interface, whose abstract
 * methods call it with their own arguments) on its views. */
package org.xutils.view;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class ViewInjectorImpl {

	public void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	public void inject(Object handler, View root) {
		for (Class<?> c = handler.getClass(); c != null && !c.getName().startsWith("android.")
				&& !c.getName().startsWith("java."); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject vi = field.getAnnotation(ViewInject.class);
				View view = vi == null ? null : root.findViewById(vi.value());
				if (view == null)
					continue;
				try {
					field.setAccessible(true);
					field.set(handler, view);
				} catch (Exception e) {
					Log.e("x.view", "inject " + field, e);
				}
			}
			for (Method method : c.getDeclaredMethods()) {
				Event event = method.getAnnotation(Event.class);
				if (event == null)
					continue;
				method.setAccessible(true);
				for (int id : event.value()) {
					View view = root.findViewById(id);
					if (view != null)
						listen(view, event.type(), handler, method);
				}
			}
		}
	}

	/** Sets a proxy of `type` through the view's set + type name (setOnClickListener, ...). */
	private static void listen(View view, Class<?> type, final Object handler, final Method target) {
		Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			if (m.getDeclaringClass() == Object.class)
				return m.getName().equals("equals") ? proxy == args[0]
						: m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "Event:" + target.getName();
			if (m.isDefault())
				return InvocationHandler.invokeDefault(proxy, m, args);
			int n = target.getParameterTypes().length;
			Object result = null;
			if (n == 0 || n == (args == null ? 0 : args.length)) {
				try {
					result = target.invoke(handler, n == 0 ? new Object[0] : args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
			return m.getReturnType() == boolean.class ? Boolean.TRUE.equals(result) : null;
		});
		try {
			view.getClass().getMethod("set" + type.getSimpleName(), type).invoke(view, listener);
		} catch (Exception e) {
			Log.e("x.view", "no set" + type.getSimpleName() + " on " + view, e);
		}
	}
}
