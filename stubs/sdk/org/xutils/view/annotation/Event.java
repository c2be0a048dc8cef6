/* Stand-in for xUtils 3: marks a method that x.view().inject sets as the listener of type `type`
 * (a View.OnXxxListener, set through the view's setOnXxxListener) on each view of `value`. */
package org.xutils.view.annotation;

import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Event {
	int[] value();

	Class<?> type() default View.OnClickListener.class;
}
