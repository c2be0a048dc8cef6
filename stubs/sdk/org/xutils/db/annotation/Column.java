/* Stand-in for xUtils 3: maps a model field to a table column; isId marks the key (an int or long
 * key is an AUTOINCREMENT row id). */
package org.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	String name();

	boolean isId() default false;
}
